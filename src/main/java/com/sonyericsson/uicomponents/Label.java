/*
 * Draws a single line of text with mPaint. Whenever the text or size changes, it caches the text
 * width, ascent and descent, rounded up to whole pixels. getWidth and getHeight add padding to
 * these cached numbers, and color changes skip remeasuring.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;

/**
 * The Label class is used to display text. By default, the text is drawn
 * with white color and a font size of 16 pixels; these defaults can
 * be changed through {@link Label#setTextSize(float)} and
 * {@link Label#setTextColor(int)}, respectively. The width and height
 * values are automatically set based on the text.
 * 
 */
public class Label extends Component {

	private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;
	private static final float DEFAULT_FONT_SIZE = 16f;

	private String mText;
	private float mAscent, mDescent;
	private float mTextWidth;

	/**
	 * Constructs a Label with no id and an empty text.
	 */
	public Label() {
		this(null);
	}

	/**
	 * Constructs a Label with the given string as the label's text.
	 * 
	 * @param text
	 */
	public Label(String text) {
		// Component's constructor has already created mPaint, so measuring works here. The text is
		// first measured at the Paint's default size and measured again when setTextSize changes
		// it.
		setText(text);
		setTextSize(DEFAULT_FONT_SIZE);
		setTextColor(DEFAULT_TEXT_COLOR);
		mPaint.setAntiAlias(true);
	}

	/**
	 * Sets the text of this label.
	 * 
	 * @param text
	 *            string to be displayed on this label
	 */
	public void setText(String text) {
		// Null becomes the empty string, so mText is never null after construction. Passing the
		// current text again skips remeasuring.
		if (text == null && !"".equals(mText)) {
			mText = "";
			refreshBounds();
		} else if (text != null && !text.equals(mText)) {
			mText = text;
			refreshBounds();
		}
	}

	/**
	 * Sets the size of text of this label.
	 * 
	 * @param size
	 *            size of text
	 */
	public void setTextSize(float size) {
		if (size != mPaint.getTextSize()) {
			mPaint.setTextSize(size);
			refreshBounds();
		}
	}

	/**
	 * Sets the color of text of this label.
	 * @param argb
	 *            color of text
	 */
	public void setTextColor(int argb) {
		// Color does not affect the text metrics, so the bounds are not refreshed.
		mPaint.setColor(argb);
	}

	@Override
	public float getWidth() {
		return mTextWidth + mPadding.left + mPadding.right;
	}

	@Override
	public float getHeight() {
		return mAscent + mDescent
				+ mPadding.top + mPadding.bottom;
	}

	/**
	 * Refresh the bounds for the text given the current paint and text string.
	 * Updates the ascent, descent and text width used in layout.
	 */
	private void refreshBounds() {
		// Values are rounded up and then truncated to whole pixels. For example, an ascent of
		// -11.3 gives mAscent 12.
		mAscent = (int) Math.ceil(-mPaint.ascent());
		mDescent = (int) Math.ceil(mPaint.descent());
		mTextWidth = (int) Math.ceil(mPaint.measureText(mText));
	}

	@Override
	public void onDraw(Canvas canvas, float x, float y) {
		if (mText != null && mText.length() > 0) {
			// drawText takes the baseline as y, so adding the ascent puts the top of the text at
			// y.
			canvas.drawText(mText, x, y + mAscent, mPaint);
		}
	}
}
