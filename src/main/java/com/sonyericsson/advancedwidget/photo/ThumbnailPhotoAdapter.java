/*
 * Turns rows of the joined image/video cursor into framed Picture objects for a canvas view.
 * fetchPhoto reads the id, path, rotation and type of a row; with a micro thumbnail in hand it
 * frames it at once, otherwise it returns a Picture showing the shared loading image and queues a
 * PhotoDownloaderTask on a one-thread WorkingQueue. updatePhoto fills a given Picture from the
 * disk micro cache or the MediaStore mini thumbnail, saving to the cache on a miss.
 * makeMoreBeautiful does all framing: it sizes the photo, draws the nine-patch or video frame,
 * rotates and draws the image, and stores the result in the Picture. With OpenGL the drawing goes
 * through one static 256x256 scratch bitmap; without it each call allocates its own bitmap.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.Log;

import com.sonyericsson.icanvas.ICanvas;
import com.sonyericsson.icanvas.Picture;

import java.io.File;

/**
 * Thumbnail photo adapter
 */
public class ThumbnailPhotoAdapter extends CursorPhotoAdapter {
    private static final String TAG = "ThumbnailPhotoAdapter";

    /** Padding (distance between edge and bitmap) */
    private Rect mPadding = new Rect();

    /** Rectangle scratch-area */
    private RectF mRect = new RectF();

    /** Paint scratch-area */
    private Paint mPaint = new Paint();

    /** Current context */
    private Context mContext;

    /** Default loading item */
    private Picture mLoadingImage;

    /** Picture background drawable */
    private NinePatchDrawable mPicBG;

    /** Video background drawable */
    private Drawable mVidBG;

    /** Video play icon drawable */
    private Drawable mVidIcon;

    /** Temporary bitmap */
    private static Bitmap mTmpBmp;

    /** Temporary canvas */
    private static Canvas mTmpCanvas;

    /** Video scale */
    private int mVideoScale;

    /** Maximum thumbnail width */
    private int mMaxThumbWidth = Parameters.MAX_THUMB_WIDTH;

    /** Maximum thumbnail height */
    private int mMaxThumbHeight = Parameters.MAX_THUMB_HEIGHT;

    /** Application handler */
    private Handler mHandler = new Handler();

    /** Work queue, for downloading photos in the background */
    private WorkingQueue mWorkQueue;

    /** Whether OpenGL is used */
    private final boolean mUsesOpenGL;

    /**
     * Creates a new thumbnail adapter.
     *
     * The cursor may be null at this time, but the adapter may not be destroyed
     * before a cursor has been applied.
     *
     * @param context Context
     * @param cursor Cursor to manage
     * @param usesOpenGL Whether the view using OpenGL
     * @param smallScale Small scale thumbnails?
     * @see android.widget.BaseAdapter#notifyDataSetChanged()
     */
    public ThumbnailPhotoAdapter(Context context, Cursor cursor, boolean usesOpenGL, boolean smallScale) {
        super(context, cursor);
        mContext = context;

        // SRC transfer mode makes drawBitmap replace the scratch pixels, alpha included, inside
        // the image rectangle rather than blending over the frame; filtering smooths the scaling
        // from bitmap size to rectangle size.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mPaint.setFilterBitmap(true);

        // Small scale halves everything: the limits drop from 320x240 to 160x120, and an
        // mVideoScale of 2 halves every hard-coded video frame coordinate in makeMoreBeautiful.
        if (smallScale) {
            mPicBG = (NinePatchDrawable) context.getResources().getDrawable(
                    R.drawable.picbg_small);
            mMaxThumbWidth = Parameters.MAX_THUMB_WIDTH_SMALL;
            mMaxThumbHeight = Parameters.MAX_THUMB_HEIGHT_SMALL;
            mVideoScale = 2;
        }
        else { // Normal scale
            mPicBG = (NinePatchDrawable) context.getResources().getDrawable(
                    R.drawable.picbg);
            mMaxThumbWidth = Parameters.MAX_THUMB_WIDTH;
            mMaxThumbHeight = Parameters.MAX_THUMB_HEIGHT;
            mVideoScale = 1;
        }
        // The nine-patch padding decides where the photo sits inside the frame; makeMoreBeautiful
        // adds it around the photo size, so it has to be read before any framing.
        mPicBG.getPadding(mPadding);

        mUsesOpenGL = usesOpenGL;

        mVidBG = context.getResources().getDrawable(
                R.drawable.videoframebackground);
        mVidIcon = context.getResources().getDrawable(R.drawable.playicon);

        // A work queue with one thread for downloading photos
        mWorkQueue = new WorkingQueue(1);
    }

