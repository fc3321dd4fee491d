/*
 * Keeps a float position between a lower and an upper bound and moves it in response to gesture
 * callbacks. Drags call move directly. A fling starts friction dynamics driven each frame by a
 * scheduler task. Once that task slows below a threshold, it hands over to a spring task that
 * settles on a whole-number position or on a bound and then reports onStop. move lets the position
 * go past a bound by up to the rubberband length at reduced speed. Listeners are called while the
 * list is locked. mPressed blocks any new snap between onPress and onRelease.
 */
package com.sonyericsson.advancedwidget.photo;

import com.sonyericsson.uicomponents.util.FrictionDynamics;
import com.sonyericsson.uicomponents.util.GestureDetector;
import com.sonyericsson.uicomponents.util.Scheduler;
import com.sonyericsson.uicomponents.util.SpringDynamics;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to interact with a value bound by upper and lower bound values using touch.
 */
public class TouchController implements GestureDetector.GestureListener {
    // Flinging parameter tuning.
    public static final float DRAGGING_SPEED = 0.0037f;
    /**
     * Both speeds are tuned for 240 dpi and are multiplied by mDpiScaling in setFlinging.
     */
    public static final float FLING_SPEED = 0.0037f;
    public static final float FLING_ACCELERATION = 1.0f;
    public static final float FLING_FRICTION = 4.0f;

    // Rubberband parameter tuning.
    public static final float RUBBER_BAND_SPEED_MULTIPLIER = 0.3f;
    public static final float RUBBER_BAND_LENGTH = 2.0f; // Rubberband range in units
    public static final float RUBBER_BAND_FRICTION = 32.0f;
    public static final float RUBBER_BAND_STIFFNESS = 100.0f;
    public static final float RUBBER_BAND_DAMPING = 0.6f;

    // Snap tuning.
    public static final float SNAP_STIFFNESS = 50.0f;
    public static final float SNAP_DAMPING = 1.0f;

    // General tuning
    public static final float FLING_VELOCITY_THRESHOLD = 0.4f;
    /**
     * The fling task locks in a snap direction once speed exceeds the previous threshold, and
     * switches to snapping once speed drops below this one.
     */
    public static final float FLING_TO_SNAP_VELOCITY_THRESHOLD = 1.75f;
    /**
     * Passed to SpringDynamics.isAtRest to decide when the snap task ends.
     */
    public static final float SNAP_DISTANCE_TOLERANCE = 0.002f;
    public static final float SNAP_VELOCITY_TOLERANCE = 0.01f;

    public static final int DIRECTION_VERTICAL = 0;
    public static final int DIRECTION_HORIZONTAL = 1;

    protected Scheduler mScheduler;
    protected float mDpiScaling;
    protected int mDirection;
    protected float mDraggingSpeed;
    protected float mFlingSpeed;
    protected float mFlingAcceleration;
    protected float mFlingFriction;
    protected float mFlingVelocityThreshold;
    protected float mFlingToSnapVelocityThreshold;
    protected float mRubberbandSpeedMultiplier;
    protected float mRubberbandLength;
    protected float mRubberbandFriction;
    protected float mRubberbandStiffness;
    protected float mRubberbandDamping;
    protected float mSnapStiffness;
    protected float mSnapDamping;
    protected float mSnapDistanceTolerance;
    protected float mSnapVelocityTolerance;

    // Bounds
    protected float mMin;
    protected float mMax;

    // State
    protected float mPosition;
    /**
     * Holds the last step applied by move, not a time-based rate; halt, onPress, moveTo and the
     * end of a snap reset it to zero.
     */
    protected float mVelocity;
    protected boolean mPressed;
    /**
     * The whole-number target set by snap and moveTo; plain drags and flings leave it unchanged.
     */
    protected int mCurrent;

    // Listeners
    protected final List<Listener> mListeners;

    // Flinging
    protected FrictionDynamics mFlingDynamics;
    protected Scheduler.Task mFlingTask;
    // These values are added to floor(position): DOWN gives the next whole number and UP gives the
    // current floor.
    protected static final int DOWN = 1; // DOWN == going forwards
    protected static final int UP = 0; // UP == going backwards
    protected static final int NONE = -1;
    /**
     * The snap direction of the current fling; onFling clears it, so a fling cut short by a press
     * leaves none behind for the next.
     */
    protected int mSnapDirection = NONE;

    // Snapping
    protected SpringDynamics mSnapDynamics;
    protected Scheduler.Task mSnapTask;

    public interface Listener {
        public void onMove(float position, float velocity);
        public void onFling(float position, float velocity);
        public void onStop(float position);
        public void onSnap(float oldPosition, float newPosition);
        public void onBoundsChanged(float lowerBound, float upperBound);
    }

