/*
 * Draws a bitmap at a scale, optionally mirrored horizontally. Its width and height are the bitmap
 * size plus padding, multiplied by the scaling factors, so every bound Component computes follows
 * the current bitmap and scale. onDraw takes the padded corner passed in by Component.draw. It
 * draws an unscaled, unmirrored bitmap directly and otherwise builds mMatrix to place it. getWidth
 * and getHeight read the bitmap itself, so bounds queries need a bitmap.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * The Image component is a simple component that can be used to display a
 * Bitmap and perform various positioning and scaling functions on it. By
 * default, the bounding box of an Image is defined by the width and height of
 * the Bitmap. Images are scaled by changing their scaling values. Scaling of
 * non-square images can be performed by adjusting the x and y scalings
 * separately. The dimensions of the Image as returned by
 * {@link Image#getWidth()} and {@link Image#getHeight()} reflect the current
 * scaling of the bitmap. Values should be set via
 * {@link Component#setPosition(float, float, float, float)} if the values
 * should be based on a pivot point.
 * 
 * The {@link Image#getWidth()} and {@link Image#getHeight()} methods return
 * values based on the dimensions of the Image bitmap.
 * 
 */
public class Image extends Component {

	protected Bitmap mBitmap;
	protected float mScalingX;
	protected float mScalingY;
	protected boolean mMirrorBitmap;
	/**
	 * Reused for every matrix draw instead of allocating one per frame; Image3d also fills it with
	 * its rotation.
	 */
	protected final Matrix mMatrix;

	/**
	 * Constructs an empty Image component with no id or image.
	 */
	public Image() {
		this(null, null);
	}

	/**
	 * Constructs an empty Image component with no image.
	 * 
	 * @param id
	 */
	public Image(String id) {
		this(id, null);
	}

	/**
	 * Constructs an Image with no id for the specified {@link Bitmap} resource.
	 * The Image will have a default bounding box with width and height
	 * corresponding to the Bitmap.
	 * 
	 * @param bitmap
	 */
	public Image(Bitmap bitmap) {
		this(null, bitmap);
	}

	/**
	 * Constructs an Image for the specified {@link Bitmap} resource. The Image
	 * will have a default bounding box with width and height corresponding to
	 * the Bitmap.
	 * 
	 * @param id
	 * @param bitmap
	 */
	public Image(String id, Bitmap bitmap) {
		super(id);
		// setBitmap can be overridden and runs here, before mMatrix is assigned and before any
		// subclass fields are initialized, so an override must not rely on them.
		setBitmap(bitmap);
		setScaling(1f, 1f);
		mMirrorBitmap = false;
		mMatrix = new Matrix();
	}

	/**
	 * Sets the internal bitmap to the specified {@link Bitmap} resource.
	 * 
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/**
	 * Returns the internal bitmap resource.
	 * 
	 * @return the image bitmap resource
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Sets whether to perform bitmap filtering when drawing.
	 * 
	 * @param filtering
	 *            set to <code>true</code> to use filtering, <code>false</code>
	 *            if not
	 */
	public void setFiltering(boolean filtering) {
		mPaint.setFilterBitmap(filtering);
	}

	/**
	 * Returns <code>true</code> if bitmap filtering is enabled on the bitmap.
	 * 
	 * @return true if filtering is enabled
	 */
	public boolean isFiltering() {
		return mPaint.isFilterBitmap();
	}

	/**
	 * Sets the scaling for this Image by setting both the x and y scaling to the
	 * same value. See {@link Image#setScaling(float, float)} for
	 * more information.
	 * 
	 * @param scaling
	 *            the scaling amount
	 */
	public void setScaling(float scaling) {
		setScaling(scaling, scaling);
	}

	/**
	 * Sets the scaling for this Image, with factors given in x and y
	 * scaling values.
	 * 
	 * @param x
	 *            the x scaling amount
	 * @param y
	 *            the y scaling amount
	 */
	public void setScaling(float x, float y) {
		mScalingX = x;
		mScalingY = y;
	}

	/**
	 * Sets the scaling so that the Image gets the given width and height
	 * 
	 * @param x
	 *            the scaled width
	 * @param y
	 *            the scaled height
	 */
	public void setScaledSize(float x, float y) {
		//Reset the scaling in order to calculate proper size
		setScaling(1, 1);
		// Scaling is reset first so getWidth returns the unscaled size. For example, a 50-pixel
		// bitmap with no padding and a target of 100 gets scaling 2.
		setScaling(x / getWidth(), y/getHeight());
	}

	/**
	 * Gets the x scaling of this Image.
	 * @return the x scaling of this Image
	 */
	public float getScalingX() {
		return mScalingX;
	}

	/**
	 * Gets the y scaling of this Image.
	 * @return the y scaling of this Image
	 */
	public float getScalingY() {
		return mScalingY;
	}

	/*
	 * Returns the width of the Image, the intrinsic width of the bitmap
	 * resource plus horizontal padding, times the current scaling value.
	 */
	@Override
	public float getWidth() {
		// Padding is added before scaling. For example, a 40-pixel bitmap with padding 5 on each
		// side at scale 2 is 100 wide.
		return (mBitmap.getWidth() + mPadding.left + mPadding.right) * mScalingX;
	}

	/*
	 * Returns the height of the Image, the intrinsic height of the bitmap
	 * resource plus vertical padding, times the current scaling value.
	 */
	@Override
	public float getHeight() {
		return (mBitmap.getHeight() + mPadding.top + mPadding.bottom) * mScalingY;
	}

	/**
	 * Renders the Image component at the position specified.
	 * 
	 * @param canvas
	 *            the Canvas where this Component should be drawn
	 * @param x
	 *            the x screen position at which to draw the bitmap
	 * @param y
	 *            the y screen position at which to draw the bitmap
	 */
	@Override
	public void onDraw(Canvas canvas, float x, float y) {

		if (mBitmap != null) {

			if (mScalingX == 1 && mScalingY == 1) {
				if (mMirrorBitmap) {
					mMatrix.setScale(-mScalingX, mScalingY);
					// A negative x scale flips the bitmap about its left edge, so translating by
					// the width puts it back in place. With the left edge at 100 and width 40,
					// bitmap pixel 0 lands at 140 and pixel 40 at 100.
					mMatrix.postTranslate(x - mPadding.left + getWidth(), y - mPadding.top);
					canvas.drawBitmap(mBitmap, mMatrix, mPaint);
				} else {
					// Drawn at x and y as given, so padding offsets the bitmap here.
					canvas.drawBitmap(mBitmap, x, y, mPaint);
				}
			} else {
				if (mMirrorBitmap) {
					mMatrix.setScale(-mScalingX, mScalingY);
					mMatrix.postTranslate(x - mPadding.left + getWidth(), y - mPadding.top);
				} else {
					mMatrix.setScale(mScalingX, mScalingY);
					// Like the unscaled path, the bitmap is drawn at x and y, inside the padding.
					mMatrix.postTranslate(x, y);
				}
				canvas.drawBitmap(mBitmap, mMatrix, mPaint);
			}
		}
	}

	/**
	 * 
	 * Shows the bitmap mirrored or not
	 * 
	 * @param mirror
	 */
	public void setMirrorBitmap(boolean mirror) {
		this.mMirrorBitmap = mirror;
	}
}
