/*
 * A preview kept compressed, as the memory cache holds it: the encoded image bytes and the size of
 * the thumbnail it was made from. It has no decoded bitmap.
 */
package com.sonyericsson.advancedwidget.photo.loader;

/**
 * A compressed preview bitmap.
 */
public class ThumbnailBitmapCompressed extends ThumbnailBitmap {

    private final byte[] mData;

    public ThumbnailBitmapCompressed(byte[] data, int fullWidth, int fullHeight) {
        super(null, fullWidth, fullHeight, ThumbnailLoader.PREVIEW);
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
