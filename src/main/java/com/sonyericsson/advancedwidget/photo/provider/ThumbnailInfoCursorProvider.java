/*
 * Keeps one joined cursor over the MediaStore image and video tables, each queried by date taken
 * with the newest first, and builds ThumbnailInfo objects from it by position. refresh() and
 * block() post a RefreshTask or a BlockTask to one shared Worker. RefreshTask builds a new cursor
 * through createCursor and swaps it in under mCursorLock once every reader registered through
 * obtainLock has called unlock. It then registers ContentChangeObserver on the new cursor, so
 * media changes lead to another refresh, and reports the outcome to the Listeners. BlockTask drops
 * the cursor and reports the block, and mBlocked, guarded by mTaskLock, stops further refreshes
 * until refresh() is called again.
 */
package com.sonyericsson.advancedwidget.photo.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.sonyericsson.uicomponents.util.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a {@link Cursor} for {@link ThumbnailInfo} items to be picked up by
 * the widget.
 */
public class ThumbnailInfoCursorProvider {

    /** Tag for logging. */
    protected static final String TAG = ThumbnailInfoCursorProvider.class.getSimpleName();

    /** Set to <code>true</code> when in developer mode. */
    protected static final boolean DEVELOPER_MODE = false;

    /** Set to <code>true</code> to use ascending sort order by default. */
    protected static final boolean USE_ASCENDING = false;

    /** No data found. */
    protected static final int MODE_NONE = 0;

    /** Only images found. */
    protected static final int MODE_IMAGES_ONLY = 1;

    /** Only videos found. */
    protected static final int MODE_VIDEOS_ONLY = 2;

    /** Both videos and images found. */
    protected static final int MODE_BOTH = 3;

    /** URI for image content. */
    protected static final Uri IMAGE_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /** URI for video content. */
    protected static final Uri VIDEO_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /** Column index to image ID. */
    protected static final int INDEX_THUMBNAIL_ID = 0;

    /** Column index to image data. */
    protected static final int INDEX_THUMBNAIL_DATA = 1;

    /** Column index to image date. */
    protected static final int INDEX_THUMBNAIL_DATE = 2;

    /** Column index to orientation if image. */
    protected static final int INDEX_IMAGE_ORIENTATION = 3;

    /** Column index to MIME type if video. */
    protected static final int INDEX_VIDEO_MIME_TYPE = 3;

    /** Index of the image cursor in the joined cursor. */
    protected static final int JOINED_CURSOR_INDEX_IMAGE = 0;

    /** Index of the video cursor in the joined cursor. */
    protected static final int JOINED_CURSOR_INDEX_VIDEO = 1;

    /** Column index to date column in cursor. */
    protected static final int SORTING_COLUMN_INDEX = 2;

