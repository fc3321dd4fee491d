/*
 * Runs thumbnail and icon loads as prioritized tasks on a Worker and reports each result to
 * registered listeners. loadThumbnail and loadIcon create a ThumbnailTask, record it in
 * mThumbnailTasks under its key so it can be cancelled, and post it. onExecute resolves the
 * ThumbnailInfo through the provider, tries the compressed preview caches and then the media
 * store, saves media store results to the file cache and passes the bitmap through the optional
 * composer. onFinish then either notifies listeners or, for a cancelled task, returns the composed
 * bitmap to the composer's pool. The monitor of mWorker guards the task map, and the monitor of
 * mListeners guards the listener list.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.sonyericsson.advancedwidget.photo.provider.ActionThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ImageThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfoCursorProvider;
import com.sonyericsson.advancedwidget.photo.provider.VideoThumbnailInfo;
import com.sonyericsson.uicomponents.util.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for loading thumbnails. This class utilizes a {@link ThumbnailInfoCursorProvider}
 * for obtaining a {@link ThumbnailInfo} and then loads a (compressed) preview, if available, or
 * a thumbnail bitmap.
 */
public class ThumbnailLoader {
    /** Log tag. */
    protected static final String TAG = ThumbnailLoader.class.getSimpleName();

    /** Determine developer mode. */
    protected static final boolean DEVELOPER_MODE = false;

    /**
     * No specific quality requested.
     */
    public static final int ANY = 0;

    /**
     * Preview quality (compressed, cached).
     */
    public static final int PREVIEW = 1;

    /**
     * Full thumbnail quality (bitmap).
     */
    public static final int FULL = 2;

    /**
     * No thumbnail. Usually used for indicating 'no quality'.
     */
    public static final int NONE = -1;

    /**
     * The default icon size to use for icon compositions. This is the share of the visible
     * background area (excluding padding) the icon will occupy (at max).
     */
    public static final float ICON_SIZE_PERCENTAGE = 0.45f;

    /**
     * The default play icon size to use for video thumbnails. This is the share of the
     * visible background area (excluding padding) the icon will occupy (at max).
     */
    public static final float PLAY_ICON_SIZE_PERCENTAGE = 0.45f;

    /**
     * This content size is handed to the composer for icon tiles. The composer fits it, plus
     * background padding, into its maximum size, so these values set the tile's shape rather than
     * its final pixel size.
     */
    public static final int ICON_COMPOSITION_WIDTH = 400;

    public static final int ICON_COMPOSITION_HEIGHT = 300;

    /**
     * The provider.
     */
    protected ThumbnailInfoCursorProvider mProvider;

    /**
     * Memory cache for compressed bitmaps.
     */
    protected ThumbnailPreviewMemoryCache mCompressedMemoryCache;

    /**
     * The file cache for previews.
     */
    protected ThumbnailPreviewFileCache mFileCache;

    /**
     * The worker running the thumbnail tasks.
     */
    protected final Worker mWorker;

    /**
     * Used inside the tasks for resources and the content resolver.
     */
    protected final Context mContext;

    /** The active listeners. */
    protected final List<Listener> mListeners;

    /** The active thumbnail tasks. */
    protected final SparseArray<ThumbnailTask> mThumbnailTasks;

    /** Helper for compositing thumbnail bitmaps. */
    protected ThumbnailBitmapComposer mThumbnailBitmapComposer;

    /** The icon resource used when loading has failed. */
    protected int mFailedResource;

    /** The video icon resource used for marking videos. */
    protected int mVideoIconResource;

    /** The video icon used for marking videos. */
    protected Bitmap mVideoIcon;

    /**
     * Creates a new thumbnail loader helper.
     *
     * {@link #setProvider(ThumbnailInfoCursorProvider)} <strong>must</strong> be called to provide
     * a target for the ThumbnailInfo items.
     *
     * @param context The (application) context. Needed to load resources and thumbnails.
     * @param worker Initialized Worker helper for threaded loading of the bitmaps.
     */
    public ThumbnailLoader(Context context, Worker worker) {
        mContext = context;
        mWorker = worker;
        mListeners = new ArrayList<ThumbnailLoader.Listener>();
        mThumbnailTasks = new SparseArray<ThumbnailLoader.ThumbnailTask>();
    }

    /**
     * Set the provider to use for loading.
     *
     * @param provider The provider.
     */
    public void setProvider(ThumbnailInfoCursorProvider provider) {
        mProvider = provider;
    }

