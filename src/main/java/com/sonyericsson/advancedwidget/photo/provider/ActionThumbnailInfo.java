/*
 * A ThumbnailInfo for an action item rather than media, such as the camera item shown when there
 * is no media. Its data id is the action id and it has no path.
 */
package com.sonyericsson.advancedwidget.photo.provider;

/**
 * Information about an action item.
 */
public class ActionThumbnailInfo extends ThumbnailInfo {

    public ActionThumbnailInfo(int actionId) {
        super(actionId, null);
    }
}
