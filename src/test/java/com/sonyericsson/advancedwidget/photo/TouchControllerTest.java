/*
 * Drives a TouchController directly with press, drag, release and fling calls and steps it frame
 * by frame through a Scheduler. The tests check how flings slow down and settle on whole
 * positions, how the controller snaps back at the bounds, how drags past a bound are damped, and
 * that fling speed is divided by density. The listener copies reported values into one-slot
 * arrays, which stay NaN until something is reported.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.sonyericsson.uicomponents.util.Scheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TouchControllerTest {
    private final Scheduler mScheduler = new Scheduler();
    /**
     * 240 is the density; flingIsScaledByDensityOnly compares it with 120.
     */
    private final TouchController mController = new TouchController(mScheduler, 240);
    private final float[] mStopped = {Float.NaN};
    private final float[] mFlung = {Float.NaN};
    private final float[] mSnapped = {Float.NaN, Float.NaN};

    /**
     * Each frame moves the main looper's clock 16 ms forward, running any delayed tasks that are
     * due, then runs one update of the running tasks, as a draw would.
     */
    private void run(int frames) {
        for (int i = 0; i < frames; i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(16));
            mScheduler.update();
        }
    }

    private void listenForEvents() {
        listenForEvents(mController);
    }

    private void listenForEvents(TouchController controller) {
        controller.addListener(new TouchController.Listener() {
            public void onMove(float position, float velocity) {
            }

            public void onFling(float position, float velocity) {
                mFlung[0] = velocity;
            }

            public void onStop(float position) {
                mStopped[0] = position;
            }

            public void onSnap(float oldPosition, float newPosition) {
                mSnapped[0] = oldPosition;
                mSnapped[1] = newPosition;
            }

            public void onBoundsChanged(float lowerBound, float upperBound) {
            }
        });
    }

    @Test
    public void flingSlowsAndSettlesOnAWholePositionInsideTheBounds() {
        mController.setBounds(0, 20);
        listenForEvents();
        mController.onPress(0, 0);
        // Press and release come before the fling, in the order that a drag ending in a fling
        // reports them.
        mController.onRelease();
        // An upward fling moves forward, the way an upward drag does.
        mController.onFling(0, -3000);
        run(10);
        float early = Math.abs(mController.getVelocity());
        run(300);
        assertTrue(early > Math.abs(mController.getVelocity()));
        assertEquals(0, mController.getVelocity(), 0);
        assertTrue(mStopped[0] > 2);
        // The resting place is a whole number, and the controller's current position agrees with
        // it.
        assertEquals(Math.round(mStopped[0]), mStopped[0], 0.01f);
        assertEquals(mStopped[0], mController.getCurrent(), 0.01f);
    }

    @Test
    public void flingPastTheEndSnapsBackToTheBound() {
        mController.setBounds(0, 2);
        listenForEvents();
        // No press comes before this fling, and its overshoot past 2 must come back to 2.
        mController.onFling(0, -8000);
        run(400);
        assertEquals(2, mStopped[0], 0.01f);
    }

    @Test
    public void dragPastTheLowerBoundIsDampedAndHeldWhilePressed() {
        mController.setBounds(0, 5);
        mController.onPress(0, 0);
        mController.onDrag(0, 100); // a downward drag moves backward past 0
        float past = mController.getPosition();
        // Damping keeps the overshoot smaller than the raw drag of 100 times DRAGGING_SPEED.
        assertTrue(past < 0 && past > -100 * TouchController.DRAGGING_SPEED);
        mController.snapToClosest();
        run(50);
        // While pressed, snapToClosest leaves the position where the drag put it.
        assertEquals(past, mController.getPosition(), 0);
        // A release with no fling after it, as a cancelled touch gives, snaps back by itself.
        mController.onRelease();
        run(200);
        assertEquals(0, mController.getPosition(), 0.01f);
    }

    @Test
    public void flingIsScaledByDensityOnly() {
        listenForEvents();
        mController.onFling(0, -1000);
        float at240 = mFlung[0];
        TouchController at120 = new TouchController(mScheduler, 120);
        listenForEvents(at120);
        at120.onFling(0, -1000);
        // Half the density doubles the reported speed, so the velocity is divided by density
        // alone.
        assertEquals(2 * at240, mFlung[0], 0.0001f);
    }

    @Test
    public void aFlingCutShortLeavesNoSnapDirectionToTheNext() {
        mController.setBounds(0, 20);
        listenForEvents();
        mController.onFling(0, -3000); // fast forward, locks a forward snap
        run(5);
        mController.onPress(0, 0);
        mController.onRelease();
        mController.onFling(0, 200); // slow backward fling, snaps at once
        run(1);
        assertTrue(mSnapped[1] <= mSnapped[0]);
        // The slow backward fling must snap to the whole position at or below where it was, for
        // example from 3.4 to 3, not onward in the direction of the earlier forward fling.
        assertEquals(Math.floor(mSnapped[0]), mSnapped[1], 0);
    }
}
