/*
 * A bitmap handed around by the loader, with the size of the part of it in use (a pooled bitmap
 * can be larger than the composition drawn on it, which takes its top left corner), the quality it
 * was loaded in (ThumbnailLoader's NONE, PREVIEW or FULL), and whether it is persistent, that is
 * shared and never to be given back to the composer's pool.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.graphics.Bitmap;

/**
 * A thumbnail bitmap and what is known about it.
 */
public class ThumbnailBitmap {

    private final Bitmap mBitmap;

    private final int mFullWidth;

    private final int mFullHeight;

    private int mQuality;

    private boolean mBitmapPersistent;

    /**
     * Wraps a bitmap used whole, of no particular quality.
     */
    public ThumbnailBitmap(Bitmap bitmap) {
        this(bitmap, bitmap.getWidth(), bitmap.getHeight(), ThumbnailLoader.NONE);
    }

    public ThumbnailBitmap(Bitmap bitmap, int fullWidth, int fullHeight, int quality) {
        mBitmap = bitmap;
        mFullWidth = fullWidth;
        mFullHeight = fullHeight;
        mQuality = quality;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getFullWidth() {
        return mFullWidth;
    }

    public int getFullHeight() {
        return mFullHeight;
    }

    public int getQuality() {
        return mQuality;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public boolean isBitmapPersistent() {
        return mBitmapPersistent;
    }

    public void setBitmapPersistent(boolean persistent) {
        mBitmapPersistent = persistent;
    }
}
