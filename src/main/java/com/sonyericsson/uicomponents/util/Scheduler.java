/*
 * Drives Tasks by time. Running tasks advance once on each update, which the view calls from
 * onDraw; delayed tasks run every given number of milliseconds on the main thread's own timer.
 * Each task is given the current time of now() and stays scheduled while it returns true.
 */
package com.sonyericsson.uicomponents.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedules frame-driven and periodic tasks.
 */
public class Scheduler {

    /**
     * A task advanced by a {@link Scheduler}.
     */
    public interface Task {
        /**
         * @param now The current time, in milliseconds of {@link Scheduler#now()}.
         * @return True to stay scheduled, false when the task has ended.
         */
        boolean onUpdate(long now);
    }

    private final List<Task> mRunningTasks = new ArrayList<Task>();
    private final List<Runnable> mDelayedTasks = new ArrayList<Runnable>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @return Milliseconds of the uptime clock.
     */
    public static long now() {
        return SystemClock.uptimeMillis();
    }

    public void scheduleRunningTask(Task task) {
        if (!mRunningTasks.contains(task)) {
            mRunningTasks.add(task);
        }
    }

    public void unscheduleRunningTask(Task task) {
        mRunningTasks.remove(task);
    }

    /**
     * Advances every running task once; tasks scheduled meanwhile start on the next update.
     */
    public void update() {
        long now = now();
        for (Task task : new ArrayList<Task>(mRunningTasks)) {
            if (mRunningTasks.contains(task) && !task.onUpdate(now)) {
                mRunningTasks.remove(task);
            }
        }
    }

    /**
     * Runs the task on the main thread every interval milliseconds while it returns true.
     */
    public void scheduleDelayedTask(final Task task, final long interval) {
        Runnable runnable = new Runnable() {
            public void run() {
                if (task.onUpdate(now())) {
                    mHandler.postDelayed(this, interval);
                } else {
                    mDelayedTasks.remove(this);
                }
            }
        };
        mDelayedTasks.add(runnable);
        mHandler.postDelayed(runnable, interval);
    }

    public void unscheduleAllDelayedTasks() {
        for (Runnable runnable : mDelayedTasks) {
            mHandler.removeCallbacks(runnable);
        }
        mDelayedTasks.clear();
    }
}
