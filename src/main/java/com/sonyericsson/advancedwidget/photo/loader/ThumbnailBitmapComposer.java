/*
 * Builds small accessory bitmaps by drawing a nine-patch background sized to a requested content
 * area, then drawing a source image or icon inside the background's padding.
 * createThumbnailComposition does the real work. It derives a canvas size from the content size
 * plus padding, fits that within the maximum size and pushes it up to the minimum, draws the
 * background, then maps the source through a shared Matrix, with optional rotation, clipped to the
 * padded area. The icon methods first compose an empty background and then centre an icon using
 * getScaledIconBounds. Destination bitmaps can come from a pool of soft references that
 * releaseBitmap fills and obtainBitmap drains, while the background drawable and its padding are
 * loaded lazily from a resource under the instance lock.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Utility class for composing bitmaps containing a Thumbnail for use as item accessories.
 * The thumbnail image is scaled such that the specified padding is kept, and thumbnails can be
 * rotated. Images can be composed on automatically obtained {@link Bitmap}s to avoid
 * reallocation overhead.
 */
public class ThumbnailBitmapComposer {
    /** Array storing pool of Bitmap SoftReferences. */
    protected final ArrayList<SoftReference<Bitmap>> mBitmapPool;

    /**
     * Maximum width. When returning/providing an image, the width will never be larger
     * than this.
     */
    private int mMaxWidth;

    /**
     * Maximum height. When returning/providing an image, the height will never be larger
     * than this.
     */
    private int mMaxHeight;

    /** Minimum width (defaults to 0). */
    private int mMinWidth;

    /** Minimum height (defaults to 0). */
    private int mMinHeight;

    /** Background image drawable. */
    private NinePatchDrawable mBackgroundDrawable;

    /** Background image resource ID. */
    private int mBackgroundResource;

    /** Background padding. */
    private Rect mBackgroundPadding;

    // Transformation used to draw the content image
    private final Matrix mMatrix;

    /**
     * Reusable {@link Paint} for filtered bitmap drawing.
     */
    private final Paint mFilteredPaint;

    /**
     * Used only to load the background resource in initBackground.
     */
    private final Context mContext;

    /**
     * Creates a new ThumbnailBitmapComposer.
     *
     * @param context The application context.
     */
    public ThumbnailBitmapComposer(Context context) {
        // Guarded by its own monitor, separate from the instance lock used for the background, so
        // pool calls never wait on drawable loading.
        mBitmapPool = new ArrayList<SoftReference<Bitmap>>();
        mContext = context;
        // Reset with setTranslate or setScale before every use, so no transform carries over
        // between compositions.
        mMatrix = new Matrix();
        // Used when the caller passes no paint, so that scaled sources are still drawn with bitmap
        // filtering.
        mFilteredPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Stays empty until a background is loaded, so with no background resource every padding
        // value is zero.
        mBackgroundPadding = new Rect();
    }

