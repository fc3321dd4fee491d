/*
 * Draws a nine-patch bitmap stretched to a stored size rather than at the bitmap's own size.
 * setBitmap checks the chunk and builds the NinePatch. getWidth and getHeight use the stored size
 * plus padding, times scaling, and onDraw rounds the target rectangle to whole pixels.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;

/**
 * The NinePatchImage class is derived from Image, and is used to support this
 * special Android-supported format in the rendering library. A NinePatch image
 * is a bitmap that has guide values in the border data in order to tell the
 * NinePatch drawing functionality where to stretch on scale operations (see the
 * official Android documentation for details on nine-patch bitmaps). The
 * NinePatch class takes care of the drawing details for these images, but this
 * class provides scaling, position, and padding functionality, just like other
 * rendering library components.
 * 
 */
public class NinePatchImage extends Image {

	/**
	 * Destination rectangle reused on every draw. It is initialized only after Image's constructor
	 * has run, so setBitmap called from that constructor must not touch it.
	 */
	protected final Rect mRect = new Rect();

	protected NinePatch mNinePatch;

	protected float mWidth;

	protected float mHeight;

	/**
	 * Constructs a NinePatchImage component with no id and no bitmap. Use
	 * {@link Component#setPosition(float, float)} to adjust the position of this
	 * component.
	 */
	public NinePatchImage() {
		this(null, null);
	}

	/**
	 * Constructs a NinePatchImage with the given id and an internal size of
	 * (0, 0). Use {@link Component#setPosition(float, float)} to adjust the
	 * position of this component.
	 * 
	 * @param id
	 */
	public NinePatchImage(String id) {
		this(id, null, 0, 0);
	}

	/**
	 * Constructs a NinePatchImage with with the given bitmap and the default
	 * width/height (equivalent to the size of the bitmap). Use
	 * {@link Component#setPosition(float, float)} to adjust the position of this
	 * component.
	 * 
	 * @param bitmap
	 */
	public NinePatchImage(Bitmap bitmap) {
		this(null, bitmap, 0f, 0f);
	}

	/**
	 * Constructs a NinePatchImage with the given bitmap and the default
	 * width/height (equivalent to the size of the bitmap). Use
	 * {@link Component#setPosition(float, float)} to adjust the position of this
	 * component.
	 * 
	 * @param id
	 * @param bitmap
	 */
	public NinePatchImage(String id, Bitmap bitmap) {
		this(id, bitmap, 0f, 0f);
	}

	/**
	 * Constructs a NinePatchImage with the given bitmap and the given width/
	 * height dimensions. Use {@link Component#setPosition(float, float)}
	 * to adjust the position of this component.
	 * 
	 * @param bitmap
	 * @param width
	 * @param height
	 */
	public NinePatchImage(Bitmap bitmap, float width, float height) {
		this(null, bitmap, width, height);
	}

	/**
	 * Constructs a NinePatchImage with the given id, bitmap, and the given
	 * width/height dimensions. If both dimensions are 0, the size of the
	 * bitmap is used. Use {@link Component#setPosition(float, float)}
	 * to adjust the position of this component.
	 * 
	 * @param id
	 * @param bitmap
	 * @param width
	 * @param height
	 */
	public NinePatchImage(String id, Bitmap bitmap, float width, float height) {
		super(id, bitmap);

		// When both sizes are zero and a bitmap is present, the bitmap's own size is used. Any
		// other combination is taken as given, so (100, 0) yields zero height.
		if (width == 0 && height == 0 && bitmap != null) {
			setSize(bitmap.getWidth(), bitmap.getHeight());
		} else {
			setSize(width, height);
		}
		setScaling(1f, 1f);
	}

	/**
	 * Sets the internally-cached bitmap, but also prepares a
	 * {@link NinePatch} object for drawing within the Component. The bitmap
	 * must contain a nine-patch chunk; otherwise an
	 * {@link IllegalArgumentException} is thrown.
	 * 
	 * @param bitmap
	 */
	@Override
	public void setBitmap(Bitmap bitmap) {
		super.setBitmap(bitmap);
		if (bitmap != null) {
			byte[] chunk = bitmap.getNinePatchChunk();
			// A bitmap without a valid nine-patch chunk makes this throw. A null bitmap skips the
			// check and leaves mNinePatch as it was.
			if (!NinePatch.isNinePatchChunk(chunk)) {
				throw new IllegalArgumentException("Bitmap is not a nine-patch");
			}
			this.mNinePatch = new NinePatch(mBitmap, bitmap.getNinePatchChunk(), null);
		}
	}

	/**
	 * Returns the internal nine-patch bitmap resource.
	 * 
	 * @return the nine-patch bitmap resource
	 */
	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Sets the size of the Image.
	 * 
	 * @param w
	 * @param h
	 */
	public void setSize(float w, float h) {
		mWidth = w;
		mHeight = h;
	}

	@Override
	public float getWidth() {
		// Stored width plus padding, times scaling. For example, 80 plus 10 of padding at 1.5
		// gives 135.
		return (mWidth + mPadding.left + mPadding.right) * mScalingX;
	}

	@Override
	public float getHeight() {
		return (mHeight + mPadding.top + mPadding.bottom) * mScalingY;
	}

	/**
	 * Renders the NinePatchImage component at the position specified.
	 * 
	 * @param canvas
	 *            the Canvas where this Component should be drawn
	 * @param x
	 *            the x screen position at which to draw the nine-patch
	 * @param y
	 *            the y screen position at which to draw the nine-patch
	 */
	@Override
	public void onDraw(Canvas canvas, float x, float y) {
		if (mBitmap != null) {
			// The rectangle covers only the scaled stored size from the padded corner. For
			// example, x 10.4, mWidth 80 and scale 1.5 give left 10 and right round(130.4) = 130.
			mRect.set(Math.round(x), Math.round(y),
					Math.round(mWidth * mScalingX + x),
					Math.round(mHeight * mScalingY + y));
			mNinePatch.draw(canvas, mRect, mPaint);
		}
	}
}
