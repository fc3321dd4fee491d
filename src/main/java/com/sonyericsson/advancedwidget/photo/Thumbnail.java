/*
 * One item of the carousel: an Image3d showing a ThumbnailBitmap, together with the data index and
 * the ThumbnailInfo it shows. Its size is the part of the bitmap in use, so a composition on a
 * larger pooled bitmap is placed and rotated about its own centre.
 */
package com.sonyericsson.advancedwidget.photo;

import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmap;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.uicomponents.Image3d;

/**
 * A thumbnail in the carousel.
 */
public class Thumbnail extends Image3d {

    private int mDataIndex;

    private ThumbnailInfo mThumbnailInfo;

    private ThumbnailBitmap mThumbnailBitmap;

    public int getDataIndex() {
        return mDataIndex;
    }

    public void setDataIndex(final int dataIndex) {
        mDataIndex = dataIndex;
    }

    public ThumbnailInfo getThumbnailInfo() {
        return mThumbnailInfo;
    }

    public void setThumbnailInfo(final ThumbnailInfo thumbnailInfo) {
        mThumbnailInfo = thumbnailInfo;
    }

    public ThumbnailBitmap getThumbnailBitmap() {
        return mThumbnailBitmap;
    }

    public void setThumbnailBitmap(final ThumbnailBitmap thumbnailBitmap) {
        mThumbnailBitmap = thumbnailBitmap;
        setBitmap(thumbnailBitmap.getBitmap());
    }

    @Override
    public float getWidth() {
        return mThumbnailBitmap == null ? 0
                : (mThumbnailBitmap.getFullWidth() + mPadding.left + mPadding.right) * mScalingX;
    }

    @Override
    public float getHeight() {
        return mThumbnailBitmap == null ? 0
                : (mThumbnailBitmap.getFullHeight() + mPadding.top + mPadding.bottom) * mScalingY;
    }
}
