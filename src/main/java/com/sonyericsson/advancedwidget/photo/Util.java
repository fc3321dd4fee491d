/*
 * Static helpers for animation math. tween passes a 0-to-1 progress value through a linear, cubic
 * ease-in or mirrored cubic ease-out curve, chosen by an int constant. The five-argument linear
 * maps a value from one interval to another, and clamp bounds a value to a range.
 */
package com.sonyericsson.advancedwidget.photo;

/**
 * A collection of useful methods.
 *
 */
public class Util {

    /**
     * Type of interpolation function. 
     * 
     */
    public static final int TWEEN_LINEAR = 0;

    /**
     * Type of interpolation function. 
     * 
     */
    public static final int TWEEN_EASE_IN = 1;

    /**
     * Type of interpolation function. 
     * 
     */
    public static final int TWEEN_EASE_OUT = 2;

    /**
     * Applies the interpolation function to generate the next value in a series.
     *
     * @param type the type of interpolation function.
     * @param t the current input value in the interval 0 to 1.
     * @return the function result.
     */
    public static float tween(int type, float t) {
        // Any type other than the two ease constants falls through to linear, including unknown
        // ints.
        switch (type) {
        case TWEEN_EASE_IN:
            return easeIn(t);
        case TWEEN_EASE_OUT:
            return easeOut(t);
        default:
            return linear(t);
        }
    }

    /**
     * A linear interpolation function.
     * 
     * @param t the current input value in the interval 0 to 1.
     * @return the function result.
     */
    public static float linear(float t) {
        return t;
    }

    /**
     * An ease in interpolation function.
     * 
     * @param t the current input value in the interval 0 to 1.
     * @return the function result.
     */
    public static float easeIn(float t) {
        // Cubic curve: t = 0.5 gives 0.125, so the motion starts slowly, while 0 and 1 map to
        // themselves.
        return t * t * t;
    }

    /**
     * An ease out interpolation function. Computes an ease in function, and inverts the result.
     * 
     * @param t the current input value in the interval 0 to 1.
     * @return the function result.
     */
    public static float easeOut(float t) {
        // Mirrors the ease-in curve about the midpoint: t = 0.5 gives 1 - 0.125 = 0.875, so the
        // motion starts fast and ends slowly.
        return 1.0f - easeIn(1.0f - t);
    }

    /**
     * A 1D linear interpolation. Interpolates input value src from the interval (src0, src1) to
     * the interval (dst0, dst1).
     *
     * @param dst0 the min. destination value of the interval.
     * @param dst1 the max. destination value of the interval.
     * @param src0 the min. source value of the interval.
     * @param src1 the max. source value of the interval.
     * @param src the source value to interpolate.
     * @return the interpolated value.
     */
    public static float linear(float dst0, float dst1, float src0, float src1, float src) {
        // Nothing is clamped, so inputs outside src0..src1 extrapolate. Example: dst 0..100, src
        // 10..20 and src 15 give 5 * 100 / 10 + 0 = 50. When src0 equals src1, float division
        // yields infinity or NaN.
        return (src - src0) * (dst1 - dst0) / (src1 - src0) + dst0;
    }

    /**
     * Clamps a value to a given interval.
     * 
     * @param v the value to clamp.
     * @param min the min. value of the interval.
     * @param max the max. value of the interval.
     * @return the result.
     */
    public static float clamp(float v, float min, float max) {
        // If min exceeds max the result is always max, because the outer Math.min is applied last.
        return Math.min(Math.max(min, v), max);
    }

}
