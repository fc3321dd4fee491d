/*
 * Android View base class that wraps each frame's Canvas in a fresh Canvas2D with bitmap filtering
 * turned on, and passes it to the subclass's onDraw(ICanvas). The lifecycle callbacks do nothing,
 * and getSnapshot and getCanvas both return null.
 */
package com.sonyericsson.icanvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.View;

/**
 * Base class for a view that is capable of drawing images and videos.
 * The drawing is driven by (user) gesture events and animations.
 *
 * 
 */
public abstract class Viewer2DViewBase extends View implements IViewerView {

    /**
     * Clears no paint flags and sets FILTER_BITMAP_FLAG on every paint used by the canvas, so
     * scaled bitmaps are drawn with filtering.
     */
    private DrawFilter mFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

    /**
     * The Constructor.
     * @param context Android context
     */
    public Viewer2DViewBase(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(mFilter);
        // A new wrapper is built for each frame around the Canvas passed in, so no Canvas2D
        // outlives a draw call.
        onDraw(new Canvas2D(canvas));
    }

    protected abstract void onDraw(ICanvas canvas);

    public void onDestroy() {
        //do nothing
    }

    public void onPause() {
        //do nothing
    }

    public void onResume() {
        //do nothing
    }

    @Override
    public Bitmap getSnapshot() {
        return null;
    }

    public void onMoved() {
        //do nothing
    }

    /**
     * A zero delay invalidates on the next pass; any other value waits that many milliseconds.
     */
    public void postInvalidate(int delay) {
        if (delay == 0) {
            postInvalidate();
        } else {
            postInvalidateDelayed(delay);
        }
    }

    @Override
    public ICanvas getCanvas() {
        return null;
    }
}
