/*
 * Runs WorkTask jobs on a fixed set of background threads that all take from one shared priority
 * queue. Tasks run in ascending mPriority order, and tasks of equal priority run in creation
 * order. Adding a task first drops a pending task of the same owner, so repeated requests for one
 * owner replace each other instead of piling up. shutdown interrupts the workers, and it leaves
 * queued tasks unrun.
 */
package com.sonyericsson.advancedwidget.photo;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class WorkingQueue {

    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    private static final String TAG = "WorkingQueue";
    private BlockingQueue<WorkTask> mWorkQueue;
    private ArrayList<Thread> mWorkers;

    /**
     * Lower mPriority values are taken first, so PRIO_HIGH (1) runs before PRIO_LOW (10).
     */
    public static abstract class WorkTask implements Comparable<WorkTask> {

        public static final int PRIO_HIGH = 1;
        public static final int PRIO_MEDIUM = 5;
        public static final int PRIO_LOW = 10;
        private static int sSeq = 0;

        public Object mOwner;
        public int mPriority;
        public final int mSeq;

        public WorkTask(Object owner, int prio) {
            mOwner = owner;
            mPriority = prio;
            mSeq = sSeq++;
        }

        @Override
        public int compareTo(WorkTask another) {
            // Example: a HIGH task compared with a LOW task gives 1 - 10 = -9, so the HIGH task
            // sorts first. Equal priorities fall back to mSeq, so the task created earlier goes
            // first.
            int ret = mPriority - another.mPriority;
            if (ret == 0) {
                ret = mSeq - another.mSeq;
            }
            return ret;
        }

        public abstract void execute();
    }

    private static class Worker implements Runnable {

        private final BlockingQueue<WorkTask> queue;

        public Worker(BlockingQueue<WorkTask> q) {
            queue = q;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // take blocks until a task is available. An interrupt while waiting throws and
                    // ends the thread. A thread interrupted during execute throws at its next
                    // take.
                    WorkTask work = queue.take();
                    work.execute();
                }
            } catch (InterruptedException ie) {
                // Do nothing.
            }
        }
    }

    public WorkingQueue() {
        this(1);
    }

    public WorkingQueue(int numberOfWorkers) {
        mWorkQueue = new PriorityBlockingQueue<WorkTask>();
        mWorkers = new ArrayList<Thread>();
        // With zero workers, tasks are queued but never run.
        for (int i = 0; i < numberOfWorkers; i++) {
            createWorker();
        }
    }

    /**
     * Only the threads are stopped. Pending tasks stay in the queue, and a task that is already
     * executing finishes.
     */
    public void shutdown() {
        for (Thread t : mWorkers) {
            t.interrupt();
        }
        mWorkers.clear();
    }

    private void createWorker() {
        Worker w = new Worker(mWorkQueue);
        Thread t = new Thread(w);
        // Priority 3 is below Thread.NORM_PRIORITY (5), so this work gets less CPU time than
        // normal threads.
        t.setPriority(Parameters.WORK_QUEUE_PRIORITY);
        t.start();
        mWorkers.add(t);
    }

    public synchronized void addWork(WorkTask work) {
        // Only pending tasks are replaced. A task of the same owner that a worker has already
        // taken still runs to completion.
        removeWork(work.mOwner);
        mWorkQueue.add(work);
    }

    public synchronized boolean removeWork(Object owner) {
        for (WorkTask w : mWorkQueue) {
            // Compares with equals on each pending task's owner, so a task with a null mOwner
            // would throw here. Only the first match is removed, which is enough while every add
            // goes through addWork.
            if (w.mOwner.equals(owner)) {
                mWorkQueue.remove(w);
                return true;
            }
        }
        return false;
    }
}
