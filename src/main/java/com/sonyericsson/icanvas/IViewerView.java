package com.sonyericsson.icanvas;

import android.graphics.Bitmap;

/**
 * Common interface between Viewer2dView and Viewer3dView.
 *
 * 
 */
public interface IViewerView {

    /**
     * Forces a redraw. Notice that the drawing happens asynchronously
     * if the 3D drawing mode is used.
     *
     * @param delay the delay in ms to trigger the redraw.
     */
    void postInvalidate(int delay);

    /**
     * Provides access to the canvas class for drawing.
     *
     * @return the canvas that is used to draw inside the viewer.
     */
    ICanvas getCanvas();

    /**
     * Returns the last drawing results as a Bitmap.
     *
     * @return the last drawn frame.
     */
    Bitmap getSnapshot();

    /**
     * Called whenever the browsing position has been moved.
     */
    void onMoved();

    /**
     * Called whenever the widget is not visible anymore.
     */
    void onPause();

    /**
     * Called whenever the widget gets visible again.
     */
    void onResume();

    /**
     * Called when the widget is dismissed (to free resources etc).
     */
    void onDestroy();

}
