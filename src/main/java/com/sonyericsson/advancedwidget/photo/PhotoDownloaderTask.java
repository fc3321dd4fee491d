/*
 * Queue task that, when executed, asks the thumbnail adapter to update one picture for a given
 * canvas, optionally forcing the large version. All inputs are fixed at construction, and execute
 * only forwards them.
 */
package com.sonyericsson.advancedwidget.photo;

import com.sonyericsson.icanvas.ICanvas;
import com.sonyericsson.icanvas.Picture;

/**
 * A task that downloads a photo.
 */
public class PhotoDownloaderTask extends WorkingQueue.WorkTask {

    private ThumbnailPhotoAdapter mAdapter;
    private Picture mPhoto;
    private ICanvas mCanvas;
    private boolean mForceLarge;

    /**
     * Create a new PhotoDownloaderTask.
     * @param adapter The photo adapter to use.
     * @param photo The photo to download.
     * @param canvas The canvas that corresponds to the GL context.
     * @param forceLarge Whether or not to force a large photo to be loaded.
     */
    public PhotoDownloaderTask(ThumbnailPhotoAdapter adapter,
                               Picture photo,
                               ICanvas canvas,
                               boolean forceLarge) {
        // The photo also goes to the WorkTask base, along with the value 1.
        super(photo, PRIO_HIGH);
        mAdapter = adapter;
        mPhoto = photo;
        mCanvas = canvas;
        mForceLarge = forceLarge;
    }

    @Override
    public void execute() {
        mAdapter.updatePhoto(mPhoto, mCanvas, mForceLarge);
    }
}
