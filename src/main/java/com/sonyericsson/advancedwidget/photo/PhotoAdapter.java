package com.sonyericsson.advancedwidget.photo;

import com.sonyericsson.icanvas.ICanvas;
import com.sonyericsson.icanvas.Picture;

/**
 * The adapter which provides the photos for the widget.
 */
public abstract class PhotoAdapter {

    /**
     * Get the number of items in this adapter.
     * @return The number of items in this adapter.
     */
    public abstract int getItemCount();

    /**
     * Get a photo from this adapter.
     * @param canvas the graphics interface used to create the photo
     * @param position the position of the photo in the list
     * @return The photo at that position.
     */
    public abstract Picture getItem(ICanvas canvas, int position);

    /**
     * Add a data change listener to the listener set.
     * @param listener The listener to add.
     */
    public abstract void addDataChangeListener(DataChangeListener listener);

    /**
     * Remove a data change listener from the listener set.
     * @param listener The listener to remove.
     */
    public abstract void removeDataChangeListener(DataChangeListener listener);
}
