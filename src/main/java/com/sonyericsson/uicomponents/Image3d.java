/*
 * Draws the bitmap through a Camera rotation about its center when rotation is enabled, and
 * otherwise falls back to plain Image drawing. The three angles are stored and applied fresh on
 * each draw rather than accumulated.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;

/**
 * This image overrides onDraw in order to show the linked image in a 3D-y way
 * The rotation of the image works only with rotating around the axes going out
 * from the center of the image.
 * 
 */
public class Image3d extends Image {

	protected Camera mCamera;

	protected float mRotationX;

	protected float mRotationY;

	protected float mRotationZ;

	protected boolean mRotationEnabled;

	/**
	 * Constructs an empty Image3d component with no id or image.
	 */
	public Image3d() {
		super();
		init();
	}

	/**
	 * Constructs an empty Image3d component with no image.
	 * 
	 * @param id
	 */
	public Image3d(String id) {
		super(id);
		init();
	}

	/**
	 * Constructs an Image3d with no id for the specified {@link Bitmap}
	 * resource. The Image3d will have a default bounding box with width and
	 * height corresponding to the Bitmap.
	 * 
	 * @param image
	 */
	public Image3d(Bitmap image) {
		super(image);
		init();
	}

	/**
	 * Constructs an Image3d for the specified {@link Bitmap} resource. The
	 * Image3d will have a default bounding box with width and height
	 * corresponding to the Bitmap.
	 * 
	 * @param id
	 * @param image
	 */
	public Image3d(String id, Bitmap image) {
		super(id, image);
		init();
	}

	private void init() {
		mCamera = new Camera();
		setRotationEnabled(true);
	}

	/**
	 * 
	 * @param enabled
	 *            set to true if component should show rotated
	 */
	public void setRotationEnabled(boolean enabled) {
		mRotationEnabled = enabled;
	}

	/**
	 * Sets the rotation of this Component. The image is rotated around its
	 * center.
	 * 
	 * @param rotationX
	 *            the rotation around the x axis
	 * @param rotationY
	 *            the rotation around the y axis
	 * @param rotationZ
	 *            the rotation around the z axis
	 */
	public void setRotation(float rotationX, float rotationY, float rotationZ) {
		this.mRotationX = rotationX;
		this.mRotationY = rotationY;
		this.mRotationZ = rotationZ;
	}

	/**
	 * 
	 * @return rotation of the image around the x axis.
	 */
	public float getRotationX() {
		return mRotationX;
	}

	/**
	 * 
	 * @return rotation of the image around the y axis.
	 */
	public float getRotationY() {
		return mRotationY;
	}

	/**
	 * 
	 * @return rotation of the image around the z axis.
	 */
	public float getRotationZ() {
		return mRotationZ;
	}

	@Override
	public void onDraw(Canvas canvas, float x, float y) {
		// Draw rotated, unless rotation has been disabled
		if (mRotationEnabled) {
			// save and restore return the camera to its unrotated state after each frame, so the
			// stored angles are absolute.
			mCamera.save();
			mCamera.rotateZ(mRotationZ);
			mCamera.rotateY(mRotationY);
			mCamera.rotateX(mRotationX);
			mCamera.getMatrix(mMatrix);
			mCamera.restore();
			float imgCenterX = getWidth() * 0.5f;
			float imgCenterY = getHeight() * 0.5f;

			// The matrix scales a bitmap point, moves the image center to the origin, rotates it,
			// then moves the center to x plus half the width. The center comes from getWidth,
			// which already includes scaling and padding.
			mMatrix.preTranslate(-imgCenterX, -imgCenterY);
			mMatrix.postTranslate(x + imgCenterX, y + imgCenterY);
			if (mScalingX != 1 || mScalingY != 1) {
				// preScale makes scaling the first step in bitmap space, which matches the scaled
				// center used in the translations.
				mMatrix.preScale(mScalingX, mScalingY);
			}
			canvas.drawBitmap(mBitmap, mMatrix, mPaint);
		} else {
			// With rotation disabled, Image's path handles scaling and mirroring; the rotated path
			// does not apply mirroring.
			super.onDraw(canvas, x, y);
		}
	}
}
