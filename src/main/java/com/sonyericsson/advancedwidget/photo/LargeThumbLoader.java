/*
 * Upgrades cached thumbnails to their large versions on a low-priority background thread while the
 * photo viewer is still, and cancels those upgrades once it moves. Every 250 ms the thread reads
 * the viewer's velocity; below the threshold it asks the adapter to fetch the large version of
 * each texture-cache picture still flagged as micro and records the picture in a ring buffer. When
 * the viewer moves again, each recorded picture is cancelled, and those whose cancel succeeds are
 * flagged as micro again so a later still period retries them.
 */
package com.sonyericsson.advancedwidget.photo;

import android.util.Log;

import com.sonyericsson.icanvas.ICanvas;
import com.sonyericsson.icanvas.Picture;

/**
 * A class for pre-loading large thumbnails in the PhotoViewer DeviceWidget.
 * While the viewer is not scrolling, cached pictures flagged as micro are
 * loaded in their large version; loads still pending are cancelled when
 * scrolling starts again.
 */
public class LargeThumbLoader {
    private static final boolean LOG = false;
    private static final String TAG = LargeThumbLoader.class.getSimpleName();

    private PhotoViewer mPhotoViewer;
    private ThumbnailPhotoAdapter mPhotoAdapter;
    private Thread thread;
    private CircularBuffer<Picture> mLoadingPhotos;

    /**
     * Create a new PhotoViewer Large Thumb loader.
     * @param photoViewer a reference to the DeviceWidget instance.
     * @param photoAdapter a reference to the Adapter which this LargeThumbLoader
     * currently caches.
     */
    public LargeThumbLoader(final PhotoViewer photoViewer,
            final ThumbnailPhotoAdapter photoAdapter) {
        mPhotoViewer = photoViewer;
        mPhotoAdapter = photoAdapter;
        // Holds the pictures scheduled since the last cancel; because equal indices mean empty,
        // the 12-slot ring keeps at most 11, dropping the oldest.
        mLoadingPhotos = new CircularBuffer<Picture>(Parameters.CACHE_SIZE_TEXTURE);

        if (photoViewer == null) {
            IllegalArgumentException e = new IllegalArgumentException("photoViewer must not be null");
            Log.e(TAG, "Loading large thumbnails will be disabled.", e);
        }

        if (photoAdapter == null) {
            IllegalArgumentException e = new IllegalArgumentException("photoAdapter must not be null");
            Log.e(TAG, "Loading large thumbnails will be disabled.", e);
        }
    }

    /**
     * Called to start loading large thumbnails.
     */
    public void start() {
        if (mPhotoViewer != null && mPhotoAdapter != null) {
            // Each call creates a new thread and overwrites the field, so stop reaches only the
            // most recent one.
            thread = new Thread(new Runner());
            thread.setPriority(Thread.NORM_PRIORITY - 2);
            thread.start();
        }
    }

    /**
     * Called to stop loading large thumbnails.
     */
    public void stop() {
        if (thread != null) {
            // The interrupt ends the Runner at its next sleep, or at once if it is sleeping; stop
            // does not wait for the thread to finish.
            thread.interrupt();
        }
    }


    private class Runner implements Runnable {
        @Override
        public void run() {
            // Makes sure that the thread always is shut down
            try {

                // True if large loads have been scheduled and may still be pending
                boolean loading = false;

                do {
                    PhotoViewer photoViewer = mPhotoViewer;

                    // If the widget is scrolling, wait
                    // On the other hand, if it has stopped since the last ping, try
                    // to load any item in the cache that has the Micro flag set
                    if (Math.abs(photoViewer.getCurrentVelocity())
                            < Parameters.LARGE_THUMB_VELOCITY_THRESHOLD) {
                        ThumbnailPhotoAdapter photoAdapter = mPhotoAdapter;
                        ICanvas canvas = photoViewer.getCanvas();
                        Cache<Picture> textureCache = photoAdapter.getTextureCache();

                        // Schedule every item in the cache that needs loading
                        for (Picture photo : textureCache) {
                            if (photo.isMicro()) {
                                // The flag is cleared before fetching so the next pass does not
                                // schedule the same picture again.
                                photo.setMicro(false);
                                photoAdapter.fetchLargePhoto(canvas, photo);
                                mLoadingPhotos.add(photo);
                                loading = true;
                            }
                        }
                    } else if (loading) {
                        // Cancel any item still loading
                        ThumbnailPhotoAdapter photoAdapter = mPhotoAdapter;
                        // Cleared up front because the buffer is fully drained below; the next
                        // scheduling sets it again.
                        loading = false;
                        CircularBuffer<Picture> loadingPhotos = mLoadingPhotos;
                        Picture photo = loadingPhotos.remove();
                        while (photo != null) {
                            // A picture for which cancelLargePhoto returns false keeps its flag
                            // cleared and is not scheduled again.
                            if (photoAdapter.cancelLargePhoto(photo)) {
                                photo.setMicro(true);
                            }
                            photo = loadingPhotos.remove();
                        }
                    }


                    // Sleep to avoid hogging the CPU, or throw an InterruptedException.
                    try {
                        // Sleeping throws InterruptedException once stop has interrupted the
                        // thread; the rethrow carries it to the outer catch, ending the loop.
                        Thread.sleep(Parameters.LARGE_THUMB_INTERVAL);
                    } catch (InterruptedException e) {
                        throw e;
                    }
                } while (!thread.isInterrupted());

            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A simple circular buffer class for holding a pre-defined number of objects.
     * @param <T> the type.
     */
    private static class CircularBuffer<T> {
        private final Picture[] mBuffer;
        private int mStart;
        private int mEnd;

        /**
         * Creates a new CircularBuffer.
         * @param size the size of the buffer.
         */
        public CircularBuffer(final int size) {
            mBuffer = new Picture[size];
            mStart = 0;
            mEnd = 0;
        }

        /**
         * Adds the specified Picture instance to the end of the buffer. If the buffer is
         * full, the first item will be removed.
         * @param e a Picture instance.
         */
        public void add(final Picture e) {
            // Writes at mEnd and wraps it; if it then meets mStart the buffer would read as empty,
            // so mStart moves on and the oldest item is dropped. With 3 slots, adding a and b
            // leaves start 0 and end 2; adding c wraps end to 0, equal to start, so start becomes
            // 1 and the buffer holds b and c.
            mBuffer[mEnd] = e;
            mEnd++;
            if (mEnd == mBuffer.length) {
                mEnd = 0;
            }

            if (mEnd == mStart) {
                mStart++;
            }

            if (mStart == mBuffer.length) {
                mStart = 0;
            }
        }

        /**
         * @return the first added item in the buffer, or null if the buffer is empty.
         */
        public Picture remove() {
            Picture e;

            // Equal indices always mean empty, which is why add never leaves them equal after a
            // write.
            if (mStart == mEnd) {
                // Buffer is empty, return null
                e = null;
            } else {
                e = mBuffer[mStart];
                mStart++;

                if (mStart == mBuffer.length) {
                    mStart = 0;
                }
            }

            return e;
        }
    }
}
