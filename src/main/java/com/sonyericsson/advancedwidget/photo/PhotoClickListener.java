package com.sonyericsson.advancedwidget.photo;

import com.sonyericsson.icanvas.Picture;

/**
 * A listener for when a photo was clicked.
 */
public interface PhotoClickListener {

    /**
     * Report when a photo was clicked.
     * @param photo The photo clicked.
     */
    void onClick(Picture photo);

}
