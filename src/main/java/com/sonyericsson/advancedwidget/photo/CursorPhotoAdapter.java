/*
 * Serves pictures by index from a cursor-backed data set, looking first in a per-instance texture
 * cache of 12 pictures, then in a micro-thumbnail cache of 200 entries shared by every instance,
 * and finally asking the subclass to fetch the photo. Pictures evicted from or cleared out of the
 * texture cache go back to the subclass through releasePhoto. A change reported by the cursor
 * starts a requery on a background AsyncTask, the tasks are chained so only one runs at a time,
 * and listeners are told after each requery.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import com.sonyericsson.icanvas.ICanvas;
import com.sonyericsson.icanvas.Picture;

import java.util.Vector;

/**
 * A generic class for implementing PhotoAdapters that use a cursor. The resulting
 * data items, regardless if they are from a cursor or from anywhere else, are
 * stored in a LRU cache.
 */
public abstract class CursorPhotoAdapter extends PhotoAdapter {

    private Vector<DataChangeListener> mListeners;
    private Handler mHandler;
    private ContentObserver mContentObserver;
    private Cursor mCursor;
    private Cache<Picture> mTextureCache;
    /**
     * Static, so clearing it from one adapter, including through setCursor or onDestroy, empties
     * it for every other adapter too.
     */
    private static Cache<MicroThumb> mMicroCache = new Cache<MicroThumb>(Parameters.CACHE_SIZE_MICRO);

    /**
     * mRequeryTask is the task now running, or null when idle; mNextRequeryTask holds at most one
     * queued follow-up.
     */
    private RequeryTask mRequeryTask;
    private RequeryTask mNextRequeryTask;

    /**
     * Default constructor.
     * If using this constructor, the setCursor method must be called later on.
     * @see #setCursor(Cursor)
     */
    public CursorPhotoAdapter() {
        // Cache of loaded textures
        mTextureCache = new Cache<Picture>(Parameters.CACHE_SIZE_TEXTURE);
        mListeners = new Vector<DataChangeListener>();
        mHandler = new Handler();
        // onChange is delivered through a Handler bound to the looper of the thread that builds
        // the adapter.
        mContentObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(final boolean selfChange) {
                super.onChange(selfChange);

                // If we are already processing the requery then queue a new
                // background task to run directly after the pending one.
                if (mRequeryTask != null) {
                    mNextRequeryTask = new RequeryTask();
                } else {
                    mRequeryTask = new RequeryTask();
                    mRequeryTask.execute();
                }
            }
        };
    }

    public CursorPhotoAdapter(final Context context, final Cursor cursor) {
        this();
        setCursor(cursor);
    }

    /**
     * This method set the cursor of the adapter. Subclasses can check the contents of the
     * cursor and cancel its usage, the default behavior is just to set the cursor.
     * @param cursor the cursor to be used. Implementations may take ownership of the cursor.
     */
    protected void setCursor(final Cursor cursor) {
        // Close any old cursor
        if (mCursor != null) {
            // The observer is unregistered first so the old cursor stops starting requeries.
            mCursor.unregisterContentObserver(mContentObserver);
            mCursor.close();
            mCursor.deactivate();
            mCursor = null;
        }

        mCursor = cursor;
        if (mCursor != null) {
            mCursor.registerContentObserver(mContentObserver);
        }

        // Both caches are keyed by cursor position, so old entries would not match the new
        // cursor's rows; clearing the texture cache also releases its pictures.
        clearTextureCache();
        clearMicroCache();
    }

    @Override
    public final Picture getItem(final ICanvas context, final int idx) {
        // With no cursor there is nothing to fetch, consistent with getItemCount returning 0.
        if (mCursor == null) {
            return null;
        }

        Picture info;
        info = mTextureCache.get(idx);

        // On a texture miss, a cached micro thumbnail for the index is passed to the subclass to
        // build from; otherwise the boolean variant is called with false.
        if (info == null) {
            // Create Image
            MicroThumb microThumb = mMicroCache.get(idx);
            if (microThumb != null) {
                info = fetchPhoto(context, mCursor, idx, microThumb);
            } else {
                // Create Image
                info = fetchPhoto(context, mCursor, idx, false);
            }

            // A null result is not cached, so the next call for the index tries again. A picture
            // evicted by the put is released at once, as the cache no longer reaches it.
            if (info != null) {
                Picture killed = mTextureCache.put(idx, info);
                if (killed != null) {
                    releasePhoto(killed);
                }
            }
        }

        return info;
    }

    /**
     * Called when the implementation is finished with a Picture instance. Subclasses
     * can choose to release any associated resources at this point.
     * @param photo the photo instance to release
     */
    protected abstract void releasePhoto(Picture photo);

    /**
     * Called when the implementation should fetch the Image at the specified index.
     * @param context the canvas to load the picture with.
     * @param idx the index of the item to load.
     * @return a Picture instance, or null.
     */
    protected abstract Picture fetchPhoto(ICanvas context, Cursor cursor, int idx, boolean micro);

    /**
     * Called when the implementation should fetch the Image at the specified index.
     *
     * This version is used when creating the texture from a cached MicroThumbnail instead
     * of the actual image
     * @param context the canvas to load the picture with.
     * @param idx the index of the item to load.
     * @param microThumb the cached MicroThumbnail instance.
     * @return a Picture instance, or null.
     */
    protected abstract Picture fetchPhoto(ICanvas context, Cursor cursor,
            int idx, MicroThumb microThumb);

    @Override
    public final int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public final void addDataChangeListener(final DataChangeListener l) {
        mListeners.add(l);
    }

    @Override
    public final void removeDataChangeListener(final DataChangeListener l) {
        mListeners.remove(l);
    }

    /**
     * Notifies all listeners that the data has changed.
     */
    protected void notifyListeners() {
        // Called from onPostExecute after each requery, so listeners run on the thread AsyncTask
        // posts results to.
        for (DataChangeListener l : mListeners) {
            l.onDataChanged();
        }
    }

    /**
     * Both caches are cleared before the cursor is dropped, so every cached picture is released;
     * setCursor(null) then unregisters the observer and closes the cursor.
     */
    public void onDestroy() {
        clearTextureCache();
        clearMicroCache();

        setCursor(null);
        mContentObserver = null;
    }

    /**
     * Clears the texture cache, releasing every cached photo.
     */
    public void clearTextureCache() {
        // The cache's iterator visits only filled slots, so each cached picture is released
        // exactly once before the slots are emptied.
        for (Picture info : mTextureCache) {
            releasePhoto(info);
        }

        mTextureCache.clear();
    }

    /**
     * Clears the micro cache.
     */
    public void clearMicroCache() {
        mMicroCache.clear();
    }

    /**
     * @return the texture LRU cache.
     */
    public Cache<Picture> getTextureCache() {
        return mTextureCache;
    }

    /**
     * @return the micro cache. Micro cache is static, therefore the same
     * micro cache variable is used by all instances.
     */
    public Cache<MicroThumb> getMicroCache() {
        return mMicroCache;
    }

    /**
     * A simple task for performing requery in a background thread.
     */
    protected class RequeryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            // The field is read on the background thread; if setCursor(null) ran meanwhile, the
            // requery is skipped but listeners are still notified.
            if (mCursor != null) {
                mCursor.requery();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // A queued task, if any, becomes the running one and starts; otherwise the adapter
            // returns to idle so the next change starts a task directly.
            notifyListeners();
            if (mNextRequeryTask != null) {
                mRequeryTask = mNextRequeryTask;
                mNextRequeryTask = null;
                mRequeryTask.execute();
            } else {
                mRequeryTask = null;
            }
        }
    }
}
