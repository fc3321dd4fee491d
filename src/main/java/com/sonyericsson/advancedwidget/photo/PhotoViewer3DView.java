/*
 * The OpenGL counterpart of the 2D view: it forwards touch and draw calls to PhotoViewer and
 * records that a frame was drawn. getSnapshot returns the base-class snapshot only after a draw;
 * otherwise it falls back to the application icon bitmap.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.sonyericsson.icanvas.ICanvas;
import com.sonyericsson.icanvas.Viewer3DViewBase;

public class PhotoViewer3DView extends Viewer3DViewBase {

    private PhotoViewer mPhotoViewer;

    private Bitmap mAppIcon;
    private boolean mDrawn;

    /**
     * Constructor.
     * 
     * @param context The application context.
     * @param photoViewer The controlling photoViewer.
     */
    public PhotoViewer3DView(final Context context, final PhotoViewer photoViewer) {
        super(context);
        mPhotoViewer = photoViewer;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return mPhotoViewer.onTouchEvent(event);
    }

    @Override
    protected void onDraw(final ICanvas canvas) {
        mPhotoViewer.onDraw(canvas);
        // Set after the first draw and never cleared in this class.
        mDrawn = true;
    }

    /**
     * Returns the latest snapshot, or the application icon if no snapshot is
     * available or nothing has been drawn yet.
     * @return The bitmap containing the latest snapshot of the window.
     */
    @Override
    public final Bitmap getSnapshot() {
        Bitmap ret = super.getSnapshot();
        if (ret != null && mDrawn) {
            // Preview is available
            mAppIcon = null;
        } else {
            // The icon is loaded lazily and reused until a real snapshot replaces it.
            if (mAppIcon == null) {
                final BitmapDrawable d = (BitmapDrawable)getContext().getResources()
                        .getDrawable(R.drawable.launcher_icon);
                mAppIcon = d.getBitmap();
            }
            ret = mAppIcon;
        }
        return ret;
    }

}
