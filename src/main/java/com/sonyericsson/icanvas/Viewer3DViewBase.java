/*
 * GL surface view base class that drives subclass drawing through one Canvas3D. onSurfaceCreated
 * sets fixed GL state and hands the context to the canvas. onSurfaceChanged builds a perspective
 * frustum sized to the viewport. onDrawFrame resets the modelview matrix so that points at z = 0
 * land on screen pixels with the origin at the top left, then calls onDraw(ICanvas).
 * onSurfaceDestroyed clears the context.
 */
package com.sonyericsson.icanvas;

import android.content.Context;

import com.sonyericsson.advancedwidget.framework.AdvWidgetGLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base class for a view that is capable of drawing images and videos using OpenGL. The drawing is
 * driven by (user) gesture events and animations.
 *
 * 
 */
public abstract class Viewer3DViewBase extends AdvWidgetGLSurfaceView implements IViewerView {

    private int mViewportWidth;
    private int mViewportHeight;
    /**
     * The camera distance, set equal to the viewport width.
     */
    private int mZ;

    private Canvas3D mCanvas = new Canvas3D();

    /**
     * The constructor.
     * It Initializes a viewer 3D view base that is capable of drawing images and videos using
     * OpenGL.
     *
     * @param context Android context
     */
    public Viewer3DViewBase(Context context) {
        super(context);
    }

    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Together with the frustum, this maps pixel (x, y, 0) to eye (2x - W, 2y - H, -2W), which
        // projects onto the near plane at (x - W/2, y - H/2). Example: x = 0 lands on the left
        // edge, and x = W lands on the right edge.
        gl.glScalef(2, 2, 2);
        gl.glTranslatef(-mViewportWidth / 2f, -mViewportHeight / 2f, -mZ);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        onDraw(mCanvas);
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
        mViewportWidth = w;
        mViewportHeight = h;
        mZ = w;
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // bottom = h/2 and top = -h/2 flip y so that it grows downward, as on a 2D canvas. Near is
        // w and far is 4w, so the photo plane at depth 2w leaves room for z translations on both
        // sides.
        gl.glFrustumf(-w / 2f, w / 2f, h / 2f, -h / 2f, mZ, mZ * 4);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0, 0, 0, 0);
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        // Culling is disabled, so the winding never hides a photo that has been rotated to show
        // its back.
        gl.glFrontFace(GL10.GL_CW);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glShadeModel(GL10.GL_SMOOTH);
        // Without depth testing, later draws paint over earlier ones, so the drawing order decides
        // what overlaps what.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // A GL_ONE source factor expects premultiplied color, which Canvas3D.drawPhoto provides by
        // scaling RGB by alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mCanvas.setGL(gl);
    }

    public void onSurfaceDestroyed(GL10 gl) {
        // Clears the context, so getGL returns null and Picture keeps bitmaps until a new surface
        // is created.
        mCanvas.setGL(null);
    }

    protected abstract void onDraw(ICanvas canvas);

    public void postInvalidate(int delay) {
        postInvalidateDelayed(delay);
    }

    @Override
    public ICanvas getCanvas() {
        // Returns the same Canvas3D that onDrawFrame draws with, so Picture.setBitmap can reach
        // the live GL context through it.
        return mCanvas;
    }

}
