/*
 * A unit mass on a damped spring pulled toward a target position. The stiffness is the spring
 * constant and the damping the damping ratio, 1 being critical. update integrates in steps of at
 * most two milliseconds so that long frames stay stable.
 */
package com.sonyericsson.uicomponents.util;

/**
 * One-dimensional damped spring motion.
 */
public class SpringDynamics {
    private static final float MAX_STEP = 0.002f;

    private float mStiffness;
    private float mDamping;
    private float mPosition;
    private float mVelocity;
    private float mTarget;
    private long mTime;

    public void setSpring(float stiffness, float damping) {
        mStiffness = stiffness;
        mDamping = damping;
    }

    public void setPosition(float position) {
        mPosition = position;
    }

    public void setVelocity(float velocity) {
        mVelocity = velocity;
    }

    public void setTargetPosition(float target) {
        mTarget = target;
    }

    public void start(long now) {
        mTime = now;
    }

    public void update(long now) {
        float dt = (now - mTime) / 1000.0f;
        mTime = now;
        float friction = 2.0f * mDamping * (float) Math.sqrt(mStiffness);
        while (dt > 0.0f) {
            float step = Math.min(dt, MAX_STEP);
            mVelocity += (-mStiffness * (mPosition - mTarget) - friction * mVelocity) * step;
            mPosition += mVelocity * step;
            dt -= step;
        }
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public boolean isAtRest(float velocityTolerance, float distanceTolerance) {
        return Math.abs(mVelocity) < velocityTolerance
                && Math.abs(mPosition - mTarget) < distanceTolerance;
    }
}