    /**
     * Creates a new thumbnail adapter without a cursor.
     *
     * @param context Context
     * @param usesOpenGL Whether the view using OpenGL
     * @param smallScale Small scale thumbnails?
     * @see android.widget.BaseAdapter#notifyDataSetChanged()
     */
    public ThumbnailPhotoAdapter(Context context, boolean usesOpenGL, boolean smallScale) {
        this(context, null, usesOpenGL, smallScale);
    }

    public Cursor createCursor() {
        // Builds the images-plus-videos cursor; ThumbnailUtils caches its column indexes
        // statically, so the getters used in fetchPhoto depend on this having run.
        return ThumbnailUtils.createCursor(mContext);
    }

    @Override
    protected Picture fetchPhoto(ICanvas root, Cursor cursor, int position,
            boolean cacheOnly) {
        // Because no micro thumbnail is passed, this overload takes the placeholder-and-queue path
        // below; cacheOnly is passed on as the last argument.
        return this.fetchPhoto(root, cursor, position, null, cacheOnly);
    }

    @Override
    protected Picture fetchPhoto(ICanvas root, Cursor cursor, int position,
            MicroThumb microThumb) {
        // A non-null micro thumbnail is framed synchronously, and no background work is queued.
        return this.fetchPhoto(root, cursor, position, microThumb, false);
    }

