/*
 * Fills a micro-thumbnail cache on a low-priority background thread, loading positions outward
 * from a start index, alternating one step below and one step above, with a 20 ms pause after each
 * step. setStartIndex resets the two frontiers and the handled count under a lock and wakes the
 * worker, which otherwise waits once it has handled as many positions as the data set held at
 * start, capped at 200. The worker owns its cursor, requeries it after the content observer flags
 * a change, and unregisters the observer when stop interrupts it.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

/**
 * Loads the MicroThumbnails of the items around a start index into the
 * micro cache, working outwards from that index in both directions.
 */
public class MicroThumbCacher {

    private static final boolean LOG = false;
    private static final String TAG = MicroThumbCacher.class.getSimpleName();
    private Context mContext;
    private int mCurrent;
    /**
     * mLow is the next position to load below the start and mHigh the next above; both start at 0,
     * and mLow goes to -1 once the low side passes position 0.
     */
    private int mLow;
    private int mHigh;
    /**
     * Counts positions handled since the last reset, including ones already cached or failing to
     * load; it gates the worker against maxItems.
     */
    private int mNbrCached;
    private Handler mHandler = new Handler();
    private Object mLock = new Object();
    /**
     * Set on the handler's thread and read by the worker, which clears it before requerying.
     */
    private boolean mContentChanged;
    private ContentObserver mContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(final boolean selfChange) {
            mContentChanged = true;
        }
    };

    private Thread thread;
    private Cache<MicroThumb> mMicroCache;

    public MicroThumbCacher(final Context context, final Cache<MicroThumb> microCache) {
        super();
        mContext = context;
        mMicroCache = microCache;
        if (microCache == null) {
            IllegalArgumentException e = new IllegalArgumentException("microCache must not be null");
            Log.e(TAG, "Automatic cacher will be disabled.", e);
        }

        if (ThumbnailUtils.getCacheDir() == null) {
            IllegalStateException e = new IllegalStateException("Thumbnail cache dir must not be null");
            Log.e(TAG, "Automatic cacher will be disabled.", e);
        }
    }

    /**
     * Called to alter the start index. Setting the same start index, does not
     * reset the algorithm. However, settings a different start index does reset
     * the caching algorithm.
     * @param index the new start index.
     */
    public void setStartIndex(final int index) {
        // mCurrent starts at 0, so a first call with 0 leaves the initial frontiers and count
        // unchanged.
        if (index != mCurrent) {
            mCurrent = index;
            synchronized (mLock) {
                mLow = index;
                mHigh = index + 1;
                mNbrCached = 0;
                // Wakes the worker if it is waiting in its count check.
                mLock.notifyAll();
            }
        }
    }

    /**
     * Called to start the caching.
     */
    public void start() {
        if (mMicroCache != null && ThumbnailUtils.getCacheDir() != null) {
            thread = new Thread(new Runner());
            thread.setPriority(Thread.NORM_PRIORITY - 2);
            thread.start();
        }
    }

    /**
     * Called to stop the caching. After calling, start() must be called again
     * to resume caching.
     */
    public void stop() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Each load costs a lookup of the thumbnail path and then a load keyed by the path's hash
     * code; a position already cached, or whose load returns null, leaves the cache unchanged.
     */
    private void addToCache(final Cursor cursor, final int pos) {
        // Is this one already in the cache?
        if (!mMicroCache.contains(pos)) {
            // Get the path to the MicroThumbnail, if it already exists
            String path;
            try {
                path = ThumbnailUtils.getThumbnailPath(cursor, pos);
            } catch (Exception ex) {
                // The position is dropped here, but the caller still counts it as handled.
                Log.e(TAG, "Error reading database. SD card removed?", ex);
                return;
            }

            MicroThumb newItem = ThumbnailUtils.loadMicroThumbnail(path.hashCode());
            if (newItem != null) {
                mMicroCache.put(pos, newItem);
            }
        }
    }

    private class Runner implements Runnable {
        @Override
        public void run() {
            Cursor cursor = ThumbnailUtils.createCursor(mContext);
            if (cursor != null) {
                cursor.registerContentObserver(mContentObserver);

                int count = cursor.getCount();
                // maxItems is fixed from the first count; later requeries update count, which
                // bounds the positions, but not this cap.
                int maxItems = Math.min(count, Parameters.CACHE_SIZE_MICRO);

                try {
                    while (true) {

                        if (mContentChanged) {
                            // Requery the data set.
                            mContentChanged = false;
                            // The requery and the refreshed count happen together under the
                            // ThumbnailUtils class lock.
                            synchronized (ThumbnailUtils.class) {
                                cursor.requery();
                                count = cursor.getCount();
                            }
                        }

                        // Only run if we should
                        synchronized (mLock) {
                            // Blocks until setStartIndex resets the count; with an empty data set
                            // maxItems is 0, so the worker waits from the start.
                            while (mNbrCached >= maxItems) {
                                mLock.wait();
                            }
                        }

                        // Cache the previous
                        int currentLow = mLow;
                        // The frontier is copied before the load and moved only if setStartIndex
                        // has not replaced it meanwhile, so a reset is not undone. With start
                        // index 10 the order is 10, 11, 9, 12, 8 and so on; once one frontier
                        // leaves 0 to count - 1, only the other advances.
                        if (mNbrCached < Parameters.CACHE_SIZE_MICRO
                                && currentLow >= 0 && currentLow < count) {
                            addToCache(cursor, currentLow);
                            mNbrCached++;
                            synchronized (mLock) {
                                if (currentLow == mLow) {
                                    mLow--;
                                }
                            }
                        }

                        // Besides pacing the loads, an interrupt from stop during this sleep or in
                        // wait ends the loop.
                        Thread.sleep(Parameters.MICRO_THUMB_CACHER_INTERVAL);

                        // Cache the next
                        int currentHigh = mHigh;
                        if (mNbrCached < Parameters.CACHE_SIZE_MICRO
                                && currentHigh < count
                                && currentHigh >= 0) {
                            addToCache(cursor, currentHigh);
                            mNbrCached++;
                            synchronized (mLock) {
                                if (currentHigh == mHigh) {
                                    mHigh++;
                                }
                            }
                        }

                        Thread.sleep(Parameters.MICRO_THUMB_CACHER_INTERVAL);
                    }

                } catch (InterruptedException e) {
                    // An interrupt from stop ends the loop here.
                } finally {
                    // The observer is unregistered so the finished worker gets no further change
                    // notices, and the cursor is closed, whatever ended the loop.
                    cursor.unregisterContentObserver(mContentObserver);
                    cursor.close();
                }
            }
        }
    }
}
