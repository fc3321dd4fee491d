/*
 * Runs Tasks on one background thread, lowest priority value first and in posting order among
 * equal priorities. onSetup runs on the posting thread, onExecute on the worker thread and onFinish
 * afterwards on the main thread. A task cancelled while queued is dropped; one cancelled while
 * running is interrupted if it was posted as interruptible, and its onFinish still runs so that it
 * can check isCanceled and release what it holds. obtain and release share one counted Worker per
 * thread priority.
 */
package com.sonyericsson.uicomponents.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A background thread executing prioritized {@link Task}s.
 */
public class Worker {

    /**
     * A unit of work posted to a {@link Worker}.
     */
    public abstract static class Task {
        private int mId;
        private int mPriority;
        private long mSequence;
        private boolean mInterruptible;
        private volatile boolean mCanceled;

        public void setId(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public boolean isCanceled() {
            return mCanceled;
        }

        /** Called on the posting thread when the task is posted. */
        public void onSetup() {
        }

        /** Called on the worker thread, or on the main thread for postOnMainThread. */
        public abstract void onExecute();

        /** Called on the main thread after onExecute. */
        public void onFinish() {
        }
    }

    private static final Map<Integer, Worker> sShared = new HashMap<Integer, Worker>();

    private final PriorityQueue<Task> mQueue = new PriorityQueue<Task>(11, (a, b) ->
            a.mPriority != b.mPriority ? Integer.compare(a.mPriority, b.mPriority)
                    : Long.compare(a.mSequence, b.mSequence));
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Thread mThread;
    private final int mPriority;
    private long mSequence;
    private Task mCurrent;
    private boolean mClosed;
    private boolean mCloseWhenEmpty;
    private int mReferences;

    /**
     * @param priority The thread priority, as given to {@link Process#setThreadPriority(int)}.
     */
    public Worker(int priority) {
        mPriority = priority;
        mThread = new Thread(this::run, "Worker-" + priority);
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Returns the shared worker of the given priority, creating it if needed.
     */
    public static Worker obtain(int priority) {
        synchronized (sShared) {
            Worker worker = sShared.get(priority);
            if (worker == null) {
                worker = new Worker(priority);
                sShared.put(priority, worker);
            }
            worker.mReferences++;
            return worker;
        }
    }

    /**
     * Gives back a worker from {@link #obtain(int)}; the last release closes it once it is empty.
     */
    public static void release(Worker worker) {
        synchronized (sShared) {
            if (--worker.mReferences <= 0 && sShared.get(worker.mPriority) == worker) {
                sShared.remove(worker.mPriority);
                worker.closeWhenEmpty();
            }
        }
    }

    public void post(Task task) {
        post(task, 0, false);
    }

    public void post(Task task, int priority) {
        post(task, priority, false);
    }

    public void post(Task task, boolean interruptible) {
        post(task, 0, interruptible);
    }

    private void post(Task task, int priority, boolean interruptible) {
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mQueue.remove(task);
            task.mCanceled = false;
            task.mPriority = priority;
            task.mInterruptible = interruptible;
            task.mSequence = mSequence++;
            task.onSetup();
            mQueue.add(task);
            notifyAll();
        }
    }

    public void postOnMainThread(Task task) {
        postOnMainThread(task, 0);
    }

    public void postOnMainThread(final Task task, int priority) {
        task.mCanceled = false;
        task.onSetup();
        mMainHandler.post(() -> {
            if (!task.isCanceled()) {
                task.onExecute();
                task.onFinish();
            }
        });
    }

    public synchronized void cancel(Task task) {
        task.mCanceled = true;
        mQueue.remove(task);
        if (task == mCurrent && task.mInterruptible) {
            mThread.interrupt();
        }
    }

    public synchronized void cancelAll() {
        while (!mQueue.isEmpty()) {
            cancel(mQueue.peek());
        }
        if (mCurrent != null) {
            cancel(mCurrent);
        }
    }

    public synchronized int getQueueSize() {
        return mQueue.size();
    }

    public synchronized boolean isQueueEmpty() {
        return mQueue.isEmpty();
    }

    /**
     * Cancels every task and ends the thread.
     */
    public synchronized void close() {
        cancelAll();
        mClosed = true;
        mThread.interrupt();
        notifyAll();
    }

    /**
     * Ends the thread once the queued tasks have run.
     */
    public synchronized void closeWhenEmpty() {
        mCloseWhenEmpty = true;
        notifyAll();
    }

    private void run() {
        Process.setThreadPriority(mPriority);
        while (true) {
            final Task task;
            synchronized (this) {
                mCurrent = null;
                while (!mClosed && mQueue.isEmpty() && !mCloseWhenEmpty) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Woken by close, or left over from an interrupted task.
                    }
                }
                if (mClosed || mQueue.isEmpty()) {
                    mClosed = true;
                    return;
                }
                task = mQueue.poll();
                mCurrent = task;
                Thread.interrupted();
            }
            task.onExecute();
            mMainHandler.post(task::onFinish);
        }
    }
}