    /**
     * Set the file cache to use (optional).
     *
     * @param fileCache The file cache, or null.
     */
    public void setFileCache(ThumbnailPreviewFileCache fileCache) {
        mFileCache = fileCache;
    }

    /**
     * Set the memory cache for compressed bitmaps (optional).
     *
     * @param memoryCache The memory cache, or null.
     */
    public void setMemoryCache(ThumbnailPreviewMemoryCache memoryCache) {
        mCompressedMemoryCache = memoryCache;
    }

    /**
     * Set the thumbnail bitmap composer to use (optional).
     *
     * @param thumbnailBitmapComposer The thumbnail bitmap composer, or null.
     */
    public void setThumbnailBitmapComposer(ThumbnailBitmapComposer thumbnailBitmapComposer) {
        mThumbnailBitmapComposer = thumbnailBitmapComposer;
    }

    /**
     * Set the failed resource displayed when the thumbnail load has failed. This
     * resource is loaded by the loader instance.
     *
     * @param failedResource The failed resource
     */
    public void setFailedResource(int failedResource) {
        // The failed resource is also shown when the provider returns no item or no bitmap could
        // be loaded, and it is decoded again on every failure.
        mFailedResource = failedResource;
    }

    /**
     * Set the video icon to use. This resource is loaded by the loader instance.
     *
     * @param videoIconResource The resource to load
     */
    public void setVideoIconResource(int videoIconResource) {
        // The icon is decoded lazily on the first non-image thumbnail and kept until cleanup(), so
        // changing the resource has no effect before then.
        mVideoIconResource = videoIconResource;
    }

    /**
     * Load a thumbnail for the specified item.
     *
     * Loaded thumbnails are provided to listeners.
     *
     * @param itemIndex The target view item index. Returned as identifier by {@link Listener}.
     * @param index The data index as provided by the {@link ThumbnailInfoCursorProvider}.
     * @param quality The requested quality of the thumbnail ({@link #ANY}, {@link #PREVIEW}
     * or {@link #FULL}). Higher qualities are posted with higher priority.
     * @param onBackgroundThread True to run the load on the worker thread, false to run it
     * on the main thread.
     */
    public void loadThumbnail(int itemIndex, int index, int quality, boolean onBackgroundThread) {
        // The map write and the post happen under the worker's monitor, so cancelThumbnail sees
        // both or neither. A repeated request for the same data index replaces the map entry, so
        // only the newest task stays cancellable by index.
        synchronized (mWorker) {
            ThumbnailTask task = new ThumbnailTask(itemIndex, index, quality);
            mThumbnailTasks.put(index, task);
            if (onBackgroundThread) {
                // The negated quality is the priority: FULL posts at -2, PREVIEW at -1 and ANY at
                // 0.
                mWorker.post(task, -quality);
            } else {
                mWorker.postOnMainThread(task, -quality);
            }
        }
    }

    /**
     * Load an action icon.
     *
     * @param itemIndex The target view item index. Returned as identifier by {@link Listener}.
     * @param actionId The id of the action icon.
     * @param iconResourceId The resource used to load the icon.
     * @param onBackgroundThread True to run the load on the worker thread, false to run it
     * on the main thread.
     */
    public void loadIcon(int itemIndex, int actionId, int iconResourceId,
            boolean onBackgroundThread) {
        synchronized (mWorker) {
            // The non-zero icon id is what routes the task to the icon branch of onExecute, so
            // iconResourceId must not be 0.
            ThumbnailTask task = new ThumbnailTask(itemIndex, actionId, iconResourceId, NONE);
            // Shares the task map with data indices, so an action id equal to a pending data index
            // replaces that entry.
            mThumbnailTasks.put(actionId, task);
            if (onBackgroundThread) {
                mWorker.post(task);
            } else {
                mWorker.postOnMainThread(task);
            }
        }
    }

    /**
     * Cancel a thumbnail request specified by the provider index of the {@link ThumbnailInfo}.
     *
     * A canceled request will never notify its {@link Listener}s.
     *
     * @param index The data index of the thumbnail that is defined by the
     * {@link ThumbnailInfoCursorProvider}
     */
    public void cancelThumbnail(int index) {
        synchronized (mWorker) {
            ThumbnailTask task = mThumbnailTasks.get(index);
            if (task != null) {
                // onFinish removes the key only while it still maps to its own task.
                mThumbnailTasks.remove(index);
                mWorker.cancel(task);
            }
        }
    }

