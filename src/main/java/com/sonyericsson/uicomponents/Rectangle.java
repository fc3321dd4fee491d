/*
 * Draws a rectangle filled with one color, with a set size and separate x and y scaling, at an
 * offset given at draw time. The unscaled size is kept in mRect, anchored at the origin. getWidth
 * and getHeight report that size plus padding, times the scaling. onDraw maps mRect into screen
 * coordinates in a reused RectF and draws it with the inherited paint.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

/**
 * A component which draws a rectangle.
 */
public class Rectangle extends Component {
    private final RectF mRect = new RectF();
    /**
     * Reused on every onDraw call, so drawing creates no new rectangle.
     */
    private final RectF mScreenRect = new RectF();
    protected float mScalingX;
    protected float mScalingY;

    /**
     * Create an empty rectangle without an id.
     */
    public Rectangle() {
        this(null, 0, 0);
    }

    /**
     * Create an empty rectangle with a given id.
     *
     * @param id Rectangle id
     */
    public Rectangle(String id) {
        this(id, 0, 0);
    }

    /**
     * Create a rectangle with a given size and no id.
     *
     * @param width the width
     * @param height the height
     */
    public Rectangle(float width, float height) {
        this(null, width, height);
    }

    /**
     * Create a rectangle with a given size and id.
     *
     * @param id the id
     * @param width the width
     * @param height the height
     */
    public Rectangle(String id, float width, float height) {
        super(id);
        setSize(width, height);
        setScaling(1, 1);
        // Gives opaque white by default, because setColor always forces the alpha byte to full.
        setColor(0xffffff);
        setAlpha(255);
    }

    /**
     * Set the color of the rectangle to a given color.
     *
     * @param color an RGB triple
     */
    public void setColor(int color) {
        // Color.BLACK is 0xFF000000, so the OR sets the alpha byte to 0xFF while keeping the RGB
        // bits; for example, 0x336699 becomes 0xFF336699.
        mPaint.setColor(Color.BLACK | color);
    }

    /**
     * Set the size of this rectangle.
     *
     * @param width the width
     * @param height the height
     */
    public void setSize(float width, float height) {
        mRect.set(0, 0, width, height);
    }

    /**
     * Set the same scaling of this rectangle in both directions.
     *
     * @param scaling the scaling
     */
    public void setScaling(float scaling) {
        setScaling(scaling, scaling);
    }

    /**
     * Set the scaling of this rectangle.
     *
     * @param x the x scaling
     * @param y the y scaling
     */
    public void setScaling(float x, float y) {
        mScalingX = x;
        mScalingY = y;
    }

    /**
     * Set the rectangle size after scaling. Convenience method for doing the calculations involved
     * to set a scaled size. The new size will be exactly to the given arguments, regardless of the
     * rectangle's internal size or the previous scaling factors.
     *
     * @param x the scaled width
     * @param y the scaled height
     */
    public void setScaledSize(float x, float y) {
        // Scaling is reset to 1 first so getWidth and getHeight return the unscaled size plus
        // padding; for example, width 50 and a target of 100 give an x scaling of 2.
        setScaling(1, 1);
        setScaling(x / getWidth(), y / getHeight());
    }

    /**
     * Retrieve the x scaling of this rectangle.
     *
     * @return the x scaling.
     */
    public float getScalingX() {
        return mScalingX;
    }

    /**
     * Retrieve the y scaling of this rectangle.
     *
     * @return the y scaling.
     */
    public float getScalingY() {
        return mScalingY;
    }

    @Override
    public float getWidth() {
        // Padding is added before scaling, so it is scaled too: width 10 with padding 2 and 2 at
        // scaling 2 gives 28.
        return (mRect.width() + mPadding.left + mPadding.right) * mScalingX;
    }

    @Override
    public float getHeight() {
        return (mRect.height() + mPadding.top + mPadding.bottom) * mScalingY;
    }

    @Override
    public void onDraw(Canvas canvas, float left, float top) {
        // Unit scaling skips the multiplications and gives the same result as the other branch.
        // Padding is not applied here, so it only affects the reported size.
        if (mScalingX == 1 && mScalingY == 1) {
            mScreenRect.set(mRect.left + left, mRect.top + top,
                    mRect.right + left, mRect.bottom + top);
        } else {
            // For example, mRect 0,0,10,5 with scaling 2 and 3, drawn at left 4 and top 1, gives
            // 4,1,24,16.
            mScreenRect.set(
                    mRect.left * mScalingX + left,
                    mRect.top * mScalingY + top,
                    mRect.right * mScalingX + left,
                    mRect.bottom * mScalingY + top);
        }
        canvas.drawRect(mScreenRect, mPaint);
    }
}
