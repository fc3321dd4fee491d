/*
 * Fills a bounded memory cache of compressed thumbnail previews from a file cache on a background
 * Worker, working outward from a start index. RefreshTask alternates between the next index below
 * the start (mLow, moving down) and above it (mHigh, moving up). It loads each item's preview by
 * preview id until mNbrCached reaches the smaller of the item count and the memory cache's maximum
 * size, then waits on mTraverseLock. setStartIndex and onDataUpdated reset or wake that loop,
 * while refresh and block post or cancel the task under mTaskLock. Failed loads make the task back
 * off, doubling its pause between steps.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.util.Log;

import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfoCursorProvider;
import com.sonyericsson.uicomponents.util.Worker;

/**
 * Caches and provides easy access to thumbnail preview memory cache.
 */
public class ThumbnailPreviewCacher implements ThumbnailInfoCursorProvider.Listener {

    protected static final boolean DEVELOPER_MODE = false;
    protected static final boolean LOG = DEVELOPER_MODE && false;
    protected static final boolean ERROR_LOG = true;

    protected static final String TAG = ThumbnailPreviewCacher.class.getSimpleName();

    /**
     * Pauses in milliseconds, as passed to Thread.sleep: a success sets the pause to 20, and each
     * failure doubles it, clamped between 500 and 4000.
     */
    protected static final long MIN_FAILED_INTERVAL = 500;
    protected static final long MAX_FAILED_INTERVAL = 4000;
    protected static final long CACHING_INTERVAL = 20;

    /**
     * mTaskLock guards mBlocked and the posting and cancelling of the task; mTraverseLock guards
     * mLow, mHigh and mNbrCached and is the monitor the task waits on.
     */
    protected final Object mTaskLock = new Object();
    protected final Object mTraverseLock = new Object();

    protected final Worker mWorker;
    protected final RefreshTask mRefreshTask;

    protected final ThumbnailInfoCursorProvider mProvider;
    protected final ThumbnailPreviewMemoryCache mMemoryCache;
    protected final ThumbnailPreviewFileCache mFileCache;

    /**
     * While true, refreshAsync posts nothing; only refresh() sets it back to false.
     */
    protected boolean mBlocked;

    protected int mCurrent;
    /**
     * mLow and mHigh are the next indices to try below and above the start; mNbrCached counts
     * successful adds since the last reset, not the memory cache's actual size.
     */
    protected int mLow;
    protected int mHigh;
    protected int mNbrCached;

    /**
     * Pause between steps, read and written only by the running task.
     */
    protected long mSleep;

    /**
     * Creates a new preview memory cacher.
     *
     * @param provider The Cursor with thumbnail data.
     * @param fileCache Cache with compressed previews stored as files.
     * @param memoryCache Cache that is to be updated.
     * @param priority The priority of the worker.
     */
    public ThumbnailPreviewCacher(ThumbnailInfoCursorProvider provider, ThumbnailPreviewFileCache fileCache,
            ThumbnailPreviewMemoryCache memoryCache, int priority) {
        mFileCache = fileCache;
        mMemoryCache = memoryCache;
        mWorker = Worker.obtain(priority);
        mRefreshTask = new RefreshTask();

        mProvider = provider;
        // Forced because mCurrent already defaults to 0, so an unforced call would skip setting
        // mLow 0 and mHigh 1.
        setStartIndex(0, true);
    }

    /**
     * Returns the bitmap at the specified index.
     *
     * @param index The index to retrieve the bitmap from.
     * @return The bitmap.
     */
    public ThumbnailBitmap get(int index) {
        return mMemoryCache.get(index);
    }

    /**
     * Clears the cache.
     */
    public void clear() {
        mMemoryCache.clear();
    }

    /**
     * Unblocks, then refreshes the cache asynchronously.
     */
    public void refresh() {
        synchronized (mTaskLock) {
            // Clearing the flag first is what lets refreshAsync post the task.
            mBlocked = false;
            refreshAsync();
        }
    }