    /**
     * Cancels all currently queued requests.
     */
    public void cancelAllThumbnails() {
        synchronized (mWorker) {
            // Only the worker queue is cancelled; the entries in mThumbnailTasks are left as they
            // are.
            mWorker.cancelAll();
        }
    }

    /**
     * Get the number of items in the request queue.
     *
     * @return The number of pending task requests in the queue
     */
    public int getQueueSize() {
        synchronized (mWorker) {
            return mWorker.getQueueSize();
        }
    }

    /**
     * Check if the request queue is empty.
     *
     * @return True if there are no (more) tasks in the queue.
     */
    public boolean isQueueEmpty() {
        synchronized (mWorker) {
            return mWorker.isQueueEmpty();
        }
    }

    /**
     * Cleanup the resources. This releases the video icon while keeping the loader
     * functional (it can be reused).
     */
    public void cleanup() {
        // The next non-image composition decodes the icon again from mVideoIconResource.
        mVideoIcon = null;
    }

    /**
     * Add a listener.
     *
     * @param listener The listener to add.
     */
    public void addListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Remove a listener.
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
     * Load the thumbnail bitmap to work on. {@link #PREVIEW} quality is loaded from the
     * memory cache or the file cache, any other quality from the media store.
     *
     * @param context The context to use.
     * @param thumbnailInfo The info item to load.
     * @param quality The quality to load.
     *
     * @return The bitmap, or null if it could not be loaded.
     */
    protected ThumbnailBitmap loadThumbnailBitmap(Context context, ThumbnailInfo thumbnailInfo,
            int quality) {
        return loadThumbnailBitmap(context, thumbnailInfo, quality, null);
    }

    /**
     * Load the thumbnail bitmap to work on. {@link #PREVIEW} quality is loaded from the
     * memory cache or the file cache, any other quality from the media store.
     *
     * @param context The context to use.
     * @param thumbnailInfo The info item to load.
     * @param quality The quality to load.
     * @param options The options (may be null)
     *
     * @return The bitmap, or null if it could not be loaded.
     */
    protected ThumbnailBitmap loadThumbnailBitmap(Context context, ThumbnailInfo thumbnailInfo,
            int quality, BitmapFactory.Options options) {
        ThumbnailBitmap thumbnailBitmap = null;
        // PREVIEW never touches the media store. It tries the compressed memory cache and then the
        // file cache, and either of these may be unset.
        if (quality == PREVIEW) {
            ThumbnailBitmapCompressed compressedBitmap = null;
            if (mCompressedMemoryCache != null) {
                compressedBitmap = (ThumbnailBitmapCompressed) mCompressedMemoryCache.get(
                        thumbnailInfo.getPreviewId());
            }
            if (compressedBitmap != null) {
                // Decompress to active bitmap
                Bitmap bitmap = BitmapFactory.decodeByteArray(compressedBitmap.getData(), 0,
                        compressedBitmap.getData().length);
                if (bitmap != null) {
                    // Keeps the full size stored with the compressed entry rather than the decoded
                    // size, so compositions use the recorded dimensions.
                    thumbnailBitmap = new ThumbnailBitmap(bitmap, compressedBitmap.getFullWidth(),
                        compressedBitmap.getFullHeight(), PREVIEW);
                }
            }
            // Not in the memory cache, fall back to the file cache
            if (thumbnailBitmap == null) {
                if (mFileCache != null) {
                    thumbnailBitmap = mFileCache.load(thumbnailInfo.getPreviewId(), true);
                }
            }
        } else {
            // Any quality other than PREVIEW, including ANY, reads the media store thumbnail and
            // labels it FULL.
            Bitmap bitmap = loadBitmap(context, thumbnailInfo, options);
            if (bitmap != null) {
                thumbnailBitmap = new ThumbnailBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(),
                        FULL);
            }
        }
        return thumbnailBitmap;
    }

