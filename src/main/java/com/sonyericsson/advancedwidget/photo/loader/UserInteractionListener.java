/*
 * Told how busy the user is with the carousel: 0 when idle, 1 when scrolling and 2 when scrolling
 * fast, so background work can keep out of the way.
 */
package com.sonyericsson.advancedwidget.photo.loader;

/**
 * Listener for user interaction changes.
 */
public interface UserInteractionListener {

    void onUserInteraction(int userInteraction);
}
