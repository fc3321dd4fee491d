/*
 * Shows one of two bitmaps depending on whether a touch is holding it down, and reports a
 * completed tap to subclasses. onTouchEvent decides whether a gesture started on the button, using
 * the screen corner cached by the last draw (mScreenX/mScreenY) plus the touch padding. It then
 * drives the pressed flag through setPressed, which fires onPress or onRelease only when the state
 * really changes. Those hooks call updateImage to swap the bitmap. A tap reaches onClick only when
 * the finger lifts inside the padded area. Hit tests therefore reflect where the button was last
 * drawn.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.view.MotionEvent;

/**
 * The Button is a component that differs between a "pressed" and "released"
 * state, using a set of bitmaps. The button calls
 * {@link Button#onClick(float, float)} whenever the button is clicked (or
 * "tapped" in touch-based systems); subclasses should implement
 * {@link Button#onClick(float, float)} to perform whatever logic is needed to
 * support a button press. By default, the touchable area of the button is the
 * same as its bounds, but this area can be extended by the touch padding
 * methods (see {@link Button#setTouchPadding(int, int, int, int)}).
 * 
 */
public abstract class Button extends Image {

	protected Bitmap mReleasedImage;

	protected Bitmap mPressedImage;

	/**
	 * mPressed selects which state image updateImage shows. mActive records that the current
	 * gesture began inside the padded touch area; only then do later events of that gesture change
	 * anything.
	 */
	protected boolean mPressed, mActive;
	/**
	 * Extra pixels added outward on each side of the hit rectangle in containsTouch. They do not
	 * change drawing or the reported width and height, and negative values shrink the area.
	 */
	protected int mPadLeft, mPadTop, mPadRight, mPadBottom;

	/**
	 * Constructs a button with the same image for all states. The button will
	 * have a default bounding box with width and height corresponding to the
	 * image and an origin of (0, 0).
	 * 
	 * @param image
	 */
	public Button(Bitmap image) {
		// One bitmap serves both states, so pressing changes no pixels, but onPress, onRelease and
		// onClick still fire.
		this(image, image);
	}

	/**
	 * Constructs a button with the specified images to be used for the "pressed"
	 * and "released" states. The button will have a default bounding box with
	 * width and height corresponding to the image and an origin of (0, 0).
	 * 
	 * @param released
	 * @param pressed
	 */
	public Button(Bitmap released, Bitmap pressed) {
		// The released bitmap goes to Image first so the bounds are known. setStateImages then
		// stores both images, and since mPressed starts false the released image stays showing.
		super(released);
		setStateImages(released, pressed);
	}

	/**
	 * Sets the images to a single bitmap for the "pressed" and "released"
	 * states; See {@link Button#setStateImages(Bitmap, Bitmap)}
	 * 
	 * @param image
	 */
	public void setStateImages(Bitmap image) {
		setStateImages(image, image);
	}

	/**
	 * Sets the images to the specified bitmap resources for the "released" and
	 * "pressed" states, respectively. The method will also cause the button to
	 * change its image to show the new state image based on the current pressed
	 * state.
	 * 
	 * @param releasedImage
	 * @param pressedImage
	 */
	public void setStateImages(Bitmap releasedImage, Bitmap pressedImage) {
		mReleasedImage = releasedImage;
		mPressedImage = pressedImage;
		// Refreshing here keeps the shown bitmap in step with the current state, so swapping
		// images while the button is held shows the new pressed image at once.
		updateImage();
	}

	/**
	 * Gets the pressed state bitmap resource for this button.
	 * 
	 * @return the pressed state bitmap
	 */
	public Bitmap getPressedImage() {
		return mPressedImage;
	}

	/**
	 * Gets the released state bitmap resource for this button.
	 * 
	 * @return the released state bitmap
	 */
	public Bitmap getReleasedImage() {
		return mReleasedImage;
	}

	/**
	 * Set the padding for the touchable area of the button. The padding is
	 * given in pixels on all four sides of the bounds.
	 * <p>
	 * This method is equivalent to calling {@link Button#setTouchPadding(int,
	 * int, int, int)} with all four parameters having the value {@code
	 * padding}.
	 * 
	 * @param padding
	 *            button-specific padding in pixels
	 */
	public void setTouchPadding(int padding) {
		setTouchPadding(padding, padding, padding, padding);
	}

