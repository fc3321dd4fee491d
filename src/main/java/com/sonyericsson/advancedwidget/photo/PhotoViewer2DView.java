/*
 * A 2D view that forwards every touch event and draw call to its PhotoViewer, which holds all
 * scroll and animation state; PhotoViewer creates it when OpenGL is not used.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.view.MotionEvent;

import com.sonyericsson.icanvas.ICanvas;
import com.sonyericsson.icanvas.Viewer2DViewBase;

public class PhotoViewer2DView extends Viewer2DViewBase {

    private PhotoViewer mPhotoViewer;

    /**
     * Constructor.
     * 
     * @param context The application context.
     * @param photoViewer The controlling photoViewer.
     */
    public PhotoViewer2DView(final Context context, final PhotoViewer photoViewer) {
        super(context);
        mPhotoViewer = photoViewer;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returns PhotoViewer's result, which is always true.
        return mPhotoViewer.onTouchEvent(event);
    }

    @Override
    protected void onDraw(final ICanvas canvas) {
        mPhotoViewer.onDraw(canvas);
    }
}
