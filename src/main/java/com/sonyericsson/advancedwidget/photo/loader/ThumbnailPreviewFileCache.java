/*
 * Keeps small previews of thumbnails as files in the app's cache directory, one file per preview
 * id. A preview is the thumbnail scaled down to about the preview size in pixels, keeping its
 * aspect, and JPEG compressed at the preview quality. Each file starts with the width and height
 * of the thumbnail it was made from, as two ints, followed by the JPEG data; load gives these back
 * either compressed, for the memory cache, or decoded.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File cache of compressed thumbnail previews.
 */
public class ThumbnailPreviewFileCache {

    protected static final String TAG = ThumbnailPreviewFileCache.class.getSimpleName();

    private final File mDir;

    private int mPreviewSize = 4096;

    private int mPreviewQuality = 50;

    public ThumbnailPreviewFileCache(Context context) {
        mDir = new File(context.getCacheDir(), "previews");
        mDir.mkdirs();
    }

    /**
     * @param pixels The number of pixels a preview should have at most.
     */
    public void setPreviewSize(int pixels) {
        mPreviewSize = pixels;
    }

    /**
     * @param quality The JPEG quality, 0 to 100.
     */
    public void setPreviewQuality(int quality) {
        mPreviewQuality = quality;
    }

    public boolean existsFile(int id) {
        return getFile(id).exists();
    }

    /**
     * Saves a preview of the bitmap under the id, replacing any earlier one.
     *
     * @return True if the preview was written.
     */
    public boolean save(int id, Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final float scale = (float) Math.sqrt(mPreviewSize / ((float) width * height));
        Bitmap preview = bitmap;
        if (scale < 1) {
            preview = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.JPEG, mPreviewQuality, jpeg);
        // Written to a temporary file first, so a reader never sees half a preview.
        File tmp = new File(mDir, id + ".tmp");
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
            try {
                out.writeInt(width);
                out.writeInt(height);
                jpeg.writeTo(out);
            } finally {
                out.close();
            }
            return tmp.renameTo(getFile(id));
        } catch (IOException e) {
            Log.e(TAG, "Cannot save preview " + id, e);
            tmp.delete();
            return false;
        }
    }

    /**
     * Loads the preview saved under the id.
     *
     * @param decode True for a decoded {@link ThumbnailBitmap}, false for a
     *            {@link ThumbnailBitmapCompressed}.
     * @return The preview in {@link ThumbnailLoader#PREVIEW} quality, or null if there is none or
     *         it cannot be read.
     */
    public ThumbnailBitmap load(int id, boolean decode) {
        File file = getFile(id);
        if (!file.exists()) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                final int width = in.readInt();
                final int height = in.readInt();
                byte[] data = new byte[(int) file.length() - 8];
                in.readFully(data);
                if (!decode) {
                    return new ThumbnailBitmapCompressed(data, width, height);
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                return bitmap == null ? null
                        : new ThumbnailBitmap(bitmap, width, height, ThumbnailLoader.PREVIEW);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot load preview " + id, e);
            return null;
        }
    }

    private File getFile(int id) {
        return new File(mDir, Integer.toString(id));
    }
}
