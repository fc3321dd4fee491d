/*
 * A moving point slowed by friction: the velocity, in units per second, decays exponentially at
 * the friction rate, and each update moves the position by the exact distance covered since the
 * previous update.
 */
package com.sonyericsson.uicomponents.util;

/**
 * One-dimensional motion under friction.
 */
public class FrictionDynamics {
    private float mFriction;
    private float mPosition;
    private float mVelocity;
    private float mDeltaPosition;
    private long mTime;

    public FrictionDynamics(float friction) {
        mFriction = friction;
    }

    public void setFriction(float friction) {
        mFriction = friction;
    }

    public void setPosition(float position) {
        mPosition = position;
    }

    public void setVelocity(float velocity) {
        mVelocity = velocity;
    }

    public void start(long now) {
        mTime = now;
        mDeltaPosition = 0.0f;
    }

    public void update(long now) {
        float dt = (now - mTime) / 1000.0f;
        mTime = now;
        float velocity = mVelocity * (float) Math.exp(-mFriction * dt);
        mDeltaPosition = mFriction > 0.0f ? (mVelocity - velocity) / mFriction : mVelocity * dt;
        mVelocity = velocity;
        mPosition += mDeltaPosition;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getDeltaPosition() {
        return mDeltaPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }
}
