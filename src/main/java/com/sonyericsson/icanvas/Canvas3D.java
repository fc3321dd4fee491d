/*
 * Implements ICanvas on an OpenGL ES 1.0 context that setGL supplies. save, restore, the rotations
 * and translate act on the current GL matrix. Each photo is drawn as a unit square, translated and
 * scaled onto its rectangle and textured with the Picture's texture. The square's geometry lives
 * in static direct buffers built once and shared by every instance. setGL must hold a live context
 * before any call here, and drawVFadeOut draws nothing.
 */
package com.sonyericsson.icanvas;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * {@link ICanvas} implementation using OpenGL.
 *
 */
public class Canvas3D implements ICanvas {

    /**
     * 1.0 in 16.16 fixed point, which is the format GL_FIXED data uses.
     */
    private static final int ONE = 65536;

    /**
     * Corners of a unit square at z = 0: (0,0), (1,0), (1,1), (0,1).
     */
    private static final int RECT_VERTICES[] = {0, 0, 0, ONE, 0, 0, ONE, ONE, 0, 0, ONE, 0};

    /**
     * One texture coordinate per corner, so the whole texture spans the square.
     */
    private static final int RECT_TEXTURES[] = {0, 0, ONE, 0, ONE, ONE, 0, ONE};

    /**
     * Two triangles, 3-0-1 and 3-1-2, cover the quad.
     */
    private static final byte RECT_INDECES[] = {3, 0, 1, 3, 1, 2};

    private static IntBuffer mVertexBuffer;
    private static IntBuffer mTextureBuffer;
    private static ByteBuffer mIndexBuffer;
    static {
        ByteBuffer vbb = ByteBuffer.allocateDirect(RECT_VERTICES.length * 4);
        // GL reads the direct buffer as raw memory, so the ints must be stored in native byte
        // order.
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asIntBuffer();
        mVertexBuffer.put(RECT_VERTICES);
        // Rewinds to the start so GL reads from the first element.
        mVertexBuffer.position(0);

        ByteBuffer tbb = ByteBuffer.allocateDirect(RECT_TEXTURES.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        mTextureBuffer = tbb.asIntBuffer();
        mTextureBuffer.put(RECT_TEXTURES);
        mTextureBuffer.position(0);

        mIndexBuffer = ByteBuffer.allocateDirect(RECT_INDECES.length);
        mIndexBuffer.put(RECT_INDECES);
        mIndexBuffer.position(0);
    }

    private GL10 mGL;

    public void drawPhoto(Picture photo, float x0, float y0, float x1, float y1, int alpha,
            float shading) {
        int id = photo.getTexture(this);
        float a = alpha / 255f;
        // The color multiplies the texture, and the RGB channels are also scaled by alpha to suit
        // the GL_ONE source blend set in Viewer3DViewBase. Example: alpha 128 with shading 1 gives
        // a = s ≈ 0.502.
        float s = shading * a;
        mGL.glBindTexture(GL10.GL_TEXTURE_2D, id);
        mGL.glPushMatrix();
        mGL.glTranslatef(x0, y0, 0);
        // Maps the unit square onto the rectangle. Example: (10,20)-(110,70) translates to
        // (10,20), then scales by 100 by 50.
        mGL.glScalef(x1 - x0, y1 - y0, 1);
        mGL.glColor4f(s, s, s, a);

        mGL.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
        mGL.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTextureBuffer);
        // Six byte indices, forming the two triangles of the quad.
        mGL.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);

        // Resets the color so later draws are not tinted, and popping the matrix restores the
        // caller's transform.
        mGL.glColor4f(1f, 1f, 1f, 1f);
        mGL.glPopMatrix();
    }

    public void save() {
        mGL.glPushMatrix();
    }

    public void restore() {
        mGL.glPopMatrix();
    }

    public void rotateX(float degrees) {
        mGL.glRotatef(degrees, 1f, 0f, 0f);
    }

    public void rotateZ(float degrees) {
        mGL.glRotatef(degrees, 0f, 0f, 1f);
    }

    public void translate(float x, float y, float z) {
        mGL.glTranslatef(x, y, z);
    }

    public void drawVFadeOut(float y0, float y1) {
        // TODO:implement
    }

    public GL10 getGL() {
        return mGL;
    }

    /**
     * Package-private, so only classes in this package set or clear the context.
     */
    void setGL(GL10 gl) {
        mGL = gl;
    }

}
