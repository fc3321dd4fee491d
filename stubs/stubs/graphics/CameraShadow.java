/*
 * Stand-in for the native part of android.graphics.Camera, which Robolectric leaves empty, so that
 * Image3d's rotated thumbnails show in the tests and the start. It keeps a rotation, with save and
 * restore, and getMatrix projects the rotated plane from a viewer 576 pixels in front of it.
 * Registered in robolectric.properties.
 */
package stubs.graphics;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Deque;

@Implements(Camera.class)
public class CameraShadow {
    private static final float DISTANCE = 576;

    private float[] mRotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    private final Deque<float[]> mSaved = new ArrayDeque<float[]>();

    @Implementation
    protected void save() {
        mSaved.push(mRotation.clone());
    }

    @Implementation
    protected void restore() {
        mRotation = mSaved.pop();
    }

    @Implementation
    protected void rotateX(float degrees) {
        double a = Math.toRadians(degrees);
        rotate(new float[] {1, 0, 0, 0, cos(a), -sin(a), 0, sin(a), cos(a)});
    }

    @Implementation
    protected void rotateY(float degrees) {
        double a = Math.toRadians(degrees);
        rotate(new float[] {cos(a), 0, sin(a), 0, 1, 0, -sin(a), 0, cos(a)});
    }

    @Implementation
    protected void rotateZ(float degrees) {
        double a = Math.toRadians(degrees);
        rotate(new float[] {cos(a), -sin(a), 0, sin(a), cos(a), 0, 0, 0, 1});
    }

    /** A point (x, y) of the plane goes to R(x, y, 0), seen at DISTANCE / (DISTANCE + depth). */
    @Implementation
    protected void getMatrix(Matrix matrix) {
        float[] r = mRotation;
        matrix.setValues(new float[] {r[0], r[1], 0, r[3], r[4], 0,
                r[6] / DISTANCE, r[7] / DISTANCE, 1});
    }

    private void rotate(float[] by) {
        float[] result = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int k = 0; k < 3; k++) {
                    result[row * 3 + col] += mRotation[row * 3 + k] * by[k * 3 + col];
                }
            }
        }
        mRotation = result;
    }

    private static float cos(double angle) {
        return (float) Math.cos(angle);
    }

    private static float sin(double angle) {
        return (float) Math.sin(angle);
    }
}
