/*
 * Creates the file cache's previews in the background. Its task walks the provider's items
 * outward from a start index, one below and then one above, and for each item that has no preview
 * file yet loads the media store thumbnail and saves a preview of it. It pauses between items, and
 * for as long as the user is scrolling, and once every item has been visited it waits until the
 * start index is moved or the data is updated. refresh and block post or cancel the task, as the
 * provider's and the cacher's do.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfoCursorProvider;
import com.sonyericsson.uicomponents.util.Worker;

/**
 * Creates thumbnail previews in a {@link ThumbnailPreviewFileCache}.
 */
public class ThumbnailPreviewCreator implements ThumbnailInfoCursorProvider.Listener,
        UserInteractionListener {

    /** Pause in milliseconds after each item. */
    protected static final long CREATING_INTERVAL = 20;

    protected final Object mTaskLock = new Object();
    protected final Object mTraverseLock = new Object();

    protected final Context mContext;
    protected final ThumbnailInfoCursorProvider mProvider;
    protected final ThumbnailPreviewFileCache mFileCache;
    protected final Worker mWorker;
    protected final CreateTask mCreateTask;

    protected boolean mBlocked;

    protected int mCurrent;
    /** The next indices to visit below and above the start index. */
    protected int mLow;
    protected int mHigh;
    /** True when the lower side is visited next. */
    protected boolean mLowNext;

    /** The latest user interaction; previews are created only while it is not above 0. */
    protected int mUserInteraction;

    /**
     * @param context The context, used to read the media store thumbnails.
     * @param provider The items to create previews of.
     * @param fileCache The cache the previews are saved in.
     * @param priority The priority of the worker.
     */
    public ThumbnailPreviewCreator(Context context, ThumbnailInfoCursorProvider provider,
            ThumbnailPreviewFileCache fileCache, int priority) {
        mContext = context;
        mProvider = provider;
        mFileCache = fileCache;
        mWorker = Worker.obtain(priority);
        mCreateTask = new CreateTask();
        setStartIndex(0, true);
    }

    /**
     * Unblocks, then starts creating previews.
     */
    public void refresh() {
        synchronized (mTaskLock) {
            mBlocked = false;
            refreshAsync();
        }
    }

    /**
     * Stops creating previews until the next refresh.
     */
    public void block() {
        synchronized (mTaskLock) {
            if (!mBlocked) {
                mBlocked = true;
                mWorker.cancel(mCreateTask);
            }
        }
    }

    /**
     * Gives back the {@link Worker}.
     */
    public void stop() {
        synchronized (mTaskLock) {
            mWorker.cancel(mCreateTask);
            Worker.release(mWorker);
        }
    }

    /**
     * Ends the {@link Worker}.
     */
    public void close() {
        synchronized (mTaskLock) {
            mWorker.cancel(mCreateTask);
            mWorker.close();
        }
    }

    /**
     * Sets the index to create previews from, outward.
     *
     * @param index The index of the data.
     * @param forced True to start over even if the index is the same as before.
     */
    public void setStartIndex(int index, boolean forced) {
        if (forced || index != mCurrent) {
            mCurrent = index;
            synchronized (mTraverseLock) {
                mLow = index;
                mHigh = index + 1;
                mLowNext = true;
                mTraverseLock.notifyAll();
            }
        }
    }

    public void onUserInteraction(int userInteraction) {
        synchronized (mTraverseLock) {
            mUserInteraction = userInteraction;
            mTraverseLock.notifyAll();
        }
    }

    /**
     * New data may hold items without previews, so the walk starts over.
     */
    public void onDataUpdated(int count, boolean needsRefresh) {
        setStartIndex(mCurrent, true);
        refreshAsync();
    }

    public void onDataInvalid() {
    }

    public void onDataBlocked() {
        synchronized (mTaskLock) {
            mWorker.cancel(mCreateTask);
        }
    }

    public void onDataUnavailable() {
        onDataBlocked();
    }

    protected void refreshAsync() {
        synchronized (mTaskLock) {
            if (!mBlocked) {
                mWorker.post(mCreateTask, true);
            }
        }
    }

    /**
     * Saves a preview of the item, unless it has one.
     */
    protected void createPreview(int index) {
        final ThumbnailInfo info = mProvider.getItem(index);
        if (info != null && !mFileCache.existsFile(info.getPreviewId())) {
            Bitmap bitmap = ThumbnailLoader.loadBitmap(mContext, info, null);
            if (bitmap != null) {
                mFileCache.save(info.getPreviewId(), bitmap);
            }
        }
    }

    /**
     * The task walking the items.
     */
    protected class CreateTask extends Worker.Task {
        @Override
        public void onExecute() {
            if (!mProvider.isDataAvailable()) {
                return;
            }
            try {
                while (true) {
                    final int index;
                    synchronized (mTraverseLock) {
                        int count = mProvider.getCount();
                        // Waits while the user scrolls or every item has been visited.
                        while (mUserInteraction > 0 || (mLow < 0 && mHigh >= count)) {
                            mTraverseLock.wait();
                            count = mProvider.getCount();
                        }
                        if (mLow >= count) {
                            mLow = count - 1;
                        }
                        if ((mLowNext && mLow >= 0) || mHigh >= count) {
                            index = mLow--;
                        } else {
                            index = mHigh++;
                        }
                        mLowNext = !mLowNext;
                    }
                    createPreview(index);
                    Thread.sleep(CREATING_INTERVAL);
                }
            } catch (InterruptedException e) {
                // Stops creating when interrupted.
            }
        }
    }
}
