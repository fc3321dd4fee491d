/*
 * Static helpers that query MediaStore for images and videos and keep a disk cache of small
 * thumbnails. createCursor joins the image and video queries, both ordered by date taken, into one
 * RandomAccessCursorJoiner and records column indexes in static fields; the row getters read those
 * fields, so createCursor must run before any of them. Mini thumbnails come from MediaStore; micro
 * thumbnails are 64x64 JPEGs stored in sCacheDir under the item's path hash, after a 4-byte size
 * header. setCacheDir has to be called before the cache methods, which build their files from
 * sCacheDir.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailUtils {
    private static final String TAG = "ThumbnailUtils";

    /** Cache directory */
    private static File sCacheDir;

    /** Scratch area bitmap factory options */
    private static BitmapFactory.Options sBitmapFactoryOptions = new BitmapFactory.Options();

    /** Query order */
    public static final String THUMB_ORDER = "datetaken ASC";
    /** Query order */
    public static final String VIDEO_ORDER = "datetaken ASC";

    /**
     * This is the prefix for in-progress cache files; saveMicroThumbnail appends the uptime in
     * milliseconds and renames the file once it is complete.
     */
    public static final String TEMP_PREFIX = "temp";

    /** Query projections */
    private static final String[] THUMB_PROJ = new String[] {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_TAKEN
    };

    /**
     * The video projection has no orientation column, which is why getThumbnailRotation returns 0
     * for videos.
     */
    private static final String[] VIDEO_PROJ = new String[] {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATE_TAKEN
    };

    /** Index of wanted properties in cursor result */
    private static int mIdxImageId;
    /**
     * These indexes are written by createCursor and read by the getters below; being static, they
     * are shared by all cursors and describe the most recently created one.
     */
    private static int mIdxImageDate;
    private static int mIdxImageData;
    private static int mIdxImageRot;
    private static int mIdxVideoId;
    private static int mIdxVideoDate;
    private static int mIdxVideoData;

    static {
        // The same options object is used by every decode in this class; dithering is turned off
        // once here.
        sBitmapFactoryOptions.inDither = false;
    }

    /**
     * Sets the cache directory and creates it if it doesn't exist.
     *
     * @param path Cache directory
     */
    public static void setCacheDir(File path) {
        // A failed mkdirs is ignored; afterwards cache reads find no files, and saves fail and
        // log.
        sCacheDir = path;
        if (!sCacheDir.exists()) {
            if (!sCacheDir.mkdirs()) {
                // Can't cache to disk at all
            }
        }
    }

    public static File getCacheDir() {
        return sCacheDir;
    }

    /**
     * Creates a cursor that contains both images and videos.
     *
     * @param context The context (to create the cursor with)
     *
     * @return Cursor with content
     */
    public static synchronized Cursor createCursor(Context context) {
        // Get image cursor
        Cursor image = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, THUMB_PROJ, null, null,
                THUMB_ORDER);

        // Without an image cursor the method returns null, even if videos exist.
        if (image == null) {
            return null;
        }

        // Store index for efficiency
        mIdxImageId = image.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        mIdxImageDate = image.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
        mIdxImageData = image.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        mIdxImageRot = image.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);

        // Get video cursor
        Cursor video = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJ, null, null,
                VIDEO_ORDER);

        // In case the image cursor is ok, do not return null just
        // because we have no video
        if (video == null) {
            // With no video cursor the plain image cursor is returned; isVideo reads every row of
            // it as an image.
            return image;
        }

        mIdxVideoId = video.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        mIdxVideoDate = video.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
        mIdxVideoData = video.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

        // Join the two cursors, ordered by date taken
        RandomAccessCursorJoiner.SortedCursor c1 = new RandomAccessCursorJoiner.SortedCursor(image) {
            // Each side reports its row's date taken as the key the joiner orders on.
            public long getOrder() {
                return mCursor.getLong(mIdxImageDate);
            }
        };
        RandomAccessCursorJoiner.SortedCursor c2 = new RandomAccessCursorJoiner.SortedCursor(video) {
            public long getOrder() {
                return mCursor.getLong(mIdxVideoDate);
            }
        };

        // Images are joined first and videos second, and isVideo relies on this order.
        return new RandomAccessCursorJoiner(c1, c2);
    }

    public static int getThumbnailId(Cursor cursor, int positionIndex) throws Exception {
        // Locking the cursor keeps other threads from moving it between isVideo's move and the
        // read; Java locks are reentrant, so isVideo's own lock on the same cursor does not block.
        synchronized (cursor) {
            if (isVideo(cursor, positionIndex)) {
                return cursor.getInt(mIdxVideoId);
            } else {
                return cursor.getInt(mIdxImageId);
            }
        }
    }

    public static String getThumbnailPath(Cursor cursor, int positionIndex) throws Exception {
        synchronized (cursor) {
            if (isVideo(cursor, positionIndex)) {
                return cursor.getString(mIdxVideoData);
            } else {
                return cursor.getString(mIdxImageData);
            }
        }
    }

    public static int getThumbnailRotation(Cursor cursor, int positionIndex) throws Exception {
        synchronized (cursor) {
            if (isVideo(cursor, positionIndex)) {
                // Videos are reported as unrotated.
                return 0;
            } else {
                return cursor.getInt(mIdxImageRot);
            }
        }
    }

    public static boolean isVideo(Cursor cursor, int positionIndex) throws Exception {
        synchronized (cursor) {
            // Moves the shared cursor to the row, so each getter leaves the cursor positioned
            // there.
            cursor.moveToPosition(positionIndex);
            if (!(cursor instanceof RandomAccessCursorJoiner)) {
                // The plain image cursor holds no videos
                return false;
            }
            RandomAccessCursorJoiner tmpCursor = ((RandomAccessCursorJoiner) cursor);
            int cursorIdx = tmpCursor.getCurrentCursorIndex();

            // The second joined cursor holds the videos
            return (cursorIdx == 1);
        }
    }

    /**
     * Loads the mini thumbnail of an image or video from the internal SQLite database.
     *
     * @param cursor The cursor to be used to forward to position
     * @param cursorPos The cursor position
     * @param context Application context
     *
     * @return The bitmap thumbnail or null
     */
    public static Bitmap loadMiniThumbnail(Cursor cursor, int cursorPos, Context context) {
        // A negative position returns null without touching the cursor.
        if (cursorPos < 0) {
            return null;
        }

        // Find database ID
        boolean isVideo;
        int imageId;
        try {
            isVideo = ThumbnailUtils.isVideo(cursor, cursorPos);
            imageId = ThumbnailUtils.getThumbnailId(cursor, cursorPos);
        } catch (Exception e) {
            Log.e(TAG, "Error reading database. SD card removed?", e);
            return null;
        }

        return ThumbnailUtils.loadMiniThumbnail(imageId, isVideo, context);
    }

    /**
     * Loads the mini thumbnail of an image or video from the internal SQLite database.
     *
     * @param imageId Database ID of the image or video
     * @param isVideo Whether the item is a video
     * @param context Application context
     *
     * @return The bitmap thumbnail or null
     */
    public static Bitmap loadMiniThumbnail(int imageId, boolean isVideo, Context context) {
        // Both branches pass MINI_KIND and the shared options; an exception is dropped and appears
        // only as a null result and the log line below.
        Bitmap miniThumb = null;
        try {
            if (isVideo) {
                miniThumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), imageId,
                        MediaStore.Images.Thumbnails.MINI_KIND, sBitmapFactoryOptions);
            } else {
                miniThumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId,
                        MediaStore.Images.Thumbnails.MINI_KIND, sBitmapFactoryOptions);
            }
        } catch (Exception e) {
        }
        if (miniThumb == null) {
            Log.e(TAG, "Failed to load thumbnail for " + (isVideo ? "video" : "photo")
                    + " item #" + imageId);
        }
        return miniThumb;
    }

    /**
     * Loads the micro thumbnail of a photo from the cache
     *
     * @param pathHashCode Hash code of the path of the photo
     *
     * @return The micro thumbnail or null if failed
     */
    public static MicroThumb loadMicroThumbnail(int pathHashCode) {
        MicroThumb ret = null;
        // The file name is the decimal path hash, the same name updatePhoto saves under.
        File file = new File(sCacheDir, String.valueOf(pathHashCode));
        if (file.exists()) {
            DataInputStream in = null;
            try {
                FileInputStream fis = new FileInputStream(file);
                in = new DataInputStream(fis);

                // The header holds two shorts written by saveMicroThumbnail; read as one int, the
                // width is the high 16 bits and the height the low 16. Example: 512x384 is stored
                // as 0x0200 0x0180 and read back as 0x02000180, which gives 512 and 384.
                long pack = in.readInt();
                int w = (int) ((pack >> 16) & 0xFFFF);
                int h = (int) (pack & 0xFFFF);

                // Decoding reads from fis directly: DataInputStream does not buffer, so after the
                // 4 header bytes fis is positioned at the JPEG data.
                Bitmap bmp = BitmapFactory.decodeStream(fis, null, sBitmapFactoryOptions);
                // A file that does not decode is deleted and null is returned, so the next load
                // misses and the thumbnail is fetched again.
                if (bmp == null) {
                    // Corrupt file, remove it
                    if (!file.delete()) {
                    }
                } else {
                    ret = new MicroThumb(bmp, w, h);
                }

            } catch (Exception e) {
                // Any read error also deletes the file, so it is rebuilt on a later miss.
                Log.e(TAG, "Failed loading micro thumbnail: " + pathHashCode + ", " + e);
                file.delete();

            } finally {
                if (in != null) {
                    try {
                        // Closing the DataInputStream also closes the file stream it wraps.
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Saves a micro thumbnail to the cache
     *
     * @param bitmap Bitmap to save
     * @param outputFile Name of output file
     * @return False if the thumbnail could not be written, otherwise true
     */
    public static synchronized boolean saveMicroThumbnail(Bitmap bitmap, File outputFile) {
        // Save to disk
        File tempFile = new File(sCacheDir, TEMP_PREFIX + SystemClock.uptimeMillis());
        // Writing to a temp file and renaming it afterwards means loadMicroThumbnail sees either
        // no file or a complete one; the method is synchronized, so saves do not interleave on the
        // temp files.
        DataOutputStream out = null;
        try {
            FileOutputStream fos = new FileOutputStream(tempFile);
            out = new DataOutputStream(fos);

            // Write header, two shorts containing original width and
            // height
            out.writeShort(bitmap.getWidth());
            // The size written is that of the bitmap as passed in, before the 64x64 reduction, and
            // writeShort keeps only the low 16 bits of each value.
            out.writeShort(bitmap.getHeight());

            // Save compressed version
            Bitmap sb = Bitmap.createScaledBitmap(bitmap,
                    Parameters.MICRO_THUMB_WIDTH, Parameters.MICRO_THUMB_HEIGHT, true);
            // The JPEG goes straight to fos after the header; DataOutputStream does not buffer, so
            // the header bytes are already in the file ahead of it. Quality 50 at 64x64 keeps the
            // files small.
            sb.compress(Bitmap.CompressFormat.JPEG, Parameters.MICRO_THUMB_JPEG_QUALITY, fos);
            sb.recycle();

            // Rename the temp file to the final filename
            if (!tempFile.renameTo(outputFile)) {
                // If the rename fails, the temp file is deleted so no stray file stays in the
                // cache directory, and nothing was written.
                Log.e(TAG, "Failed saving micro thumbnail: " + outputFile);
                tempFile.delete();
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed saving micro thumbnail: " + outputFile + ", " + e);
            // False is also returned when an exception is thrown while writing.
            return false;

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }
}