	/**
	 * Set the padding for the touchable area of the button. The padding is
	 * given in pixels on all four sides of the bounds, as measured from the
	 * screen position of the button.
	 * 
	 * @param left
	 *            pixels to add to the left edge of this button's bounds when
	 *            determining whether a click is within the button
	 * @param top
	 *            pixels to add to the top edge of this button's bounds when
	 *            determining whether a click is within the button
	 * @param right
	 *            pixels to add to the right edge of this button's bounds when
	 *            determining whether a click is within the button
	 * @param bottom
	 *            pixels to add to the bottom edge of this button's bounds when
	 *            determining whether a click is within the button
	 */
	public void setTouchPadding(int left, int top, int right, int bottom) {
		mPadLeft = left;
		mPadTop = top;
		mPadRight = right;
		mPadBottom = bottom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new gesture resets mActive, so a press that starts outside the padded area is
			// ignored until the next ACTION_DOWN.
			mActive = containsTouch(x, y);
			if (mActive) {
				// Coordinates handed to the hooks are relative to the button's top-left corner as
				// last drawn. For example, a touch at x 130 on a button drawn at mScreenX 100
				// arrives as 30.
				setPressed(x - mScreenX, y - mScreenY, true);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mActive) {
				// The flag is cleared directly rather than through setPressed, so onRelease is not
				// fired twice. onClick therefore runs while the pressed bitmap is still set, and
				// the explicit onRelease below swaps it back.
				mPressed = false;
				// A click counts only if the finger lifts inside the padded area. Dragging out and
				// lifting gives a release without a click.
				if (containsTouch(x, y)) {
					onClick(x - mScreenX, y - mScreenY);
				}
				onRelease(x - mScreenX, y - mScreenY);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mActive) {
				setPressed(x - mScreenX, y - mScreenY, false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mActive) {
				// Sliding off the padded area releases the button and sliding back presses it
				// again, each change firing onPress or onRelease once through setPressed.
				setPressed(x - mScreenX, y - mScreenY, containsTouch(x, y));
			}
			break;
		}
		// Returning mActive makes Component.touchEvent stop at this button for the whole gesture
		// it started, so siblings and this button's children never see those events.
		return mActive;
	}

	/**
	 * Sets the button to be in the pressed or released state.
	 * 
	 * @param pressed
	 *            true if the button should be in the pressed state, false
	 *            otherwise
	 * @param x
	 *            the x-coordinate of the touch action that pressed or released
	 *            the button
	 * @param y
	 *            the y-coordinate of the touch action that pressed or released
	 *            the button
	 */
	public void setPressed(float x, float y, boolean pressed) {
		// Calls that repeat the current state are ignored, which keeps onPress and onRelease from
		// firing on every move event.
		if (pressed != mPressed) {
			mPressed = pressed;
			if (pressed) {
				onPress(x, y);
			} else {
				onRelease(x, y);
			}
		}
	}

	/**
	 * Queries whether the button is in the pressed or released state.
	 * 
	 * @return true if the button is in the pressed state, false otherwise
	 */
	public boolean isPressed() {
		return mPressed;
	}

	/**
	 * Called whenever the button is pressed. The default implementation
	 * changes the image to the pressed image.
	 * 
	 * @param x
	 *            the x-coordinate of click relative to the button's position,
	 *            as returned from {@link Button#getX()}
	 * @param y
	 *            the y-coordinate of click relative to the button's position,
	 *            as returned from {@link Button#getY()}
	 */
	public void onPress(float x, float y) {
		updateImage();
	}

	/**
	 * Called whenever the button is released. The default implementation
	 * changes the image to the released image.
	 * 
	 * @param x
	 *            the x-coordinate of click relative to the button's position,
	 *            as returned from {@link Button#getX()}
	 * @param y
	 *            the y-coordinate of click relative to the button's position,
	 *            as returned from {@link Button#getY()}
	 */
	public void onRelease(float x, float y) {
		updateImage();
	}

	/**
	 * Called whenever the button is clicked by the user. The button will still
	 * show the pressed image when this method is invoked.
	 * 
	 * @param x
	 *            the x-coordinate of click relative to the button's position,
	 *            as returned from {@link Button#getX()}
	 * @param y
	 *            the y-coordinate of click relative to the button's position,
	 *            as returned from {@link Button#getY()}
	 */
	public abstract void onClick(float x, float y);

	// Helper method to set the internal bitmap based on the button's state.
	protected void updateImage() {
		// Image width and height follow this bitmap, so pressed and released images of different
		// sizes change the button's bounds and its hit area.
		setBitmap(mPressed ? mPressedImage : mReleasedImage);
	}

	/**
	 * Hit test in screen coordinates with inclusive edges. For example, mScreenX 100, width 40,
	 * mPadLeft 5 and mPadRight 10 accept x from 95 to 150.
	 */
	public boolean containsTouch(float x, float y) {
		float left = mScreenX - mPadLeft;
		float top = mScreenY - mPadTop;
		float right = mScreenX + getWidth() + mPadRight;
		float bottom = mScreenY + getHeight() + mPadBottom;
		return (x >= left) && (y >= top) && (x <= right) && (y <= bottom);
	}
}
