/*
 * Keeps a disk cache of small thumbnails for the media cursor. Each cache file is named by the
 * hash of the entry's thumbnail path, and a background thread fills the cache. The thread walks
 * outward from the index given to setStartIndex: one entry below, then one above, with a pause
 * after each. It requeries the cursor when the content observer flags a change. Once both ends are
 * outside the list, it waits for the viewer to report user inactivity and deletes cache files
 * whose names are not among the hashes recorded in this run. stop interrupts the thread, which
 * then leaves at its next sleep or wait.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.HashSet;

/**
 * Creates or refreshes micro thumbnails in a sequence.<br />
 * Only thumbnails that are missing will be created.
 */
public class MicroThumbCreator implements PhotoViewer.InactivityListener {

    private static final String TAG = MicroThumbCreator.class.getSimpleName();
    private static final boolean LOG = false;

    /**
     * Monitor that keeps setStartIndex and the worker thread from interleaving their updates to
     * mLow and mHigh. It is separate from the instance monitor used for the inactivity flag.
     */
    private Object mLock;
    private Context mContext;
    /**
     * A Handler built with no arguments binds to the calling thread's Looper, so the constructor
     * must run on a thread that has one; the content observer delivers onChange through this
     * handler.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by the observer and cleared by the worker thread just before it requeries.
     */
    private boolean mContentChanged;
    /**
     * Hashes of paths handled in this run, read and written only from saveMicroThumb and the
     * cleanup loop on the worker thread; cleanup deletes numeric-named files not in this set.
     */
    private HashSet<Integer> mExisting;
    /**
     * Starts true, so cleanup does not block if no inactivity callback has arrived yet.
     */
    private boolean mUserInactive = true;
    private Thread thread;
    /**
     * mLow and mHigh are the two ends of the covered window: the worker handles mLow and counts it
     * down, handles mHigh and counts it up, and stops once mLow < 0 and mHigh >= the entry count.
     * Both start at 0, so index 0 is visited twice and the second visit is skipped via mExisting.
     */
    private int mLow;
    private int mHigh;
    /**
     * Last index passed to setStartIndex, kept only to ignore repeated calls.
     */
    private int mCurrent;

