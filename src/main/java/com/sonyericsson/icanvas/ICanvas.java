package com.sonyericsson.icanvas;

import javax.microedition.khronos.opengles.GL10;

/**
 * Interface for 2D and 3D drawing methods.
 *
 * 
 */
public interface ICanvas {

    /**
     * Draws the Picture into the given rectangle and applies the shading.
     *
     * @param photo the photo to draw.
     * @param x0 the left border of the rectangle.
     * @param y0 the top border of the rectangle.
     * @param x1 the right border of the rectangle.
     * @param y1 the bottom border of the rectangle.
     * @param alpha the alpha component of the drawing.
     * @param shading the shading component of the drawing.
     */
    void drawPhoto(Picture photo, float x0, float y0, float x1, float y1, int alpha, float shading);

    /**
     * Saves the current matrix and clip onto a private stack.
     */
    void save();

    /**
     * Pops the current matrix and clip off the stack and restore it to what is was when save() was
     * called.
     */
    void restore();

    /**
     * Rotates the canvas in degree clockwise around the x-axis.
     *
     * @param degrees the rotation in degree
     */
    void rotateX(float degrees);

    /**
     * Rotates the canvas in degree clockwise around the z-axis.
     *
     * @param degrees the rotation in degree
     */
    void rotateZ(float degrees);

    /**
     * Translates the canvas.
     *
     * @param x translation of the x-axis
     * @param y translation of the y-axis
     * @param z translation of the z-axis
     */
    void translate(float x, float y, float z);

    /**
     * Fades out top and bottom of the viewport.
     *
     * @param y0 the top border of the fade out area.
     * @param y1 the bottom of the fade out area.
     */
    void drawVFadeOut(float y0, float y1);

    /**
     * Returns the underlying OpenGL context for exceptional cases outside of the ICanvas API.
     *
     * @return the OpenGL context
     */
    GL10 getGL();
}
