/*
 * Abstract base for drawing photos inside a PhotoViewer: subclasses implement onDraw, and the
 * protected helpers give them the item count, the items and the view size. Each helper goes back
 * to the viewer's current adapter or view on every call, so nothing is cached here and an adapter
 * replaced on the viewer is seen on the next call.
 */
package com.sonyericsson.advancedwidget.photo;

import com.sonyericsson.icanvas.ICanvas;
import com.sonyericsson.icanvas.Picture;

/**
 * Responsible for rendering the photos inside {@link PhotoViewer}.
 */
public abstract class PhotoRenderer {

    /**
     * Set once in the constructor; there is no setter.
     */
    private PhotoViewer mPhotoViewer;

    /**
     * Create a new PhotoRenderer.
     * @param photoViewer The photo viewer created by a photo view provider.
     */
    public PhotoRenderer(PhotoViewer photoViewer) {
        mPhotoViewer = photoViewer;
    }

    /**
     * Get the photo viewer that this renderer is using.
     * @return The photo viewer.
     */
    public PhotoViewer getPhotoViewer() {
        return mPhotoViewer;
    }

    /**
     * Convenience method for getting the number of items in the current view.
     * @return The number of items in the current view.
     */
    protected int getItemCount() {
        return mPhotoViewer.getAdapter().getItemCount();
    }

    /**
     * Convenience method for getting a photo at a given position.
     * @param canvas the graphics interface used to create the photo
     * @param pos The position in the adapter.
     * @return The photo at the position.
     */
    protected Picture getItem(ICanvas canvas, int pos) {
        return mPhotoViewer.getAdapter().getItem(canvas, pos);
    }

    /**
     * Convenience method for getting the width of the view.
     * @return The width of the view.
     */
    protected int getWidth() {
        // Width and height come from the viewer's Android view, which reports 0 until it has been
        // laid out.
        return getPhotoViewer().getView().getWidth();
    }

    /**
     * Convenience method for getting the height of the view.
     * @return The height of the view.
     */
    protected int getHeight() {
        return getPhotoViewer().getView().getHeight();
    }

    /**
     * Render the photos in the view.
     * @param canvas The graphics canvas object.
     * @param scrollPosition The scroll position of the cover flow.
     */
    public abstract void onDraw(ICanvas canvas, float scrollPosition);

}
