/*
 * Turns a stream of MotionEvents into gestures. A press reports onPress; moving past the touch slop
 * starts a drag reported as onDrag steps in pixels; holding still for the long-press time reports
 * onLongPress. On release it reports onRelease, then onFling with the velocity in pixels per
 * second over the last 100 milliseconds if the touch was a drag, or onClick if it was neither a
 * drag nor a long press that was handled. A cancel reports only onRelease.
 */
package com.sonyericsson.uicomponents.util;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

/**
 * Detects presses, drags, flings, clicks and long presses.
 */
public class GestureDetector {
    private static final long VELOCITY_WINDOW = 100;
    private static final int SAMPLES = 16;

    /**
     * Receives detected gestures.
     */
    public interface GestureListener {
        void onPress(float x, float y);

        void onDrag(float dx, float dy);

        void onFling(float vx, float vy);

        void onClick(float x, float y);

        boolean onLongPress(float x, float y);

        void onRelease();
    }

    private final float mTouchSlop;
    private final long mLongPressTime;
    private final GestureListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLongPress = new Runnable() {
        public void run() {
            mLongPressHandled = mListener.onLongPress(mDownX, mDownY);
        }
    };

    private boolean mDown;
    private boolean mDragging;
    private boolean mLongPressHandled;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private final float[] mSampleX = new float[SAMPLES];
    private final float[] mSampleY = new float[SAMPLES];
    private final long[] mSampleTime = new long[SAMPLES];
    private int mSamples;

    public GestureDetector(float touchSlop, long longPressTime, GestureListener listener) {
        mTouchSlop = touchSlop;
        mLongPressTime = longPressTime;
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDown = true;
                mDragging = false;
                mLongPressHandled = false;
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mSamples = 0;
                addSample(event);
                mHandler.postDelayed(mLongPress, mLongPressTime);
                mListener.onPress(x, y);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!mDown) {
                    return false;
                }
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mHandler.removeCallbacks(mLongPress);
                }
                if (mDragging) {
                    mListener.onDrag(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                    addSample(event);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (!mDown) {
                    return false;
                }
                mDown = false;
                mHandler.removeCallbacks(mLongPress);
                mListener.onRelease();
                if (mDragging) {
                    long time = event.getEventTime();
                    int i = Math.max(0, mSamples - SAMPLES);
                    while (i < mSamples - 1 && time - mSampleTime[i % SAMPLES] > VELOCITY_WINDOW) {
                        i++;
                    }
                    float dt = Math.max(1, time - mSampleTime[i % SAMPLES]) / 1000.0f;
                    mListener.onFling((x - mSampleX[i % SAMPLES]) / dt,
                            (y - mSampleY[i % SAMPLES]) / dt);
                } else if (!mLongPressHandled) {
                    mListener.onClick(x, y);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mLongPress);
                if (mDown) {
                    mDown = false;
                    mListener.onRelease();
                }
                return true;

            default:
                return false;
        }
    }

    private void addSample(MotionEvent event) {
        int i = mSamples++ % SAMPLES;
        mSampleX[i] = event.getX();
        mSampleY[i] = event.getY();
        mSampleTime[i] = event.getEventTime();
    }
}