    private ContentObserver mContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Only raises the flag; the worker acts on it at the top of its next pass through the
            // creation loop.
            mContentChanged = true;
        }
    };

    /**
     * Creates a new instance.
     * @param context The context to use.
     */
    public MicroThumbCreator(Context context) {
        mContext = context;
        mExisting = new HashSet<Integer>();
        mLock = new Object();
        // Without a cache directory, start never creates the thread, so the instance stays idle;
        // the problem is logged rather than thrown.
        if (ThumbnailUtils.getCacheDir() == null) {
            IllegalStateException e =
                    new IllegalStateException("Thumbnail cache dir must not be null");
            Log.e(TAG, "Micro thumbnail creator will be disabled.", e);
        }
    }

    /**
     * Specify where in the list the thumbnail saver should start.<br />
     * Thread will next look at index and index+1 and later move on to other parts of the list.<br />
     * @param index The current position.
     */
    public void setStartIndex(int index) {
        // An index already inside [mLow, mHigh] leaves the window alone; one outside restarts the
        // walk at index and index + 1. Example: window 3..8 and index 10 give mLow 10, mHigh 11,
        // so the next entries handled are 10, 11, 9, 12 and so on.
        if (index != mCurrent) {
            mCurrent = index;
            synchronized (mLock) {
                if (index < mLow || index > mHigh) {
                    mLow = index;
                    mHigh = index + 1;
                }
            }
        }
    }

    /**
     * Starts the thumbnail saver.
     */
    public void start() {
        // Each call creates a new thread; 3 is below Thread.NORM_PRIORITY (5).
        if (ThumbnailUtils.getCacheDir() != null) {
            thread = new Thread(new Runner());
            thread.setPriority(Parameters.WORK_QUEUE_PRIORITY);
            thread.start();
        }
    }

    /**
     * Stops the thumbnail saver.
     */
    public void stop() {
        // The interrupt surfaces as InterruptedException at the worker's next sleep or wait, after
        // which run unregisters the observer and ends.
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * If reading the path fails, the error is logged and the entry is not recorded. An existing
     * cache file is kept as is; only a missing one is built from the mini thumbnail. The hash is
     * recorded even when loading returns null, so the entry is not tried again in this run.
     */
    private void saveMicroThumb(Cursor cursor, int pos) {
        String path;
        try {
            path = ThumbnailUtils.getThumbnailPath(cursor, pos);
        } catch (Exception e) {
            Log.e(TAG, "Error reading database. SD card removed?", e);
            return;
        }
        // The decimal form of the possibly negative hash is the file name, e.g. hash -42 gives
        // file "-42", which Integer.valueOf parses back to -42 during cleanup.
        int hash = path.hashCode();
        if (!mExisting.contains(hash)) {
            File f = new File(ThumbnailUtils.getCacheDir(), String.valueOf(hash));
            if (!f.exists()) {
                Bitmap bitmap = ThumbnailUtils.loadMiniThumbnail(cursor,
                        pos, mContext);
                if (bitmap != null) {
                    ThumbnailUtils.saveMicroThumbnail(bitmap, f);
                }
            }
            mExisting.add(hash);
        }
    }

    @Override
    public synchronized void onInactivityEnd() {
        mUserInactive = false;
    }

    @Override
    public synchronized void onInactivityStart() {
        mUserInactive = true;
        // Both callbacks lock this instance, the same monitor that waitForInactivity waits on, and
        // notify wakes the waiting worker.
        notify();
    }

    /**
     * Returns at once while the user is inactive. The loop re-checks the flag after every wake-up,
     * so an early wake-up or a new end of inactivity sends it back to waiting. An interrupt from
     * stop throws out of here.
     */
    private synchronized void waitForInactivity() throws InterruptedException {
        while (!mUserInactive) {
            wait();
        }
    }

    /**
     * Body of the worker thread: creation phase first, then cleanup, on one cursor that it creates
     * and releases itself.
     */
    private class Runner implements Runnable {

        @Override
        public void run() {
            // A null cursor makes the thread exit without doing anything.
            Cursor cursor = ThumbnailUtils.createCursor(mContext);
            if (cursor != null) {
                cursor.registerContentObserver(mContentObserver);
                // Cached count; it is refreshed only after a requery.
                int numEntries = cursor.getCount();
                try {
                    // Create saved thumbnails.
                    while ((mLow >= 0) || (mHigh < numEntries)) {
                        if (mContentChanged) {
                            mContentChanged = false;
                            // The requery runs while holding the ThumbnailUtils class monitor and
                            // refreshes numEntries, so the bounds checks below use the new count.
                            synchronized (ThumbnailUtils.class) {
                                cursor.requery();
                                numEntries = cursor.getCount();
                            }
                        }
                        // Snapshot of mLow. The decrement is skipped if setStartIndex moved the
                        // window in the meantime, so the new start is not stepped past. Example:
                        // the worker reads 4, setStartIndex(20) sets mLow to 20, the check fails,
                        // and 20 is handled next. An index at or past the count is counted down
                        // without saving, so an empty or shrunken list still ends the loop.
                        int low = mLow;
                        if (low >= 0) {
                            if (low < numEntries) {
                                saveMicroThumb(cursor, low);
                            }
                            synchronized (mLock) {
                                if (low == mLow) {
                                    mLow--;
                                }
                            }
                        }
                        // Pause after each entry (20 ms per Parameters) spreads the work out.
                        Thread.sleep(Parameters.MICRO_THUMB_CREATOR_INTERVAL);
                        // Mirror of the low end: the increment only happens if mHigh is unchanged
                        // since the snapshot.
                        int high = mHigh;
                        if (high < numEntries && high >= 0) {
                            saveMicroThumb(cursor, high);
                            synchronized (mLock) {
                                if (high == mHigh) {
                                    mHigh++;
                                }
                            }
                        }
                        Thread.sleep(Parameters.MICRO_THUMB_CREATOR_INTERVAL);
                    }

                    // Cleanup starts only while the user is inactive and checks again before each
                    // file.
                    waitForInactivity();

                    // Delete old files.
                    File dir = ThumbnailUtils.getCacheDir();
                    // listFiles returns null when the directory cannot be listed, which is treated
                    // as an empty list.
                    File[] files = dir.listFiles();
                    int l = files == null ? 0 : files.length;
                    for (int i = l - 1; i >= 0; i--) {
                        waitForInactivity();
                        File f = files[i];
                        String filename = f.getName();
                        // Names starting with "temp" are left untouched.
                        if (!filename.startsWith("temp")) {
                            Integer n = 0;
                            try {
                                // A non-numeric name is deleted in the catch; any numeric name
                                // whose hash was not recorded in this run is deleted below.
                                n = Integer.valueOf(filename);
                            } catch (RuntimeException e) {
                                // Not a thumbnail file name, remove it.
                                f.delete();
                            }
                            if (!mExisting.contains(n)) {
                                // Since we only care about deleting it doesn't matter if
                                // the file doesn't exist here.
                                f.delete();
                            }
                        }
                        Thread.sleep(Parameters.MICRO_THUMB_CREATOR_INTERVAL);
                    }
                } catch (InterruptedException e) {
                    // Terminating thread!
                } finally {
                    // Reached after a normal finish, an interrupt or any other error.
                    cursor.unregisterContentObserver(mContentObserver);
                    cursor.close();
                }
            }
        }
    }
}