    /**
     * Blocks the cache asynchronously.
     */
    public void block() {
        synchronized (mTaskLock) {
            // Only the first call after an unblock cancels; repeated calls do nothing.
            if (!mBlocked) {
                mBlocked = true;
                discardAsync();
            }
        }
    }

    /**
     * @return True if the cache is blocked.
     */
    public boolean isBlocked() {
        synchronized (mTaskLock) {
            return mBlocked;
        }
    }

    /**
     * Stops the {@link Worker}.
     */
    public void stop() {
        synchronized (mTaskLock) {
            // The pending task is cancelled before the worker obtained in the constructor is
            // released.
            mWorker.cancel(mRefreshTask);
            Worker.release(mWorker);
        }
    }

    /**
     * Destroys the {@link Worker}.
     */
    public void close() {
        synchronized (mTaskLock) {
            mWorker.cancel(mRefreshTask);
            mWorker.close();
        }
    }

    /**
     * Sets the start index for which to cache thumbnail previews.
     *
     * @param index The index of the data.
     * @param forced True if the start index must be updated, even if the index is the same as
     *            before.
     */
    public void setStartIndex(int index, boolean forced) {
        // An unforced call with the same index keeps the range and count, so caching continues
        // where it left off.
        if (forced || index != mCurrent) {
            mCurrent = index;
            synchronized (mTraverseLock) {
                mLow = index;
                mHigh = index + 1;
                // Resetting the count reopens the quota; notifyAll wakes a task waiting because
                // the quota was met. Example: moving from 0 to 10 gives mLow 10, mHigh 11.
                mNbrCached = 0;
                mTraverseLock.notifyAll();
            }
        }
    }

    /**
     * Starts refreshing the cache asynchronously, unless it is blocked.
     */
    protected void refreshAsync() {
        synchronized (mTaskLock) {
            if (!mBlocked) {
                mWorker.post(mRefreshTask, true);
            }
        }
    }

    /**
     * Cancels the task without touching mBlocked, so a later refresh or data update can post it
     * again.
     */
    protected void discardAsync() {
        synchronized (mTaskLock) {
            mWorker.cancel(mRefreshTask);
        }
    }

    /**
     * Refreshes the cache and notifies the thread that is waiting for the data to change.
     *
     * {@inheritDoc}
     */
    @Override
    public void onDataUpdated(int dataCount, boolean needsRefresh) {
        // The wake-up makes a waiting task reread the count, since more data can raise its quota.
        refreshAsync();
        synchronized (mTraverseLock) {
            mTraverseLock.notifyAll();
        }
    }

    /**
     * Invalidation is ignored; a running task keeps going.
     */
    @Override
    public void onDataInvalid() {
    }

    @Override
    public void onDataBlocked() {
        // When blocked, block() has already cancelled the task, so only an unblocked cacher
        // cancels here.
        if (!isBlocked()) {
            discardAsync();
        }
    }

    @Override
    public void onDataUnavailable() {
        if (!isBlocked()) {
            discardAsync();
        }
    }

    /**
     * Caches the thumbnail preview if not already cached.
     *
     * @param index The index.
     * @return true if cached, false if not cached or error.
     */
    protected boolean addToCache(int index) {
        // Also true when the preview is already in memory, so such items count toward mNbrCached
        // without being loaded.
        boolean result = true;
        final ThumbnailInfo thumb = mProvider.getItem(index);

        if (thumb != null) {
            final int id = thumb.getPreviewId();
            if (!mMemoryCache.contains(id)) {
                final ThumbnailBitmap preview = mFileCache.load(id, false);
                if (preview != null) {
                    // The cast assumes the file cache returns a ThumbnailBitmapCompressed; any
                    // other subtype throws ClassCastException.
                    mMemoryCache.put(id, (ThumbnailBitmapCompressed) preview);
                } else {
                    // A null from the file cache counts as a failure, making the caller back off.
                    result = false;
                }
            }
        } else {
            if (ERROR_LOG) {
                Log.d(TAG, "[" + Thread.currentThread().getName() + "] Error caching thumbnail preview "
                        + index);
            }
            result = false;
        }

        return result;
    }