    /** Image thumbnail projection. */
    private static final String[] IMAGE_THUMBNAIL_PROJECTION = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.ORIENTATION
    };

    /** Video thumbnail projection. */
    private static final String[] VIDEO_THUMBNAIL_PROJECTION = {
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.MIME_TYPE
    };

    /** SQL for ascending sort order. */
    protected static final String THUMBORDER_ASC = " ASC";

    /** SQL for descending sort order. */
    protected static final String THUMBORDER_DESC = " DESC";

    /** SQL statement for sorting image data. */
    protected static final String IMAGE_SORT_ORDER = IMAGE_THUMBNAIL_PROJECTION[
            SORTING_COLUMN_INDEX] + (USE_ASCENDING ? THUMBORDER_ASC : THUMBORDER_DESC);

    /** SQL statement for sorting video data. */
    protected static final String VIDEO_SORT_ORDER = VIDEO_THUMBNAIL_PROJECTION[
            SORTING_COLUMN_INDEX] + (USE_ASCENDING ? THUMBORDER_ASC : THUMBORDER_DESC);

    /** Monitor for data changes. */
    protected final ContentChangeObserver mChangeObserver;

    /** Used to sync accesses to cursor. */
    protected final Object mCursorLock = new Object();

    /** Used to sync data refresh and stop methods. */
    protected final Object mTaskLock = new Object();

    /** Lock used when replacing data. */
    protected final Object mReplaceLock = new Object();

    /** Context of provider. */
    protected final Context mContext;

    /** Current cursor. */
    protected RandomAccessCursorJoiner mCursor;

    /** Registered listeners. */
    protected final List<Listener> mListeners;

    /** Worker used to execute the {@link RefreshTask} and {@link BlockTask}. */
    protected final Worker mWorker;

    /** Task used to refresh or create a new {@link Cursor}. */
    protected final RefreshTask mRefreshTask;

    /** Task to invalidate the {@link Cursor}. */
    protected final BlockTask mBlockTask;

    /**
     * Flag indicating whether data is available to be read. I.e. if a cursor
     * exists.
     */
    protected boolean mDataAvailable;

    /**
     * Flag indicating whether the current data is valid or not. If the data is
     * being replaced in the {@link Worker} thread, the data is invalid and this
     * flag is <code>false</code>. If the data on the other hand is up-to-date
     * and ready to be used, this flag is <code>true</code>.
     */
    protected boolean mDataValid;

    /** Set when the provider has been blocked. */
    protected boolean mBlocked;

    /** Item count. */
    protected int mCount;

    /** Currently {@link Cursor} mode (found images, videos, both or none). */
    protected int mMode;

    /** Total number of things to lock before allowing arbitrary cursor access. */
    protected int mNbrLocks;

    /** Number of things that has locked before allowing arbitrary cursor access. */
    protected int mNbrLocked;

    /** Set when the cursor mode has changed since the last refresh. */
    protected boolean mNeedsRefresh;

    /**
     * Constructor.
     *
     * @param context The context used for creating the cursor.
     */
    public ThumbnailInfoCursorProvider(Context context) {
        mContext = context;
        mChangeObserver = new ContentChangeObserver();
        mListeners = new ArrayList<Listener>();
        // This worker is given back through Worker.release in stop(), and both the refresh task
        // and the block task are posted to this one instance.
        mWorker = Worker.obtain(11);
        // Both tasks are created once and reused, so discardCursorAsync can cancel a pending
        // refresh by passing the same mRefreshTask instance that refreshCursorAsync posted.
        mRefreshTask = new RefreshTask();
        mBlockTask = new BlockTask();
        // Starting in MODE_NONE means the first createCursor call that gets any cursor counts as a
        // mode change, so the first onDataUpdated carries needsRefresh as true.
        mMode = MODE_NONE;
    }

    /**
     * Async refreshes (or creates) the underlying {@link Cursor} and clears any set block.
     */
    public void refresh() {
        synchronized (mTaskLock) {
            // The block must be cleared before posting, because refreshCursorAsync posts nothing
            // while mBlocked is set; without this line, a provider blocked once could never
            // refresh again.
            mBlocked = false;
            refreshCursorAsync();
        }
    }

    /**
     * Asynchronously releases the underlying {@link Cursor} and notifies listeners.
     */
    public void block() {
        synchronized (mTaskLock) {
            // A block() call while already blocked posts no second BlockTask, so listeners get one
            // onDataBlocked for each block.
            if (!mBlocked) {
                mBlocked = true;
                discardCursorAsync();
            }
        }
    }

    /**
     * @return Wheter or not the underlying {@link Cursor} is blocked from accessing.
     */
    public boolean isBlocked() {
        synchronized (mTaskLock) {
            return mBlocked;
        }
    }

    /**
     * Stops the {@link Worker} instance used to refresh the cursor.
     */
    public void stop() {
        synchronized (mTaskLock) {
            // This runs under mTaskLock, the same monitor refreshCursorAsync and
            // discardCursorAsync hold while posting, so releasing the worker never interleaves
            // with a post.
            Worker.release(mWorker);
        }
    }

    /**
     * Closes the {@link Worker} instance used to refresh the cursor when it becomes empty.
     */
    public void close() {
        synchronized (mTaskLock) {
            mWorker.closeWhenEmpty();
        }
    }

    /**
     * Obtains a unique lock that must be released when finished accessing
     * the cursor.
     *
     * @return Lock that must be release by calling {@link #unlock()}.
     */
    public Object obtainLock() {
        // mNbrLocks counts the registered readers and mNbrLocked counts those still holding the
        // current cursor. Both go up here, so the next cursor replacement waits for this reader's
        // unlock(). Every caller receives the same mReplaceLock object.
        synchronized (mReplaceLock) {
            ++mNbrLocks;
            ++mNbrLocked;
            return mReplaceLock;
        }
    }

    /**
     * Unlocks the lock.
     *
     * @see #obtainLock()
     */
    public void unlock() {
        synchronized (mReplaceLock) {
            // When mNbrLocked falls to zero, notifyAll wakes a RefreshTask waiting in onExecute.
            // Example: two readers have called obtainLock, giving locks 2 and locked 2. After both
            // unlock, locked is 0, the cursor is replaced and locked is reset to 2, so each reader
            // must unlock again before the following replacement.
            --mNbrLocked;
            mReplaceLock.notifyAll();
        }
    }

    /**
     * Releases a lock obtained by {@link #obtainLock()}.
     */
    public void releaseLock() {
        synchronized (mReplaceLock) {
            // Only the registered count drops here, which changes the value mNbrLocked is reset to
            // after the next replacement. A reader that releases without first unlocking leaves
            // its count in mNbrLocked, and the next replacement keeps waiting.
            --mNbrLocks;
        }
    }

    /**
     * Checks if there is data available for use.
     *
     * @return <code>True</code> if data is available, <code>false</code> otherwise.
     */
    public boolean isDataAvailable() {
        return mDataAvailable;
    }

    /**
     * Checks if there is data valid for use. Note that it may still be
     * available, but will be replaced soon.
     *
     * @return <code>True</code> if data is valid, <code>false</code> otherwise.
     */
    public boolean isDataValid() {
        // mDataValid is cleared in RefreshTask.onSetup as soon as a replacement is pending, and is
        // set again only when a non-null cursor is installed. mDataAvailable can therefore still
        // be true while this returns false.
        return mDataValid;
    }

    /**
     * @return The number of items found.
     */
    public int getCount() {
        synchronized (mCursorLock) {
            // mCount is written under mCursorLock together with mCursor in RefreshTask.onExecute,
            // so the value returned matches the cursor that getItem reads.
            return mCount;
        }
    }

    /**
     * Creates a new {@link ThumbnailInfo} with information at the specified position.
     *
     * @param position The position to read the {@link ThumbnailInfo} from.
     * @return New instance of {@link ImageThumbnailInfo} or {@link VideoThumbnailInfo}
     * based on the actual type encountered in the {@link Cursor}.
     */
    public ThumbnailInfo getItem(int position) {
        ThumbnailInfo info = null;
        synchronized (mCursorLock) {
            // Positions outside 0 to mCount-1 return null without touching the cursor; for
            // example, with mCount at 5, both position 5 and position -1 yield null.
            if ((position >= 0) && (position < mCount)) {
                try {
                    if (mCursor != null) {
                        mCursor.moveToPosition(position);
                        // The joined cursor reports which sub-cursor the row came from. Index 0
                        // (JOINED_CURSOR_INDEX_IMAGE) is read with the image projection, where
                        // column 3 is orientation, unless only videos were found and the video
                        // cursor sits first. Any other row is read as video, where column 3 is
                        // the MIME type.
                        final int ci = mCursor.getCurrentCursorIndex();
                        // -1 means no sub cursor at this position.
                        if (ci != -1) {
                            final long id = mCursor.getLong(INDEX_THUMBNAIL_ID);
                            final String dataPath = mCursor.getString(INDEX_THUMBNAIL_DATA);
                            if (ci == JOINED_CURSOR_INDEX_IMAGE && mMode != MODE_VIDEOS_ONLY) {
                                final int orientation = mCursor.getInt(INDEX_IMAGE_ORIENTATION);
                                info = new ImageThumbnailInfo(id, dataPath, orientation);
                            } else {
                                final String mimeType = mCursor.getString(INDEX_VIDEO_MIME_TYPE);
                                info = new VideoThumbnailInfo(id, dataPath, mimeType);
                            }
                            // Column 2 is DATE_TAKEN in both projections, so the time stamp is
                            // read the same way for either type.
                            info.setTimeStamp(mCursor.getLong(INDEX_THUMBNAIL_DATE));
                        }
                    }
                } catch (RuntimeException e) {
                    // Reading failed; no item is returned.
                }
            }
        }
        return info;
    }

    /**
     * Creates a new {@link Cursor} instance.
     *
     * @param context The context to use for creation.
     * @return A new {@link Cursor} or <code>null</code> if there was no data.
     */
    protected RandomAccessCursorJoiner createCursor(Context context) {
        // Returns null only when neither query produced a cursor. The method also updates mMode
        // and may set mNeedsRefresh as a side effect.
        RandomAccessCursorJoiner cursor = null;

        ContentResolver resolver = context.getContentResolver();
        // One timestamp is shared by the video update and the image update, so every undated image
        // and video gets the same value in this pass.
        final long now = System.currentTimeMillis();

        // Fetch video data.
        Cursor videoCursor = null;
        RandomAccessCursorJoiner.SortedCursor sortedVideoCursor = null;
        try {
            // First, make sure the date taken value is set if zero.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATE_TAKEN, now);
            // Rows whose DATE_TAKEN is 0 would otherwise sort last in the descending order; after
            // this update they sort by the time of this refresh.
            resolver.update(VIDEO_CONTENT_URI, values, MediaStore.Video.Media.DATE_TAKEN + "=0",
                    null);
            // VIDEO_SORT_ORDER is the DATE_TAKEN column followed by " DESC", because USE_ASCENDING
            // is false, so the most recently taken video comes first.
            videoCursor = resolver.query(VIDEO_CONTENT_URI, VIDEO_THUMBNAIL_PROJECTION, null, null,
                    VIDEO_SORT_ORDER);
            if (videoCursor != null) {
                // Wraps the raw cursor in the SortedCursor type that the RandomAccessCursorJoiner
                // constructor takes.
                sortedVideoCursor = new RandomAccessCursorJoiner.SortedCursor(videoCursor) {
                    @Override
                    public long getOrder() {
                        synchronized (mCursorLock) {
                            try {
                                return -mCursor.getLong(SORTING_COLUMN_INDEX);
                            } catch (RuntimeException e) {
                                // Fall back to zero when the date can't be read.
                                return 0;
                            }
                        }
                    }
                };
            }
        } catch (RuntimeException e) {
            // If the failure came after a cursor was opened, that cursor is closed and both
            // references are cleared. The mode check below then treats videos as not found, while
            // images can still be fetched.
            if (videoCursor != null && !videoCursor.isClosed()) {
                videoCursor.close();
                videoCursor = null;
                sortedVideoCursor = null;
            }
        }

        // Fetch image data.
        Cursor imageCursor = null;
        RandomAccessCursorJoiner.SortedCursor sortedImageCursor = null;
        try {
            // First, make sure the date taken value is set if zero.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, now);
            resolver.update(IMAGE_CONTENT_URI, values, MediaStore.Images.Media.DATE_TAKEN + "=0",
                    null);
            imageCursor = resolver.query(IMAGE_CONTENT_URI, IMAGE_THUMBNAIL_PROJECTION, null, null,
                    IMAGE_SORT_ORDER);
            if (imageCursor != null) {
                sortedImageCursor = new RandomAccessCursorJoiner.SortedCursor(imageCursor) {
                    @Override
                    public long getOrder() {
                        synchronized (mCursorLock) {
                            try {
                                return -mCursor.getLong(SORTING_COLUMN_INDEX);
                            } catch (RuntimeException e) {
                                // Fall back to zero when the date can't be read.
                                return 0;
                            }
                        }
                    }
                };
            }
        } catch (RuntimeException e) {
            // This handles a failed image fetch the same way, without affecting an already built
            // video cursor.
            if (imageCursor != null && !imageCursor.isClosed()) {
                imageCursor.close();
                imageCursor = null;
                sortedImageCursor = null;
            }
        }

        // The mode depends only on whether each query returned a cursor, not on its row count, so
        // an empty but non-null image result still counts as images found. Example: if the last
        // refresh had both types and the video query now returns null, the mode goes from
        // MODE_BOTH (3) to MODE_IMAGES_ONLY (1).
        int oldMode = mMode;
        if (imageCursor != null) {
            mMode = videoCursor != null ? MODE_BOTH : MODE_IMAGES_ONLY;
        } else if (videoCursor != null) {
            mMode = MODE_VIDEOS_ONLY;
        } else {
            mMode = MODE_NONE;
        }

        // mNeedsRefresh stays set until RefreshTask.onFinish reads and clears it, and it reaches
        // listeners as the needsRefresh argument of onDataUpdated.
        if (oldMode != mMode) {
            // If mode has changed, we must refresh.
            mNeedsRefresh = true;
        }

        switch (mMode) {
            case MODE_IMAGES_ONLY:
                // The image cursor goes in the first slot, matching JOINED_CURSOR_INDEX_IMAGE. In
                // this mode videoCursor was null, so sortedVideoCursor is also null here.
                cursor = new RandomAccessCursorJoiner(sortedImageCursor, sortedVideoCursor);
                break;

            case MODE_VIDEOS_ONLY:
                cursor = new RandomAccessCursorJoiner(sortedVideoCursor, null);
                break;

            case MODE_BOTH:
                cursor = new RandomAccessCursorJoiner(sortedImageCursor, sortedVideoCursor);
                break;

            default:
                // Nothing found at all.
                cursor = null;
                break;
        }

        return cursor;
    }

    /**
     * Discards the underlying {@link Cursor}.
     */
    protected void discardCursor() {
        // mCursor is set to null in the finally block, so even a close that throws leaves no
        // reference to the old cursor. Callers already holding mCursorLock re-enter it, since Java
        // monitors are reentrant.
        synchronized (mCursorLock) {
            try {
                if (mCursor != null) {
                    mCursor.close();
                }
            } catch (RuntimeException e) {
                // Ignore and discard the reference below.
            } finally {
                mCursor = null;
            }
        } // mCursorLock
    }

    /**
     * Refreshes and recreates the {@link Cursor} in a separate {@link Thread}.
     */
    protected void refreshCursorAsync() {
        synchronized (mTaskLock) {
            // While blocked, refresh requests, including those from ContentChangeObserver, are
            // dropped rather than queued.
            if (!mBlocked) {
                mWorker.post(mRefreshTask);
            }
        } // mTaskLock
    }

    /**
     * Discards the underlying {@link Cursor} in a separate {@link Thread}.
     */
    protected void discardCursorAsync() {
        synchronized (mTaskLock) {
            // A queued refresh is cancelled before the block task is posted, so a refresh still
            // waiting in the worker is not left to reinstall a cursor after the block.
            mWorker.cancel(mRefreshTask);
            mWorker.post(mBlockTask);
        } // mTaskLock
    }

    /**
     * Adds a listener.
     *
     * @param listener The listener.
     */
    public void addListener(Listener listener) {
        // The list is guarded by itself, and both tasks iterate it under the same monitor, so a
        // listener added from another thread waits until a running notification loop has ended.
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Removes all listeners.
     */
    public void clearListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /**
     * Monitor class to check for changes in the {@link MediaStore}. When
     * detecting a change, the cursor will be replaced by a new one using the
     * {@link RefreshTask}.
     */
    protected class ContentChangeObserver extends ContentObserver {

        /**
         * Constructor.
         */
        public ContentChangeObserver() {
            // Handler() with no arguments binds to the Looper of the thread that builds the
            // provider, so onChange is delivered on that thread, and that thread must have a
            // Looper.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Each media change posts another refresh, which is skipped while the provider is
            // blocked.
            refreshCursorAsync();
        }
    }

    /**
     * Task used to start a {@link Cursor} refresh.
     */
    protected class RefreshTask extends Worker.Task {

        /** Flag specifying whether to notify listeners about completion or not. */
        protected boolean mNotifyDataUpdated;

        @Override
        public void onSetup() {
            // Only the change from valid to invalid is reported, so several refreshes in a row
            // send one onDataInvalid until a newly installed cursor sets mDataValid to true again.
            if (mDataValid) {
                // If old data is still valid, we should notify listeners.
                mDataValid = false;
                synchronized (mListeners) {
                    int size = mListeners.size();
                    for (int i = 0; i < size; ++i) {
                        mListeners.get(i).onDataInvalid();
                    }
                }
            }
        }

        @Override
        public void onExecute() {
            // The new cursor is built before any lock is taken, so getItem keeps reading the old
            // cursor during the MediaStore update and query.
            RandomAccessCursorJoiner c = createCursor(mContext);

            synchronized (mCursorLock) {
                synchronized (mReplaceLock) {
                    // wait() releases only mReplaceLock, which is the monitor unlock() needs,
                    // while mCursorLock stays held, so getCount and getItem block until the swap
                    // is done. Once no reader holds the cursor, mNbrLocked is reset to the number
                    // of registered readers.
                    while (mNbrLocked > 0) {
                        try {
                            mReplaceLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    mNbrLocked = mNbrLocks;
                }

                discardCursor();

                mCursor = c;
                // The count is taken from the new cursor inside the lock, so the cursor and its
                // count change together as far as getCount and getItem can tell.
                mCount = (c != null) ? mCursor.getCount() : 0;

            } // mCursorLock end

            if (c != null) {
                mDataAvailable = true;
                mDataValid = true;

                // Registering on each installed cursor lets a change to its data reach
                // ContentChangeObserver.onChange and start the next refresh.
                c.registerContentObserver(mChangeObserver);
                mNotifyDataUpdated = true;
            } else {
                // mDataValid stays false from onSetup. With mNotifyDataUpdated false, onFinish
                // sends onDataUnavailable instead of onDataUpdated.
                mCount = 0;
                mDataAvailable = false;
                mNotifyDataUpdated = false;
            }
        }

        @Override
        public void onFinish() {
            // The flag is copied and then cleared, so a mode change is reported in one pass only,
            // and every listener in that pass gets the same value.
            final boolean needsRefresh = mNeedsRefresh;
            mNeedsRefresh = false;
            synchronized (mListeners) {
                final int size = mListeners.size();
                for (int i = 0; i < size; ++i) {
                    // mNotifyDataUpdated, set in onExecute, picks the callback: onDataUpdated with
                    // mCount when a cursor was installed, or onDataUnavailable when none was
                    // found.
                    if (mNotifyDataUpdated) {
                        mListeners.get(i).onDataUpdated(mCount, needsRefresh);
                    } else {
                        mListeners.get(i).onDataUnavailable();
                    }
                }
            }
        }
    }

    /**
     * Task used to discard the cursor and notify listeners that data is blocked.
     */
    protected class BlockTask extends Worker.Task {

        @Override
        public void onExecute() {
            synchronized (mCursorLock) {
                discardCursor();
            }
            // Both flags are cleared only after the cursor has been discarded, so isDataAvailable
            // turns false once getItem has nothing left to read.
            mDataAvailable = false;
            mDataValid = false;
        }

        @Override
        public void onFinish() {
            synchronized (mListeners) {
                final int size = mListeners.size();
                for (int i = 0; i < size; ++i) {
                    // Every listener gets onDataBlocked. This path sends no onDataInvalid, even if
                    // the data was valid just before the block.
                    mListeners.get(i).onDataBlocked();
                }
            }
        }
    }

    /**
     * Listener used to get callbacks when the underlying {@link Cursor} data changes.
     */
    public interface Listener {

        /**
         * Called when the data becomes invalid.
         */
        public void onDataInvalid();

        /**
         * Called when the data becomes blocked, and no new data will be available.
         */
        public void onDataBlocked();

        /**
         * Called when the data becomes updated. The underlying data is now
         * ready for use.
         *
         * @param count The number of items in the {@link Cursor}.
         * @param needsRefresh Flag specifying whether listener must refresh the information
         * it holds, since a media type switch has occurred (e.g. image to video).
         */
        public void onDataUpdated(int count, boolean needsRefresh);

        /**
         * Called when data is unavailable and therefore cannot be used.
         */
        public void onDataUnavailable();
    }

}
