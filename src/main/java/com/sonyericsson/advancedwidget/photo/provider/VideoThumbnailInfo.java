/*
 * A ThumbnailInfo for a video, which also carries the video's MIME type.
 */
package com.sonyericsson.advancedwidget.photo.provider;

/**
 * Information about a video thumbnail.
 */
public class VideoThumbnailInfo extends ThumbnailInfo {

    private final String mMimeType;

    public VideoThumbnailInfo(long dataId, String path, String mimeType) {
        super(dataId, path);
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
