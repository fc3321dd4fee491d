/*
 * Implements ICanvas on an Android Canvas. Save, restore, translate and rotateZ go straight to the
 * Canvas, and the z value is dropped. rotateX builds a perspective rotation with a Camera and
 * folds it into the canvas matrix. drawVFadeOut masks pixels that are already drawn with an alpha
 * gradient. getGL returns null, so Picture keeps bitmaps rather than uploading textures.
 */
package com.sonyericsson.icanvas;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import javax.microedition.khronos.opengles.GL10;

/**
 * {@link ICanvas} implementation using Android 2D graphics API
 *
 */
public class Canvas2D implements ICanvas {

    private Canvas mCanvas;
    private Paint mPaint;
    /**
     * A separate paint keeps the fade's shader and transfer mode off the photo paint.
     */
    private Paint mPaintGrad;

    private RectF mRect = new RectF();
    private Matrix mMatXRot = new Matrix();
    private Matrix mMatCanvas = new Matrix();
    private Camera mCamera = new Camera();

    /**
     * Creates a 2D canvas that wraps an Android 2D
     * {@link android.graphics.Canvas}.
     *
     * @param canvas a {@link android.graphics.Canvas} object that will draw to
     * us
     */
    public Canvas2D(Canvas canvas) {
        mCanvas = canvas;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaintGrad = new Paint();
    }

    public void save() {
        mCanvas.save();
    }

    public void restore() {
        mCanvas.restore();
    }

    public void translate(float x, float y, float z) {
        // A 2D canvas has no depth, so z is ignored.
        mCanvas.translate(x, y);
    }

    public void rotateZ(float z) {
        mCanvas.rotate(z);
    }

    public void drawPhoto(Picture photo, float x0, float y0, float x1, float y1,
            int alpha, float shading) {
        // shading has no effect in this implementation; only alpha is applied.
        mPaint.setAlpha(alpha);
        mRect.set(x0, y0, x1, y1);
        // A null source rectangle draws the whole bitmap, scaled into mRect.
        mCanvas.drawBitmap(photo.getBitmap(), null, mRect, mPaint);
    }

    public void rotateX(float x) {
        mCamera.save();
        mCamera.rotateX(x);
        mCamera.getMatrix(mMatXRot);
        mCanvas.getMatrix(mMatCanvas);
        // postConcat gives canvas × rotation, so points are rotated in the current local
        // coordinates before the existing transform applies.
        mMatXRot.postConcat(mMatCanvas);
        mCanvas.setMatrix(mMatXRot);
        // Restoring the camera makes each rotateX start from an unrotated camera, so rotations
        // accumulate only in the canvas matrix.
        mCamera.restore();
    }

    public void drawVFadeOut(float y0, float y1) {
        // Opaque white at y0 fades to fully transparent at y1, and the CLAMP mode holds those end
        // values beyond the two lines.
        LinearGradient lg = new LinearGradient(0, y0, 0, y1, 0xFFFFFFFF, 0,
                Shader.TileMode.CLAMP);
        mPaintGrad.setShader(lg);
        // DST_IN keeps destination pixels scaled by the gradient's alpha, so existing content
        // fades out toward y1.
        mPaintGrad.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The fade direction follows the order of y0 and y1. Example: y0 = 200 and y1 = 100 take
        // the else branch and mask 0..200, which is opaque at 200 and cleared at 100 and above.
        if (y0 < y1) {
            mCanvas.drawRect(0, y0, mCanvas.getWidth(), mCanvas.getHeight(), mPaintGrad);
        } else {
            mCanvas.drawRect(0, 0, mCanvas.getWidth(), y0, mPaintGrad);
        }
    }

    public GL10 getGL() {
        return null;
    }

}