    public TouchController(float dpi) {
        this(null, dpi);
    }

    public TouchController(Scheduler scheduler, float dpi) {
        // Without a scheduler argument a private Scheduler is created.
        mScheduler = scheduler != null ? scheduler : new Scheduler();
        // For example, at 160 dpi the factor is 1.5, so dragging and fling speeds are 1.5 times
        // the 240-dpi values.
        mDpiScaling = 240.0f / dpi;
        setDirection(DIRECTION_VERTICAL);
        // This must come after mDpiScaling is set, because setFlinging multiplies by it.
        setFlinging(1.0f, 1.0f, 1.0f);
        setSnapping(1.0f, 1.0f);
        setRubberband(1.0f, 1.0f);
        setFlingVelocityThreshold(FLING_VELOCITY_THRESHOLD);
        setFlingToSnapVelocityThreshold(FLING_TO_SNAP_VELOCITY_THRESHOLD);
        setSnapDistanceTolerance(SNAP_DISTANCE_TOLERANCE);
        setSnapVelocityTolerance(SNAP_VELOCITY_TOLERANCE);

        mListeners = new ArrayList<Listener>();

        mFlingDynamics = new FrictionDynamics(FLING_FRICTION);
        // Runs once per frame while flinging; returning false ends the fling and hands control to
        // the snap task.
        mFlingTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long time) {
                // Check if we have been flung out of bounds and want to rubberband back
                if (mPosition < mMin || mPosition > mMax) {
                    mFlingDynamics.setFriction(mRubberbandFriction);
                } else {
                    mFlingDynamics.setFriction(mFlingFriction);
                }

                // Move dynamic system
                mFlingDynamics.update(time);
                // The dynamics delta goes through move, so rubberband limits apply and mPosition
                // can trail the dynamics position.
                move(mFlingDynamics.getDeltaPosition());

                // Pick a snap direction once the fling is fast enough
                float position = mPosition;
                float velocity = mFlingDynamics.getVelocity();
                float speed = Math.abs(velocity);
                float snapPosition;
                // The direction is chosen once per fling and kept until the snap or the next
                // fling resets it, even if the velocity later changes sign.
                if (mSnapDirection == NONE && speed > mFlingVelocityThreshold) {
                    mSnapDirection = velocity < 0.0f ? UP : DOWN;
                }

                // Example: position 2.3 with speed now below 1.75; a locked UP snaps to 2, DOWN
                // snaps to 3, and with no direction Math.round gives 2.
                if (speed < mFlingToSnapVelocityThreshold) {
                    // Snap to the closest current, already passed current or next current?
                    if (mSnapDirection != NONE) {
                        snapPosition = ((float) Math.floor(position)) + mSnapDirection;
                    } else {
                        snapPosition = Math.round(position);
                    }

                    // Snap!
                    snap(position, snapPosition, velocity, time);
                    mSnapDirection = NONE;
                    // If the controller is pressed, snap returns early and nothing runs after the
                    // fling stops.
                    return false;
                }

                return true;
            }
        };

        mSnapDynamics = new SpringDynamics();
        mSnapTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long time) {
                // Move dynamic system
                mSnapDynamics.update(time);
                // Each frame the position moves by the gap between the spring position and the
                // current position, so listeners see onMove as the spring settles.
                move(mSnapDynamics.getPosition() - mPosition);

                // Check if we are at rest and can stop
                if (mSnapDynamics.isAtRest(mSnapVelocityTolerance, mSnapDistanceTolerance)) {
                    mVelocity = 0.0f;

                    synchronized (mListeners) {
                        int nbrListeners = mListeners.size();
                        for (int i = 0; i < nbrListeners; i++) {
                            // Listeners receive the final resting position after the velocity is
                            // zeroed.
                            mListeners.get(i).onStop(mPosition);
                        }
                    }

                    // We are at rest, don't schedule the task anymore.
                    return false;
                }

                // This task has not yet completed
                return true;
            }
        };
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public void setFlinging(float velocity, float acceleration, float friction) {
        // The dragging and fling speeds scale with screen density; the fling exponent and friction
        // do not.
        setDraggingSpeed(velocity * DRAGGING_SPEED * mDpiScaling);
        setFlingSpeed(velocity * FLING_SPEED * mDpiScaling);
        setFlingAcceleration(acceleration * FLING_ACCELERATION);
        setFlingFriction(friction * FLING_FRICTION);
    }

    public void setSnapping(float tension, float friction) {
        // For example, tension 1.0 gives stiffness 50; damping is always SNAP_DAMPING.
        setSnapStiffness(tension * SNAP_STIFFNESS);
        setSnapDamping(SNAP_DAMPING);
    }

    public void setRubberband(float tension, float range) {
        // With tension 1 and range 1 this gives multiplier 0.3, length 2, friction 32, stiffness
        // 100 and damping 0.6. range and tension must be non-zero because each is used as a
        // divisor.
        setRubberbandSpeedMultiplier(tension * RUBBER_BAND_SPEED_MULTIPLIER);
        setRubberbandLength(range * RUBBER_BAND_LENGTH);
        setRubberbandFriction(tension * RUBBER_BAND_FRICTION / range);
        setRubberbandStiffness(tension * RUBBER_BAND_STIFFNESS / range);
        setRubberbandDamping(RUBBER_BAND_DAMPING * range / tension);
    }

    public void setDraggingSpeed(float speed) {
        mDraggingSpeed = speed;
    }

    public void setFlingSpeed(float speed) {
        mFlingSpeed = speed;
    }

    public void setFlingAcceleration(float acceleration) {
        mFlingAcceleration = acceleration;
    }

    public void setFlingFriction(float friction) {
        mFlingFriction = friction;
    }

    public void setFlingVelocityThreshold(float velocity) {
        mFlingVelocityThreshold = velocity;
    }

    public void setFlingToSnapVelocityThreshold(float velocity) {
        mFlingToSnapVelocityThreshold = velocity;
    }

    public void setSnapStiffness(float tension) {
        mSnapStiffness = tension;
    }

    public void setSnapDamping(float damping) {
        mSnapDamping = damping;
    }

    public void setSnapDistanceTolerance(float tolerance) {
        mSnapDistanceTolerance = tolerance;
    }

    public void setSnapVelocityTolerance(float tolerance) {
        mSnapVelocityTolerance = tolerance;
    }

    public void setRubberbandSpeedMultiplier(float multiplier) {
        mRubberbandSpeedMultiplier = multiplier;
    }

    public void setRubberbandLength(float range) {
        mRubberbandLength = range;
    }

    public void setRubberbandFriction(float friction) {
        mRubberbandFriction = friction;
    }

    public void setRubberbandStiffness(float tension) {
        mRubberbandStiffness = tension;
    }

    public void setRubberbandDamping(float damping) {
        mRubberbandDamping = damping;
    }

    public void setBounds(float min, float max) {
        // The bounds change without moving the current position; a position now outside waits for
        // the next snap to be pulled back.
        mMin = min;
        mMax = max;

        synchronized (mListeners) {
            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                mListeners.get(i).onBoundsChanged(min, max);
            }
        }
    }

    public int getCurrent() {
        return mCurrent;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public void halt() {
        // Stops both tasks like onPress, but leaves mPressed untouched, so later snaps still run.
        mScheduler.unscheduleRunningTask(mFlingTask);
        mScheduler.unscheduleRunningTask(mSnapTask);
        mVelocity = 0.0f;
    }

    /**
     * Moves by a certain amount. Can be used to move a certain amount instead of moving towards a certain position.
     */
    public void move(float distance) {
        float position = mPosition + distance;
        // Rubberbanding applies only when moving further outward; a move back toward the range
        // passes unchanged. Example with mMin 0: from 0.5 by -1 the raw result is -0.5, which
        // crosses the bound, so it becomes 0 + (-0.5)*0.3 = -0.15. From -0.15 by -1 it becomes
        // -0.15 + 0.3*(-1) = -0.45. Any raw result below -2 is pinned to -2.
        if (position < mMin && distance < 0.0f) {
            // Apply boundary: rubberband
            if (position < mMin - mRubberbandLength) {
                position = mMin - mRubberbandLength;
            } else {
                if (mPosition < mMin) {
                    // Reduce speed because we are applying rubberband
                    position = mPosition + mRubberbandSpeedMultiplier * distance;
                } else {
                    // We were not at a boundary but cross one now, reduce speed past the bound
                    position = mMin + (position - mMin) * mRubberbandSpeedMultiplier;
                }
            }
        } else if (position > mMax && distance > 0.0f) {
            // Apply boundary: rubberband
            if (position > mMax + mRubberbandLength) {
                position = mMax + mRubberbandLength;
            } else {
                if (mPosition > mMax) {
                    // Reduce speed because we are applying rubberband
                    position = mPosition + mRubberbandSpeedMultiplier * distance;
                } else {
                    // We were not at a boundary but cross one now, reduce speed past the bound
                    position = mMax + (position - mMax) * mRubberbandSpeedMultiplier;
                }
            }
        }
        // The velocity is the step actually applied after rubberbanding, not the requested
        // distance.
        mVelocity = position - mPosition;
        mPosition = position;

        synchronized (mListeners) {
            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                mListeners.get(i).onMove(mPosition, mVelocity);
            }
        }
    }

    public void moveTo(float position) {
        // This goes through move, so a target past a bound is rubberbanded and may not be reached
        // exactly; mCurrent still rounds the requested value.
        move(position - mPosition);
        mVelocity = 0.0f;
        mCurrent = Math.round(position);
    }

    public void snapTo(float to) {
        snap(mPosition, to, 0.0f, Scheduler.now());
    }

    protected void snapToClosest() {
        float from = mPosition;
        // Rounds to the nearest whole number; snap still replaces the target with a bound if the
        // position is outside.
        float to = Math.round(from);
        snap(from, to, 0.0f, Scheduler.now());
    }

    protected void snap(float from, float to, float velocity, long now) {
        // From outside the bounds the spring always returns to the nearest bound, ignoring the
        // target, and uses the stiffer rubberband spring.
        if (from < mMin) {
            // Snap back to lower bound
            snap(from, mMin, velocity, now, true);
        } else if (from > mMax) {
            // Snap back to upper bound
            snap(from, mMax, velocity, now, true);
        } else {
            // within bounds, just snap on
            snap(from, to, velocity, now, false);
        }
    }

    protected void snap(float from, float to, float velocity, long now, boolean withinRubberband) {
        // A press holds the position in place until release.
        if (mPressed) {
            // We aren't snapping because we are pressed
            return;
        }

        // Example: target 5.7 with mMax 4 clamps to 4, and mCurrent becomes 4.
        to = clamp(to, mMin, mMax);
        mCurrent = Math.round(to);

        if (withinRubberband) {
            mSnapDynamics.setSpring(mRubberbandStiffness, mRubberbandDamping);
        } else {
            mSnapDynamics.setSpring(mSnapStiffness, mSnapDamping);
        }
        // The spring is fully set up and started before the task is scheduled, so the first update
        // uses this start state.
        mSnapDynamics.setPosition(from);
        mSnapDynamics.setVelocity(velocity);
        mSnapDynamics.setTargetPosition(to);
        mSnapDynamics.start(now);
        mScheduler.scheduleRunningTask(mSnapTask);

        synchronized (mListeners) {
            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                mListeners.get(i).onSnap(from, to);
            }
        }
    }

    protected static float clamp(float value, float lower, float upper) {
        if (value < lower)
            return lower;
        if (value > upper)
            return upper;
        return value;
    }

    @Override
    public void onPress(float x, float y) {
        mPressed = true;
        // Stopping both tasks here means a touch immediately catches a running fling or snap.
        mScheduler.unscheduleRunningTask(mFlingTask);
        mScheduler.unscheduleRunningTask(mSnapTask);
        mVelocity = 0.0f;
    }

    @Override
    public void onDrag(float x, float y) {
        // Only the component along mDirection counts; it is negated and scaled, so a positive
        // value decreases the position.
        move(-(mDirection == DIRECTION_VERTICAL ? y : x) * mDraggingSpeed);
    }

    @Override
    public void onFling(float vx, float vy) {
        // Obtain the velocity along the scrolling direction
        float velocity = mDirection == DIRECTION_VERTICAL ? vy : vx;

        // OK, let's fling!
        mFlingDynamics.setPosition(0.0f);
        float direction = velocity < 0.0f ? -1.0f : 1.0f;
        // The sign is removed before the power, because Math.pow of a negative base with a
        // non-integer exponent gives NaN. Example: vy -500 at 240 dpi gives 1.85, and to the power
        // 1 that is still 1.85, re-signed to -1.85.
        float scaledVelocity = direction * velocity * mFlingSpeed;
        float parameterizedVelocity = direction * (float) Math.pow(scaledVelocity, mFlingAcceleration);
        // Negated so the fling moves the position the same way a drag in that direction does.
        mFlingDynamics.setVelocity(-parameterizedVelocity);
        mFlingDynamics.start(Scheduler.now());
        mSnapDirection = NONE;

        // The fling takes over from the snap that the release before it started.
        mScheduler.unscheduleRunningTask(mSnapTask);
        mScheduler.scheduleRunningTask(mFlingTask);

        synchronized (mListeners) {
            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                mListeners.get(i).onFling(mPosition, -parameterizedVelocity);
            }
        }
    }

    @Override
    public boolean onLongPress(float x, float y) {
        // Returning false leaves long presses unhandled here.
        return false;
    }

    @Override
    public void onClick(float x, float y) {
    }

    @Override
    public void onRelease() {
        // Releasing clears the flag and snaps to the closest position, so a drag or a snap that
        // the press held ends on a whole position; a fling that follows takes over.
        mPressed = false;
        snapToClosest();
    }

    public void addListener(Listener listener) {
        // The same lock guards every listener loop, so listeners are called in the order they were
        // added and never during an add or remove.
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void clearListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }


}
