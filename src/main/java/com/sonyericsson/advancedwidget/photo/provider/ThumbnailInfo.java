/*
 * What the widget knows of one media item: its MediaStore id, the path of its file and the time it
 * was taken. The preview id names the item's cached preview; it comes from the path and the time
 * taken, so images and videos that share a MediaStore id get different previews, and a file that
 * is replaced under the same name gets a new one.
 */
package com.sonyericsson.advancedwidget.photo.provider;

/**
 * Information about a thumbnail.
 */
public class ThumbnailInfo {

    private final long mDataId;

    private final String mPath;

    private long mTimeStamp;

    /**
     * @param dataId The database id.
     * @param path The file path, or null.
     */
    public ThumbnailInfo(long dataId, String path) {
        mDataId = dataId;
        mPath = path;
    }

    public long getDataId() {
        return mDataId;
    }

    public String getPath() {
        return mPath;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    /**
     * @return The id the preview of this item is cached under.
     */
    public int getPreviewId() {
        return (mPath + "@" + mTimeStamp).hashCode();
    }
}
