/*
 * Stand-in for the device's MediaStore, used by the tests and the start under Robolectric. It is a
 * ContentProvider for the authority "media" that serves the image and video tables, queried with
 * the caller's projection, selection and sort order, and the thumbnails that
 * MediaStore.Images/Video.Thumbnails.getThumbnail read, all computed from real files that scan()
 * puts in. Register it with Robolectric.setupContentProvider(MediaStoreStub.class, "media").
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaStoreStub extends ContentProvider {
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY, _data TEXT, "
            + "datetaken INTEGER, orientation INTEGER, mime_type TEXT)";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images " + COLUMNS);
                db.execSQL("CREATE TABLE video " + COLUMNS);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * Adds the pictures and videos of a folder, as the media scanner would: the modification time
     * of each file is its date taken. Ends with the scanner's broadcast for the folder.
     */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        // Only the folder's own files are added, not those in its subfolders, unlike the real
        // media scanner, which walks the whole tree.
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            if (mime == null || !(mime.startsWith("image/") || mime.startsWith("video/"))) {
                continue;
            }
            boolean image = mime.startsWith("image/");
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            // The date taken is always the file's modification time here, even where the real
            // scanner would read the EXIF date.
            values.put("datetaken", file.lastModified());
            values.put("orientation", image ? orientation(file) : 0);
            values.put("mime_type", mime);
            mDb.insert(image ? "images" : "video", null, values);
        }
        getContext().getContentResolver().notifyChange(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        getContext().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(folder)));
    }

    /**
     * Only an EXIF rotation of 90 is kept, and every other value becomes 0; the real MediaStore
     * also records 180 and 270.
     */
    private static int orientation(File file) {
        try {
            return new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().contains("video") ? "video" : "images";
    }

    /** The selection, narrowed to the row of an item URI such as .../images/media/3. */
    private static String where(Uri uri, String selection) {
        if (!uri.getLastPathSegment().matches("\\d+")) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mDb.query(table(uri), projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return table(uri).equals("video") ? "video/*" : "image/*";
    }

    /** The thumbnail of an item, scaled from its file to the size asked for in opts. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        String path = null;
        Cursor cursor = query(uri, new String[] {"_data"}, null, null, null);
        if (cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        cursor.close();
        // A video file does not decode as a bitmap, so video thumbnails throw
        // FileNotFoundException in this stub, while the real MediaStore makes one from a frame.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new FileNotFoundException("No thumbnail for " + uri);
        }
        Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE);
        if (size != null) {
            float scale = Math.min(1f, Math.min((float) size.x / bitmap.getWidth(),
                    (float) size.y / bitmap.getHeight()));
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        File file = new File(getContext().getCacheDir(), "thumb-" + table(uri) + "-"
                + ContentUris.parseId(uri) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts and deletes throw in this stub; the real MediaStore accepts both.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