    public static Bitmap loadBitmap(Context context,
            ThumbnailInfo info,
            BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // Catching Throwable also covers an OutOfMemoryError raised while decoding.
        try {
            // Video items use the video thumbnail table, and every other info type uses the image
            // table; both request the mini size kind.
            if (info instanceof VideoThumbnailInfo) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                        info.getDataId(), MediaStore.Images.Thumbnails.MINI_KIND, options);
            } else {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                        info.getDataId(), MediaStore.Images.Thumbnails.MINI_KIND, options);
            }
        } catch (Throwable t) {
            // Any failure of the media store results in no bitmap
        }
        return bitmap;
    }

    /**
     * Task for loading a thumbnail.
     */
    protected class ThumbnailTask extends Worker.Task {
        /**
         * Passed back to listeners unchanged.
         */
        protected final int mTargetItemIndex;

        /**
         * Key for the provider lookup, the task map and the worker id; for icon tasks it holds the
         * action id.
         */
        protected final int mRequestedDataIndex;

        protected int mRequestedQuality;

        /**
         * Stays true for a cancelled task and turns false only when the failed icon replaces a
         * missing result.
         */
        protected boolean mSuccessful;

        /**
         * A non-zero value marks an icon task.
         */
        protected int mRequestedIcon;

        protected ThumbnailInfo mThumbnailInfo;

        /**
         * The result handed to listeners, or released to the composer pool when the task is
         * cancelled.
         */
        protected ThumbnailBitmap mThumbnailBitmap;

        public ThumbnailTask(int targetItemIndex, int requestedDataIndex, int requestedQuality) {
            mTargetItemIndex = targetItemIndex;
            mRequestedDataIndex = requestedDataIndex;
            mRequestedQuality = requestedQuality;
            // The worker id equals the data index, the same key used in mThumbnailTasks.
            setId(requestedDataIndex);
        }

        public ThumbnailTask(int targetItemIndex, int actionId, int iconId, int requestedQuality) {
            this(targetItemIndex, actionId, requestedQuality);
            mRequestedIcon = iconId;
        }

        @Override
        public void onExecute() {
            // Set before the cancel check; only the fallback at the end of this method turns it
            // false.
            mSuccessful = true;
            if (isCanceled()) {
                // Canceled just before started, nothing went wrong
                return;
            }
            if (mRequestedIcon != 0) {
                mThumbnailBitmap = loadIcon(mRequestedIcon);
                // Icon tasks skip the provider and wrap the action id in an ActionThumbnailInfo
                // for listeners.
                mThumbnailInfo = new ActionThumbnailInfo(mRequestedDataIndex);
                return;
            }
            ThumbnailInfo thumbnailInfo = mProvider.getItem(mRequestedDataIndex);
            if (thumbnailInfo != null) {
                mThumbnailInfo = thumbnailInfo;
                ThumbnailBitmap bitmap = null;

                // ANY tries the preview first, PREVIEW loads only the preview, and FULL goes
                // straight to the media store.
                if (mRequestedQuality != FULL) {
                    // Load preview
                    bitmap = loadThumbnailBitmap(mContext, thumbnailInfo, PREVIEW);
                }
                // A PREVIEW request never falls back to the media store, so a preview miss ends in
                // the failed icon.
                if (bitmap == null && mRequestedQuality != PREVIEW) {
                    // Load default thumbnail (instead)
                    bitmap = loadThumbnailBitmap(mContext, thumbnailInfo, FULL);
                    if (bitmap != null) {
                        // A FULL bitmap is loaded; store it in the file cache
                        final int id = thumbnailInfo.getPreviewId();
                        // Saves once per preview id, so later PREVIEW requests can be served from
                        // the file cache without the media store.
                        if (mFileCache != null && !mFileCache.existsFile(id)) {
                            mFileCache.save(id, bitmap.getBitmap());
                        }
                    }
                }

                // Returning here leaves mThumbnailBitmap null, so onFinish has nothing to give
                // back to the pool.
                if (isCanceled()) {
                    // Canceled during loading operations
                    return;
                }

                // Compose the loaded thumbnail (rotation, background and video icon)
                if (bitmap != null) {
                    if (mThumbnailBitmapComposer != null) {
                        // The composition may use only part of this pooled destination, and
                        // onFinish releases it again if the task is cancelled after this point.
                        Bitmap cachedBitmap = mThumbnailBitmapComposer.obtainBitmap();

                        if (thumbnailInfo instanceof ImageThumbnailInfo) {
                            // The image orientation drives the rotation; the composer swaps axes
                            // only for 90 and 270.
                            final int orientation = ((ImageThumbnailInfo)thumbnailInfo)
                                    .getOrientation();
                            mThumbnailBitmap = mThumbnailBitmapComposer.createThumbnailComposition(
                                    bitmap.getBitmap(), bitmap.getFullWidth(),
                                    bitmap.getFullHeight(), orientation, cachedBitmap, null);
                        } else {
                            // Every non-image info, not only VideoThumbnailInfo, is drawn
                            // unrotated with the play icon on top.
                            mThumbnailBitmap = mThumbnailBitmapComposer.createThumbnailComposition(
                                    bitmap.getBitmap(), bitmap.getFullWidth(),
                                    bitmap.getFullHeight(), 0, cachedBitmap, null);

                            // Read once, since cleanup may clear the field meanwhile.
                            Bitmap videoIcon = mVideoIcon;
                            if (videoIcon == null) {
                                videoIcon = BitmapFactory.decodeResource(mContext.getResources(),
                                        mVideoIconResource);
                                mVideoIcon = videoIcon;
                            }

                            mThumbnailBitmapComposer.composeIcon(videoIcon,
                                    PLAY_ICON_SIZE_PERCENTAGE, mThumbnailBitmap, null);
                        }
                        // The composer returns quality NONE, so the quality of the loaded source,
                        // PREVIEW or FULL, is copied over for listeners.
                        mThumbnailBitmap.setQuality(bitmap.getQuality());
                    } else {
                        // Without a composer, listeners get the raw loaded bitmap, unrotated and
                        // without a background.
                        mThumbnailBitmap = bitmap;
                    }
                }
            }

            // Reached when the provider returned null or no bitmap could be loaded; listeners then
            // get the failed icon with successful set to false.
            if (mThumbnailBitmap == null) {
                mThumbnailBitmap = loadIcon(mFailedResource);
                mSuccessful = false;
            }
        }

        /**
         * Decodes the resource on every call and does not keep it. With a composer, it centres the
         * icon at 45 percent of the padded area on a pooled bitmap sized from the 400x300 content.
         */
        protected ThumbnailBitmap loadIcon(int resourceId) {
            Bitmap iconBitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);

            final ThumbnailBitmap bitmap;
            if (mThumbnailBitmapComposer != null) {
                final Bitmap cachedBitmap = mThumbnailBitmapComposer.obtainBitmap();
                bitmap = mThumbnailBitmapComposer.createIconComposition(iconBitmap,
                        ICON_SIZE_PERCENTAGE, ICON_COMPOSITION_WIDTH, ICON_COMPOSITION_HEIGHT,
                        cachedBitmap, null);
            } else {
                bitmap = new ThumbnailBitmap(iconBitmap);
            }
            return bitmap;
        }

        @Override
        public void onFinish() {
            if (isCanceled()) {
                // Task was canceled and listeners are not notified,
                // return the bitmap to the pool if possible
                if (mThumbnailBitmapComposer != null && mThumbnailBitmap != null) {
                    mThumbnailBitmapComposer.releaseBitmap(mThumbnailBitmap.getBitmap());
                }
            } else {
                // Listeners are called while holding the list's monitor, so addListener and
                // removeListener on other threads wait until all listeners are notified.
                synchronized (mListeners) {
                    final int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        mListeners.get(i).onThumbnailLoaded(mTargetItemIndex, mRequestedDataIndex, mThumbnailInfo,
                                mThumbnailBitmap, mSuccessful);
                    }
                }
            }
            synchronized (mWorker) {
                // Removes the entry under this data index only while it is this task, so a newer
                // request for the same index stays cancellable.
                if (mThumbnailTasks.get(mRequestedDataIndex) == this) {
                    mThumbnailTasks.remove(mRequestedDataIndex);
                }
            }
        }
    }

    /** Listener for loaded thumbnails. */
    public interface Listener {
        /**
         * Called when a thumbnail or icon has been loaded.
         *
         * To distinguish a PREVIEW quality bitmap from a FULL quality bitmap,
         * call the {@link ThumbnailBitmap#getQuality()} on the bitmap provided.
         *
         * @param index The item index passed to
         * {@link ThumbnailLoader#loadThumbnail(int, int, int, boolean)}.
         * @param dataId The data index as provided by the {@link ThumbnailInfoCursorProvider}.
         * @param thumbnailInfo The info item loaded, or null if none was found.
         * @param bitmap The bitmap loaded.
         * @param successful True if the thumbnail loading was loaded successful.
         * False indicates that no thumbnail could be loaded and an icon instead was used.
         */
        void onThumbnailLoaded(int index, int dataId, ThumbnailInfo thumbnailInfo,
                ThumbnailBitmap bitmap, boolean successful);
    }
}