    /**
     * Obtain a bitmap. This can be used as a destination for resizing/rotating images or drawing
     * thumbnail compositions. These compositions usually have a static size so caching the bitmaps
     * avoids excessive bitmap allocations.
     *
     * @return A pooled bitmap, or a newly allocated one of the maximum size.
     */
    public Bitmap obtainBitmap() {
        // Pops entries from the end of the pool and discards those whose bitmap has already been
        // cleared, until a live bitmap is found or the pool is empty.
        synchronized (mBitmapPool) {
            Bitmap result = null;
            while (result == null && !mBitmapPool.isEmpty()) {
                final int last = mBitmapPool.size() - 1;
                result = mBitmapPool.remove(last).get();
            }
            // A fresh bitmap takes the full maximum size so that any composition fits;
            // Bitmap.createBitmap rejects zero or negative sizes, so setMaxBitmapSize must be
            // given positive values before this point is reached.
            if (result == null) {
                final int width = getMaxBitmapWidth();
                final int height = getMaxBitmapHeight();
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return result;
        }
    }

    /**
     * Release a bitmap. This method may only be called if the bitmap is no longer used by
     * any image. Do not call this method if the bitmap needs to be kept alive.
     *
     * @param bitmap The bitmap to recycle.
     */
    public void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (mBitmapPool) {
                // Held softly so pooled bitmaps can still be reclaimed under memory pressure;
                // releasing the same bitmap twice adds two entries.
                mBitmapPool.add(new SoftReference<Bitmap>(bitmap));
            }
        }
    }

    /**
     * Clear the pool of bitmaps.
     */
    public void clearBitmapPool() {
        synchronized (mBitmapPool) {
            mBitmapPool.clear();
        }
    }

    /**
     * Setup the maximum allowed size of an image (including icon) in pixels.
     * Resizing/ Rotating images will never result in a larger size.
     *
     * @param width Max. width.
     * @param height Max. height
     */
    public void setMaxBitmapSize(int width, int height) {
        // Also the size of every bitmap newly allocated by obtainBitmap, and the upper bound of
        // the final clamp in createThumbnailComposition.
        mMaxWidth = width;
        mMaxHeight = height;
    }

    /**
     * Get the maximum width.
     * Resizing/ Rotating images will never result in a larger size.
     * @return The maximum allowed bitmap width.
     */
    public int getMaxBitmapWidth() {
        return mMaxWidth;
    }

    /**
     * Get the maximum height.
     * Resizing/ Rotating images will never result in a larger size.
     * @return The maximum allowed bitmap height.
     */
    public int getMaxBitmapHeight() {
        return mMaxHeight;
    }

    /**
     * Setup the minimum allowed size of an image (including icon) in pixels.
     * Resizing/ Rotating images will never result in a smaller size.
     *
     * @param width Min. width.
     * @param height Min. height
     */
    public void setMinBitmapSize(int width, int height) {
        // Applied after fitting to the maximum. A composition below the minimum is scaled up
        // uniformly, which can push the other axis past its maximum until the final clamp cuts it
        // back.
        mMinWidth = width;
        mMinHeight = height;
    }

    /**
     * Get the minimum width.
     *
     * @return The minimum allowed bitmap width.
     */
    public int getMinBitmapWidth() {
        return mMinWidth;
    }

    /**
     * Get the minimum height.
     *
     * @return The minimum allowed bitmap height.
     */
    public int getMinBitmapHeight() {
        return mMinHeight;
    }

    /**
     * Set the accessory background resource. This can be used to modify the background at a later
     * point in time.
     *
     * @param resource The background image resource.
     */
    public synchronized void setBackgroundResource(int resource) {
        // Does not drop a drawable that is already loaded; the new resource takes effect only
        // after cleanup() clears it.
        mBackgroundResource = resource;
    }

    /**
     * Get the padding (in pixels) of the active background drawable resource.
     * This is initialized when needed.
     *
     * @return The background padding
     */
    public synchronized Rect getBackgroundPadding() {
        // Loading may replace mBackgroundPadding with a new Rect; the Rect returned is the shared
        // field itself, so callers must not modify it.
        initBackground();
        return mBackgroundPadding;
    }

    /**
     * Release the background drawable but keep the composer functional.
     * The drawable is loaded again when needed.
     */
    public synchronized void cleanup() {
        // The next initBackground call reloads the drawable from mBackgroundResource and allocates
        // a fresh padding Rect.
        mBackgroundDrawable = null;
    }

    /**
     * Compose a background only image. This does not use any source image for drawing.
     * The background drawable will be scaled such that the specified padding is kept.
     * A new bitmap is allocated for the composition.
     * Use {@link #createBackgroundComposition(int, int, Bitmap, Paint)} to reuse a bitmap.
     *
     * @param contentWidth The required source width in pixels.
     * @param contentHeight The required source height in pixels.
     * @param paint The Paint to use for filtering etc.
     *
     * @return The composed image
     */
    public ThumbnailBitmap createBackgroundComposition(int contentWidth, int contentHeight,
            Paint paint) {
        return createBackgroundComposition(contentWidth, contentHeight, null, paint);
    }

    /**
     * Compose a background only image. This does not use any source image for drawing.
     * The background drawable will be scaled such that the specified padding is kept.
     *
     * If dest is null, a new Bitmap instance will be created instead.
     *
     * @param contentWidth The required source width in pixels.
     * @param contentHeight The required source height in pixels.
     * @param dest An optional allocated bitmap to reuse for composing.
     * @param paint The Paint to use for filtering etc.
     *
     * @return The composed image
     */
    public ThumbnailBitmap createBackgroundComposition(int contentWidth, int contentHeight,
            Bitmap dest, Paint paint) {
        // A null source skips all image drawing, so only the background is drawn at the fitted
        // size with rotation 0.
        return createThumbnailComposition(null, contentWidth, contentHeight, 0, dest, paint);
    }

    /**
     * Compose an icon. This uses a bitmap as content, centered on the background drawable,
     * which is scaled such that the specified padding is kept.
     * A new bitmap is allocated for the composition.
     * Use {@link #createIconComposition(Bitmap, int, int, Bitmap, Paint)} to reuse a bitmap.
     *
     * @param source The source icon to compose.
     * @param contentWidth The required source width in pixels.
     * @param contentHeight The required source height in pixels.
     * @param paint The Paint to use for filtering etc.
     *
     * @return The composed icon
     */
    public ThumbnailBitmap createIconComposition(Bitmap source, int contentWidth, int contentHeight,
            Paint paint) {
        return createIconComposition(source, contentWidth, contentHeight, null, paint);
    }

    /**
     * Compose an icon. This uses a bitmap as content, centered on the background drawable,
     * which is scaled such that the specified padding is kept.
     *
     * If dest is null, a new Bitmap instance will be created instead.
     *
     * @param source The source icon to compose.
     * @param contentWidth The required source width in pixels.
     * @param contentHeight The required source height in pixels.
     * @param dest An optional allocated bitmap to reuse for composing.
     * @param paint The Paint to use for filtering etc.
     *
     * @return The composed icon
     */
    public ThumbnailBitmap createIconComposition(Bitmap source, int contentWidth, int contentHeight,
            Bitmap dest, Paint paint) {
        ThumbnailBitmap bitmap = createBackgroundComposition(contentWidth, contentHeight, dest,
                paint);
        // Draws the icon onto the bitmap just composed and centres it using the size recorded
        // there.
        composeIcon(source, bitmap, paint);
        return bitmap;
    }

    /**
     * Compose an icon. This uses a bitmap as content, centered on the background drawable,
     * which is scaled such that the specified padding is kept. The background is drawn
     * without the given paint.
     * A new bitmap is allocated for the composition.
     * Use {@link #createIconComposition(Bitmap, float, int, int, Bitmap, Paint)} to reuse a
     * bitmap.
     *
     * @param source The source icon to compose.
     * @param iconSize The size (ratio between icon and cell size) to use.
     * 0 to disable icon scaling and use the full icon.
     * @param contentWidth The required source width in pixels.
     * @param contentHeight The required source height in pixels.
     * @param paint The Paint to use for filtering etc.
     *
     * @return The composed icon
     */
    public ThumbnailBitmap createIconComposition(Bitmap source, float iconSize, int contentWidth,
            int contentHeight, Paint paint) {
        // This resolves to the paint-taking overload with a null paint, so the background is drawn
        // with the drawable's own paint onto a newly allocated bitmap.
        ThumbnailBitmap bitmap = createBackgroundComposition(contentWidth, contentHeight, null);
        composeIcon(source, iconSize, bitmap, paint);
        return bitmap;
    }

    /**
     * Compose an icon. This uses a bitmap as content, centered on the background drawable,
     * which is scaled such that the specified padding is kept.
     *
     * If dest is null, a new Bitmap instance will be created instead.
     *
     * @param source The source icon to compose.
     * @param iconSize The size (ratio between icon and cell size) to use.
     * 0 to disable icon scaling and use the full icon.
     * @param contentWidth The required source width in pixels.
     * @param contentHeight The required source height in pixels.
     * @param dest An optional allocated bitmap to reuse for composing.
     * @param paint The Paint to use for filtering etc.
     *
     * @return The composed icon
     */
    public ThumbnailBitmap createIconComposition(Bitmap source, float iconSize, int contentWidth,
            int contentHeight, Bitmap dest, Paint paint) {
        ThumbnailBitmap bitmap = createBackgroundComposition(contentWidth, contentHeight, dest,
                paint);
        composeIcon(source, iconSize, bitmap, paint);
        return bitmap;
    }

    /**
     * Compose a thumbnail image. This uses a drawable resource as background and a bitmap as image
     * content. The drawable resource will be scaled such that the specified padding is kept and
     * the bitmap will be clipped against this visible area.
     * A new bitmap is allocated for the composition.
     * Use {@link #createThumbnailComposition(Bitmap, int, int, int, Bitmap, Paint)}
     * to reuse a bitmap.
     *
     * @param source The source image to compose with.
     * @param contentWidth The required source width in pixels.
     * @param contentHeight The required source height in pixels.
     * @param contentRotation The rotation of the source image (in degrees).
     * @param paint The Paint to use for filtering etc.
     *
     * @return The composed image
     */
    public ThumbnailBitmap createThumbnailComposition(Bitmap source, int contentWidth,
            int contentHeight, int contentRotation, Paint paint) {
        return createThumbnailComposition(source, contentWidth, contentHeight, contentRotation, null,
                paint);
    }

    /**
     * Compose a thumbnail image. This uses a drawable resource as background and a bitmap as image
     * content. The drawable resource will be scaled such that the specified padding is kept and
     * the bitmap will be clipped against this visible area.
     *
     * If dest is null, a new Bitmap instance will be created instead.
     *
     * @param source The source image to compose with.
     * @param contentWidth The required source width in pixels.
     * @param contentHeight The required source height in pixels.
     * @param contentRotation The rotation of the source image (in degrees).
     * @param dest An optional allocated bitmap to reuse for composing.
     * @param paint The Paint to use for filtering etc.
     *
     * @return The composed image
     */
    public ThumbnailBitmap createThumbnailComposition(Bitmap source, int contentWidth,
            int contentHeight, int contentRotation, Bitmap dest, Paint paint) {
        // Loaded first so the padding read below matches the current drawable; with no resource
        // set the drawable is null and all padding is zero.
        NinePatchDrawable drawable = initBackground();
        Rect padding = getBackgroundPadding();
        final int paddingLeft = padding.left;
        final int paddingTop = padding.top;
        final int paddingRight = padding.right;
        final int paddingBottom = padding.bottom;
        // For quarter turns the content's on-screen width and height swap, so the size is computed
        // for the rotated image. 180 degrees and any other angle keep the original axes.
        if (contentRotation == 90 || contentRotation == 270) {
            int h = contentWidth;
            contentWidth = contentHeight;
            contentHeight = h;
        }
        // Example with padding 10 on each side, content 640x480, rotation 0 and maximum 200x150.
        // The padded size is 660x500, scaleX is about 0.303 and scaleY is 0.3, so 0.3 wins and the
        // result is 198x150. At rotation 90 the content becomes 480x640, padded to 500x660, and
        // scale 150/660 gives 114x150.
        int width = contentWidth + paddingLeft + paddingRight;
        int height = contentHeight + paddingTop + paddingBottom;
        final float scaleX = mMaxWidth / (float) width;
        final float scaleY = mMaxHeight / (float) height;
        final float scale;
        // A non-positive maximum on one axis makes that axis's ratio meaningless, so the other
        // axis alone decides the scale.
        if (mMaxWidth <= 0) {
            scale = scaleY;
        } else if (mMaxHeight <= 0) {
            scale = scaleX;
        } else {
            scale = Math.min(scaleX, scaleY);
        }
        width = Math.round(width * scale);
        height = Math.round(height * scale);
        // Both minimum checks scale uniformly to keep the aspect ratio. With maximum 200x150 and
        // minimum width 250, the 198x150 result becomes 250x189, which the clamp below cuts to a
        // 250x150 canvas.
        if (width < mMinWidth) {
            float mod = mMinWidth / (float) width;
            width = Math.round(width * mod);
            height = Math.round(height * mod);
        }
        if (height < mMinHeight) {
            float mod = mMinHeight / (float) height;
            width = Math.round(width * mod);
            height = Math.round(height * mod);
        }
        // clamp tests the minimum first, so when the minimum exceeds the maximum the minimum wins.
        // A non-positive maximum leaves its axis unconstrained, as in the scale above. width and
        // height keep their unclamped values, and the source scaling below still uses them.
        final int canvasWidth = clamp(width, mMinWidth, mMaxWidth > 0 ? mMaxWidth : width);
        final int canvasHeight = clamp(height, mMinHeight, mMaxHeight > 0 ? mMaxHeight : height);

        final Canvas canvas;
        // A supplied dest may be larger than the composition, for example a pooled bitmap of
        // maximum size, and may still hold an earlier image, which is why it is cleared.
        if (dest != null) {
            // On API level 10 and below, restrict drawing to the area used by this composition
            canvas = new Canvas(dest);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                canvas.clipRect(0, 0, canvasWidth, canvasHeight);
            }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            // Without dest, the new bitmap is exactly the canvas size and starts fully
            // transparent, so no clear is needed.
            dest = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(dest);
        }

        if (drawable != null) {
            // The nine-patch is stretched over the whole canvas, so its borders keep their native
            // pixel size while the middle scales.
            drawable.setBounds(0, 0, canvasWidth, canvasHeight);
            if (paint != null) {
                // The caller's paint is copied into the drawable's own paint for this draw only,
                // and reset afterwards so it does not carry into later compositions.
                drawable.getPaint().set(paint);
                drawable.draw(canvas);
                drawable.getPaint().reset();
            } else {
                drawable.draw(canvas);
            }
        }

        if (source != null) {
            final float sx;
            final float sy;
            // The scale factors map the source onto the padded content area of the unclamped size,
            // and for quarter turns the source's height spans the horizontal axis. In the 198x150
            // example, sx is 178/640 and sy is 130/480.
            if (contentRotation == 90 || contentRotation == 270) {
                sx = (width - paddingLeft - paddingRight) / (float) source.getHeight();
                sy = (height - paddingTop - paddingBottom) / (float) source.getWidth();
            } else {
                sx = (width - paddingLeft - paddingRight) / (float) source.getWidth();
                sy = (height - paddingTop - paddingBottom) / (float) source.getHeight();
            }
            // The source centre is the pivot for rotation and the point that is centred inside the
            // padded area.
            final float anchorX = source.getWidth() * 0.5f;
            final float anchorY = source.getHeight() * 0.5f;
            final int widthWithoutPadding = canvasWidth - paddingLeft - paddingRight;
            final int heightWithoutPadding = canvasHeight - paddingTop - paddingBottom;
            if (contentRotation == 0) {
                // When clamping changed the size, the scaled source no longer matches the canvas,
                // so it is centred and any overflow falls outside the clip. Otherwise it maps
                // directly onto the top-left of the padded area.
                if (width != canvasWidth || height != canvasHeight) {
                    mMatrix.setTranslate(-anchorX, -anchorY);
                    mMatrix.postScale(sx, sy);
                    mMatrix.postTranslate(paddingLeft + widthWithoutPadding * 0.5f, paddingTop +
                            heightWithoutPadding * 0.5f);
                } else {
                    mMatrix.setScale(sx, sy);
                    mMatrix.postTranslate(paddingLeft, paddingTop);
                }
            } else {
                // The order matters: move the source centre to the origin, rotate about it, scale
                // in screen axes, then move it to the centre of the padded canvas area.
                mMatrix.setTranslate(-anchorX, -anchorY);
                mMatrix.postRotate(contentRotation);
                mMatrix.postScale(sx, sy);
                mMatrix.postTranslate(paddingLeft + widthWithoutPadding * 0.5f, paddingTop
                        + heightWithoutPadding * 0.5f);
            }
            // Clipping to the padded area keeps the image off the background's border even when it
            // overflows after clamping or rotation.
            canvas.clipRect(paddingLeft, paddingTop, canvasWidth - paddingRight,
                    canvasHeight - paddingBottom);
            canvas.drawBitmap(source, mMatrix, paint == null ? mFilteredPaint : paint);
        }
        // Records the composed canvas size rather than the size of dest, since a pooled dest can
        // be larger. The quality is NONE and left for the caller to set.
        return new ThumbnailBitmap(dest, canvasWidth, canvasHeight, ThumbnailLoader.NONE);
    }

    /**
     * Compose an icon on a previous created thumbnail. The icon bitmap is centered within the
     * padded area of the thumbnail.
     *
     * Any changes will be added to the specified bitmap (doesn't have to be empty).
     *
     * @param source The source icon to compose.
     * @param bitmap The {@link ThumbnailBitmap} to modify.
     * @param paint The Paint to use for filtering etc.
     */
    public void composeIcon(Bitmap source, ThumbnailBitmap bitmap, Paint paint) {
        composeIcon(source, 0, bitmap, paint);
    }

    /**
     * Compose an icon on a previous created thumbnail. The icon bitmap is centered and
     * optionally scaled within the padded area of the thumbnail.
     *
     * Any changes will be added to the specified bitmap (doesn't have to be empty).
     *
     * @param source The source icon to compose.
     * @param iconSize The size (ratio between icon and cell size) to use.
     * 0 to disable icon scaling and use the full icon.
     * @param bitmap The {@link ThumbnailBitmap} to modify.
     * @param paint The Paint to use for filtering etc.
     */
    public void composeIcon(Bitmap source, float iconSize, ThumbnailBitmap bitmap,
            Paint paint) {
        // Draws directly onto the thumbnail's bitmap, on top of whatever it already holds; source
        // must not be null because its size is read.
        Canvas canvas = new Canvas(bitmap.getBitmap());
        Rect icon = getScaledIconBounds(source, iconSize, bitmap);
        // Only a scaled icon needs bitmap filtering, so the filtered fallback paint is used there.
        // An unscaled icon is drawn at its integer offset with the caller's paint, which may be
        // null.
        if (icon.width() != source.getWidth() || icon.height() != source.getHeight()) {
            canvas.drawBitmap(source, null, icon, paint == null ? mFilteredPaint : paint);
        } else {
            canvas.drawBitmap(source, icon.left, icon.top, paint);
        }
    }

    /**
     * Get the bounds for the icon for the specified thumbnail.
     * This is the same call used internally.
     *
     * @param source The icon source Bitmap.
     * @param iconSize The size (ratio between the icon and the available area) to use.
     * 0 to disable icon scaling and use the full bitmap size.
     * @param bitmap The ThumbnailBitmap representing the thumbnail image.
     *
     * @return The bounds the icon will reside in.
     */
    public Rect getScaledIconBounds(Bitmap source, float iconSize, ThumbnailBitmap bitmap) {
        Rect rect;
        Rect padding = getBackgroundPadding();
        final int paddingLeft = padding.left;
        final int paddingTop = padding.top;
        final int paddingRight = padding.right;
        final int paddingBottom = padding.bottom;
        // The available area is the recorded full size minus the background padding, not the size
        // of the underlying bitmap.
        final int widthWithoutPadding = bitmap.getFullWidth() - paddingLeft - paddingRight;
        final int heightWithoutPadding = bitmap.getFullHeight() - paddingTop - paddingBottom;
        // A positive iconSize scales the icon uniformly relative to its largest fit. Example: area
        // 400x300, icon 100x80 and iconSize 0.45 give fit scales 4 and 3.75, so the scale is
        // 1.6875 and the icon is 169x135 at left 115 and top 82.
        if (iconSize > 0) {
            final float maxScaleX = widthWithoutPadding / (float) source.getWidth();
            final float maxScaleY = heightWithoutPadding / (float) source.getHeight();
            final float scale;
            if (iconSize <= 0) {
                scale = 1.0f;
            } else {
                scale = iconSize * Math.min(maxScaleX, maxScaleY);
            }
            final int width = Math.round(source.getWidth() * scale);
            final int height = Math.round(source.getHeight() * scale);
            final int left = (int) (paddingLeft + (widthWithoutPadding - width) * 0.5f);
            final int top = (int) (paddingTop + (heightWithoutPadding - height) * 0.5f);
            rect = new Rect(left, top, left + width, top + height);
        } else {
            // Without scaling, the icon keeps its own size and is centred. The int cast truncates
            // toward zero, so an icon larger than the area gets a slightly negative offset and
            // extends past both sides.
            final int left = (int) (paddingLeft + (widthWithoutPadding - source.getWidth()) *
                    0.5f);
            final int top = (int) (paddingTop + (heightWithoutPadding - source.getHeight()) * 0.5f);
            rect = new Rect(left, top, left + source.getWidth(), top + source.getHeight());
        }
        return rect;
    }

    /**
     * Loads the drawable at most once between cleanup calls, and only when a resource is set; the
     * cast requires that resource to be a nine-patch.
     */
    private synchronized NinePatchDrawable initBackground() {
        if (mBackgroundDrawable == null && mBackgroundResource != 0) {
            mBackgroundDrawable = (NinePatchDrawable)mContext.getResources().getDrawable(
                    mBackgroundResource);
            // Draw the nine-patch without bitmap filtering
            mBackgroundDrawable.getPaint().setFilterBitmap(false);
            // A new Rect rather than the old one, so a Rect handed out earlier keeps its previous
            // values.
            mBackgroundPadding = new Rect();
            mBackgroundDrawable.getPadding(mBackgroundPadding);
        }
        return mBackgroundDrawable;
    }

    /**
     * Constrains a value to the specified min and max bounds.
     *
     * @param value The value to constrain.
     * @param min The min bound.
     * @param max The max bound.
     * @return The constrained integer.
     */
    protected static int clamp(int value, int min, int max) {
        // The minimum is tested first, so when min is greater than max the result is min; clamp(5,
        // 10, 8) returns 10.
        if (value < min) {
            return min;

        } else if (value > max) {
            return max;
        }

        return value;
    }
}