    /**
     * A Task for refreshing the memory cache.
     */
    protected class RefreshTask extends Worker.Task {
        @Override
        public void onExecute() {
            // With no data available the task returns at once and caches nothing until it is
            // posted again.
            if (mProvider.isDataAvailable()) {
                mSleep = CACHING_INTERVAL;

                try {
                    while (true) {
                        int count = mProvider.getCount();

                        // Quota example: count 5 and max size 20 give 5, so the task waits once
                        // five items have been counted.
                        int maxCacheSize = Math.min(count, mMemoryCache.getMaxSize());

                        synchronized (mTraverseLock) {
                            // Each wake-up rereads the count; the wait ends only when
                            // setStartIndex resets mNbrCached or the count grows. With count 0 the
                            // quota is 0 and it waits at once.
                            while (mNbrCached >= maxCacheSize) {
                                mTraverseLock.wait();
                                count = mProvider.getCount();
                                maxCacheSize = Math.min(count, mMemoryCache.getMaxSize());
                            }
                        }

                        final int low;
                        synchronized (mTraverseLock) {
                            // Clamps mLow when the data shrank: count 3 and mLow 7 give 2; count 0
                            // gives -1, which skips the low step.
                            if (mLow >= count) {
                                mLow = count - 1;
                            }
                            low = mLow;
                        }
                        // low >= 0 stops the lower side after index 0, so only the upper side
                        // keeps advancing.
                        if (mNbrCached < mMemoryCache.getMaxSize() && low >= 0) {
                            if (addToCache(low)) {
                                // Counted under the lock, so a reset by setStartIndex is not lost.
                                synchronized (mTraverseLock) {
                                    mNbrCached++;
                                }
                                resetSleep();
                            } else {
                                increaseSleep();
                            }
                            synchronized (mTraverseLock) {
                                // The start index may have been moved while caching
                                if (low == mLow) {
                                    mLow--;
                                }
                            }
                        }
                        // Thread.sleep throws when the worker thread is interrupted, which ends
                        // the loop through the catch below.
                        sleep();

                        final int high;
                        synchronized (mTraverseLock) {
                            // Only a negative start index makes mHigh negative; clamping it lets
                            // the upper side begin at 0.
                            if (mHigh < 0) {
                                mHigh = 0;
                            }
                            high = mHigh;
                        }
                        // high < count stops the upper side at the last item.
                        if (mNbrCached < mMemoryCache.getMaxSize() && high < count) {
                            if (addToCache(high)) {
                                // Counted under the lock, so a reset by setStartIndex is not lost.
                                synchronized (mTraverseLock) {
                                    mNbrCached++;
                                }
                                resetSleep();
                            } else {
                                increaseSleep();
                            }
                            synchronized (mTraverseLock) {
                                // The start index may have been moved while caching
                                if (high == mHigh) {
                                    mHigh++;
                                }
                            }
                        }
                        sleep();
                    }
                } catch (InterruptedException iex) {
                    // Stops caching when interrupted
                }
            }
        }

        protected void sleep() throws InterruptedException {
            Thread.sleep(mSleep);
        }

        protected void increaseSleep() {
            // Example: 20 doubles to 40 and is raised to 500; then 1000, 2000, 4000, and 8000 is
            // capped to 4000.
            mSleep *= 2;
            if (mSleep < MIN_FAILED_INTERVAL) {
                mSleep = MIN_FAILED_INTERVAL;
            } else if (mSleep > MAX_FAILED_INTERVAL) {
                mSleep = MAX_FAILED_INTERVAL;
            }
        }

        protected void resetSleep() {
            // Any success restores the fast pace, however many failures came before.
            mSleep = CACHING_INTERVAL;
        }
    }

}
