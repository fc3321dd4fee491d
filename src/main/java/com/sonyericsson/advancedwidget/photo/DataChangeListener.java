package com.sonyericsson.advancedwidget.photo;

/**
 * A listener to be notified when data has been changed.
 */
public interface DataChangeListener {

    /**
     * Called when data has changed.
     */
    public void onDataChanged();
}