    private Picture fetchPhoto(ICanvas root, Cursor cursor, int position,
            MicroThumb microThumb, boolean useMini) {
        boolean isVideo;
        int imageId;
        String imagePath;
        int imageRotation;

        // Read data from cursor
        try {
            // Each getter repositions the shared cursor under its lock; any failure while reading
            // the row yields null instead of a Picture.
            isVideo = ThumbnailUtils.isVideo(cursor, position);
            imageId = ThumbnailUtils.getThumbnailId(cursor, position);
            imagePath = ThumbnailUtils.getThumbnailPath(cursor, position);
            imageRotation = ThumbnailUtils.getThumbnailRotation(cursor, position);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Picture ret = null;
        // The micro thumbnail's width and height are passed as origw/origh, so the frame is sized
        // from them rather than from the cached bitmap's own dimensions.
        if (microThumb != null) {
            // Micro thumbnail is already loaded, do not bother with loading
            // item image and worker task. Framing returns null when bitmap memory runs out, and
            // that null is returned like a failed read, so the index is tried again later.
            ret = makeMoreBeautiful(null, root, microThumb.getBitmap(), imageId, imageRotation,
                    true, isVideo, microThumb.getWidth(), microThumb.getHeight());
            if (ret != null) {
                ret.setMicro(true);
            }
        } else {
            // The placeholder carries the loading image together with the id, rotation, type and
            // path hash; the path hash later names the micro cache file.
            ret = new Picture(getLoadingImage(root), imageId, imageRotation, isVideo, imagePath.hashCode());
            // The queue was created with one thread, so queued downloads run in the background one
            // after another.
            PhotoDownloaderTask task = new PhotoDownloaderTask(this, ret, root, false);
            mWorkQueue.addWork(task);
        }
        return ret;
    }

    /**
     * Fetch a large photo and update the destination picture when done
     *
     * @param root Root canvas object for this adapter
     * @param result Destination picture to update
     */
    public void fetchLargePhoto(ICanvas root, Picture result) {
        // Uses the same queue as thumbnail loads, but the task's last constructor argument is true
        // instead of false.
        PhotoDownloaderTask task = new PhotoDownloaderTask(this, result, root, true);
        mWorkQueue.addWork(task);
    }

    /**
     * Cancel an ongoing download to a picture
     *
     * @param result Destination picture to cancel
     * @return True if canceled, False if not already in queue (could also be that it is already
     *         running)
     */
    public boolean cancelLargePhoto(Picture result) {
        // The result comes straight from the queue; false covers work that is not queued,
        // including a task that is already running.
        return mWorkQueue.removeWork(result);
    }

    /**
     * Obtains a bitmap, frames it into photo, recycles the source and notifies listeners. useMini
     * forces a MediaStore mini load; otherwise the disk micro cache is tried first.
     */
    public void updatePhoto(final Picture photo, final ICanvas canvas, boolean useMini) {
        final int imgId = photo.getImageId();
        final int rot = photo.getRotation();
        final boolean isVideo = photo.isVideo();
        Bitmap bmp = null;
        // -1 means unknown, so makeMoreBeautiful falls back to the bitmap's own size; only the
        // micro-cache hit sets real values.
        int w = -1;
        int h = -1;

        if (useMini) {
            // A mini load clears the micro flag, so the picture is known to hold the larger
            // thumbnail.
            photo.setMicro(false);
            bmp = ThumbnailUtils.loadMiniThumbnail(imgId, isVideo, mContext);
        } else {
            // Load micro thumbnail
            MicroThumb microThumb = ThumbnailUtils.loadMicroThumbnail(photo.getPathHashCode());

            // Cache files are named by the path hash code, the same name the save below uses, so a
            // hit skips the MediaStore query.
            if (microThumb != null) {
                photo.setMicro(true);
                bmp = microThumb.getBitmap();
                w = microThumb.getWidth();
                h = microThumb.getHeight();

            } else {
                photo.setMicro(false);
                // Need to download the photo
                bmp = ThumbnailUtils.loadMiniThumbnail(imgId, isVideo, mContext);

                if (bmp != null) {
                    // On a miss the freshly loaded mini thumbnail is written to the cache so the
                    // next load of the same path can hit it; the result of the save is not
                    // checked.
                    File file = new File(ThumbnailUtils.getCacheDir(), String.valueOf(photo
                            .getPathHashCode()));
                    ThumbnailUtils.saveMicroThumbnail(bmp, file);
                }
            }
        }

        // A null bitmap leaves photo as it was, usually showing the loading image, and no listener
        // is notified.
        if (bmp == null) {
            // Download failed or was aborted, return
            Log.v(TAG,
                    "Failed to fetch " + (isVideo ? "video" : "photo") + " thumbnail #" + imgId
                            + ", retrying later");
            return;
        }

        // In OpenGL mode framing is posted to mHandler, which is bound to the thread that created
        // the adapter, so the static scratch bitmap and canvas are used there; the values are
        // copied into finals for the Runnable.
        if (usesOpenGL()) {
            // Make beautiful, in UI thread
            final Bitmap fbmp = bmp;
            final int fw = w;
            final int fh = h;
            mHandler.post(new Runnable() {
                public void run() {
                    makeMoreBeautiful(photo, canvas, fbmp, imgId, rot, true, isVideo, fw, fh);
                    // The source can be recycled here because makeMoreBeautiful has already drawn
                    // it into a different bitmap.
                    fbmp.recycle();
                    notifyListeners();
                }
            });
        } else {
            // Make beautiful now
            makeMoreBeautiful(photo, canvas, bmp, imgId, rot, true, isVideo, w, h);
            bmp.recycle();
            notifyListeners();
        }
    }

    private final synchronized boolean usesOpenGL() {
        return mUsesOpenGL;
    }

    /**
     * Returns the current loading item photo.
     *
     * @return Loading photo item
     */
    private Picture getLoadingImage(ICanvas root) {
        // The loading image is framed once and shared by every placeholder, which is why
        // releasePhoto never recycles it; it is built with id -1 and rotation 0.
        if (mLoadingImage == null) {
            mLoadingImage = makeMoreBeautiful(null, root, ((BitmapDrawable) mContext.getResources()
                    .getDrawable(R.drawable.loading)).getBitmap(), -1, 0, true, false);
        }
        return mLoadingImage;
    }

    /**
     * Adds shadows, frames etc to a photo.
     *
     * @param bmp Photo bitmap
     * @param isVideo Whether the photo is a video
     * @param scaleSkia Whether a photo may be scaled down when OpenGL is not used
     * @return Picture with the more beautiful photo
     */
    private synchronized Picture makeMoreBeautiful(Picture photo, ICanvas root, Bitmap bmp,
            int imgId, int rot, boolean scaleSkia, boolean isVideo) {
        // Delegates with -1 sizes, so the bitmap's own dimensions are used.
        return makeMoreBeautiful(photo, root, bmp, imgId, rot, scaleSkia, isVideo, -1, -1);
    }

    /**
     * Adds shadows, frames etc to a photo.
     *
     * @param photo Destination picture to update, or null to create a new one
     * @param root Root canvas object for this adapter
     * @param bmp Photo bitmap
     * @param isVideo Whether the photo is a video
     * @param origw The original width of {@code bmp} (if known, else -1)
     * @param origh The original height of {@code bmp} (if known, else -1)
     * @param scaleSkia Whether a photo may be scaled down when OpenGL is not used
     * @return Picture with the more beautiful photo
     */
    private synchronized Picture makeMoreBeautiful(Picture photo, ICanvas root, Bitmap bmp,
            int imgId, int rot, boolean scaleSkia, boolean isVideo, int origw, int origh) {
        try {
            // w and h become the photo's drawn size; dstW and dstH become the pixel size of the
            // output bitmap.
            int dstW, dstH, w, h;
            if (isVideo) {
                // Videos ignore the bitmap size and use a fixed 220x148 slot, or 110x74 at small
                // scale.
                w = Parameters.VIDEO_THUMBNAIL_WIDTH / mVideoScale;
                h = Parameters.VIDEO_THUMBNAIL_HEIGHT / mVideoScale;

            } else {
                w = origw != -1 ? origw : bmp.getWidth();
                h = origh != -1 ? origh : bmp.getHeight();

                float scalew = 1, scaleh = 1;
                try {
                    // A photo smaller than the frame's padding plus its minimum content is
                    // enlarged uniformly by the larger of the two factors needed. Example: padding
                    // 10 on each side and a 20-pixel minimum require 40; a 20x60 photo gives
                    // scalew 2 and scaleh 1, so it becomes 40x120 (the *= truncates to int).
                    if (w < mPadding.left + mPicBG.getMinimumWidth() + mPadding.right) {
                        scalew = (float) (mPadding.left + mPicBG.getMinimumWidth() + mPadding.right)
                                / (float) w;
                    }
                    if (h < mPadding.top + mPicBG.getMinimumHeight() + mPadding.bottom) {
                        scaleh = (float) (mPadding.top + mPicBG.getMinimumHeight() + mPadding.bottom)
                                / (float) h;
                    }
                    if (scalew != 1 || scaleh != 1) {
                        if (scalew > scaleh) {
                            w *= scalew;
                            h *= scalew;
                        } else {
                            w *= scaleh;
                            h *= scaleh;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while sizing falls back to a 256x256 photo.
                    w = 256;
                    h = 256;
                }
            }

            // For 90 and 270 degrees w and h are swapped so they describe the photo as displayed;
            // all later frame sizes use these swapped values.
            if (rot == 0 || rot == 180) {
                // landscape
            } else {
                // portrait
                int tmp = w;
                w = h;
                h = tmp;
            }

            // With OpenGL the output is always the 256x256 scratch, and the photo is clamped to
            // the thumbnail limits with its aspect ratio kept. Example at normal scale: 640x480
            // takes height 240 and width 240*640/480 = 320, giving 320x240; 480x640 gets width
            // 240*480/640 = 180, giving 180x240.
            if (mUsesOpenGL) {
                dstW = 256;
                dstH = 256;

                if (w > mMaxThumbWidth || h > mMaxThumbHeight) {
                    int nh = mMaxThumbHeight;
                    int nw = (nh * w) / h;
                    if (nw > mMaxThumbWidth) {
                        nw = mMaxThumbWidth;
                        nh = (nw * h) / w;
                    }
                    w = nw;
                    h = nh;
                }
            } else {
                // Scale down
                if (scaleSkia && !isVideo) {
                    // Without OpenGL only non-video photos with scaleSkia set are clamped, by the
                    // same rule; the output bitmap then equals the frame size itself.
                    if (w > mMaxThumbWidth || h > mMaxThumbHeight) {
                        int nh = mMaxThumbHeight;
                        int nw = (nh * w) / h;
                        if (nw > mMaxThumbWidth) {
                            nw = mMaxThumbWidth;
                            nh = (nw * h) / w;
                        }
                        w = nw;
                        h = nh;
                    }
                }
                if (isVideo) {
                    // Video output adds 100 and 36 (halved at small scale) around the fixed slot,
                    // so 220x148 becomes 320x184, matching the virtual video frame below.
                    dstW = w + 100 / mVideoScale;
                    dstH = h + 36 / mVideoScale;
                } else {
                    dstW = mPadding.left + w + mPadding.right;
                    dstH = mPadding.top + h + mPadding.bottom;
                }
            }

            // Create a scratch-area canvas
            Canvas tmpCanvas;
            Bitmap tmpBmp;

            // First, draw the background to a scratch area with devirtualized
            // size
            int virtWidth, virtHeight;
            Drawable curBG;
            // The virtual size is the frame's layout size; it is the size given to the Picture,
            // whatever pixel size is actually drawn.
            if (isVideo) {
                virtWidth = Parameters.VIDEO_FRAME_WIDTH / mVideoScale;
                virtHeight = Parameters.VIDEO_FRAME_HEIGHT / mVideoScale;
                curBG = mVidBG;
            } else {
                virtWidth = mPadding.left + w + mPadding.right;
                virtHeight = mPadding.top + h + mPadding.bottom;
                curBG = mPicBG;
            }

            boolean picRecycle;
            // The shared scratch is reused, so it is cleared to transparent with SRC and scaled so
            // that drawing in virtual coordinates fills all 256x256 pixels; a 340x260 frame draws
            // with scales of about 0.75 and 0.98. The recycle flag handed to setBitmap is false
            // for this shared bitmap and true for a per-call one.
            if (mUsesOpenGL) {
                createTmpBmp();
                tmpCanvas = mTmpCanvas;
                tmpBmp = mTmpBmp;
                picRecycle = false;

                float xscale = (float) dstW / (float) virtWidth;
                float yscale = (float) dstH / (float) virtHeight;

                // Scale to allow 1:1 calculations in virtual width and height
                tmpCanvas.save();
                tmpCanvas.drawColor(0, PorterDuff.Mode.SRC);
                tmpCanvas.scale(xscale, yscale);
            } else {
                tmpBmp = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
                tmpCanvas = new Canvas(tmpBmp);
                picRecycle = true;
            }

            // Draw nine patch background
            curBG.setBounds(0, 0, virtWidth, virtHeight);
            // The background covers the whole virtual frame before the image is drawn on top of
            // it.
            curBG.draw(tmpCanvas);

            // The canvas is turned about the frame so that the unrotated bitmap lands upright: for
            // 90 the origin moves to the top-right corner, for 180 to the bottom-right, for 270 to
            // the bottom-left. For 90 and 270 the rectangle uses swapped padding and h by w, which
            // undoes the earlier swap in rotated coordinates.
            switch (rot) {
                case 90:
                    tmpCanvas.translate(virtWidth, 0);
                    tmpCanvas.rotate(rot);
                    mRect.set(mPadding.top, mPadding.left, mPadding.top + h, mPadding.left + w);
                    break;

                case 180:
                    tmpCanvas.translate(virtWidth, virtHeight);
                    tmpCanvas.rotate(rot);
                    mRect.set(mPadding.left, mPadding.top, mPadding.left + w, mPadding.top + h);
                    break;

                case 270:
                    tmpCanvas.translate(0, virtHeight);
                    tmpCanvas.rotate(rot);
                    mRect.set(mPadding.top, mPadding.left, mPadding.top + h, mPadding.left + w);
                    break;

                case 0:
                    if (isVideo) {
                        // The video image sits in a fixed 240x148 window at (40,18) inside the
                        // 320x184 frame, with every value halved at small scale.
                        mRect.set(40f / mVideoScale, 18f / mVideoScale, 280f / mVideoScale,
                                166f / mVideoScale);
                    } else {
                        mRect.set(mPadding.left, mPadding.top, mPadding.left + w, mPadding.top + h);
                    }
                    break;

                default:
                    break;
            }

            // Draw image
            tmpCanvas.drawBitmap(bmp, null, mRect, mPaint);

            // The play icon is a 108x108 square centred on the video window: the icon's centre
            // (160,92) equals the window's.
            if (isVideo) {
                // Draw play icon
                mVidIcon.setBounds(Parameters.PLAY_ICON_LEFT / mVideoScale,
                        Parameters.PLAY_ICON_TOP / mVideoScale,
                        Parameters.PLAY_ICON_RIGHT / mVideoScale,
                        Parameters.PLAY_ICON_BOTTOM / mVideoScale);
                mVidIcon.draw(tmpCanvas);
            }

            // Restoring undoes the save taken before scaling, so the next call starts from an
            // unscaled scratch canvas.
            if (mUsesOpenGL) {
                // The scale is already done, just restore matrix
                tmpCanvas.restore();
            }

            // A null photo produces a new Picture; otherwise the existing one is resized and
            // receives the new bitmap.
            if (photo == null) {
                photo = new Picture(root, null, virtWidth, virtHeight, imgId, rot, isVideo);
            } else {
                photo.setSize(virtWidth, virtHeight);
            }
            photo.setBitmap(root, tmpBmp, picRecycle);
            return photo;

        } catch (OutOfMemoryError e) {
            // Do a low-memory handling
            Log.e(TAG, "Warning: low on bitmap memory");
            // When bitmap memory runs out, null is returned in place of the framed Picture.
            return null;
        }
    }

    /**
     * Lazily creates the single static scratch bitmap and its canvas, which are shared by every
     * adapter instance.
     */
    private static void createTmpBmp() {
        if (mTmpBmp == null) {
            int dstW;
            int dstH;
            dstW = 256;
            dstH = 256;

            mTmpBmp = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
            mTmpCanvas = new Canvas(mTmpBmp);
        }
    }

    @Override
    protected void releasePhoto(Picture info) {
        // Pending work for the picture is removed from the queue first, and then the picture is
        // cancelled.
        mWorkQueue.removeWork(info);
        info.cancel();

        // The shared loading image has to survive, because other placeholders still show it.
        if (info != mLoadingImage) {
            // Poor-man garbage collection
            info.recycle();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker queue is shut down after the base class has run its teardown.
        mWorkQueue.shutdown();
    }
}
