/*
 * Gates each task in beforeExecute, on the worker thread that is about to run it. That worker
 * waits on a condition under a lock while the pause flag is set or the other executor reports
 * busy. pause and resume flip the flag under the same lock, and resume wakes every waiting worker.
 */
package com.peldevo.dlreader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A ThreadPoolExecutor whose next tasks can be held back with pause() until resume(). A task
 * already running is not stopped. Built with another executor, it also holds its tasks back
 * while that executor has work running or queued.
 */
public class PausableExecutor extends ThreadPoolExecutor {

    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();
    /**
     * Written and read only while pauseLock is held, which also makes each change visible to the
     * waiting workers.
     */
    private boolean isPaused = false;

    /**
     * The executor whose work goes first, or null.
     */
    private final PausableExecutor waitFor;

    public PausableExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, null);
    }

    protected PausableExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, PausableExecutor waitFor) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.waitFor = waitFor;
    }

    /**
     * @return whether a task is running or waiting in the queue.
     */
    public boolean isBusy() {
        // An executor with one task running and an empty queue still counts as busy, as does one
        // with nothing running but a task queued.
        return getActiveCount() > 0 || !getQueue().isEmpty();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            // The other executor gives no signal when it becomes idle, so it is checked again
            // after a short wait.
            while (isPaused || (waitFor != null && waitFor.isBusy())) {
                // await releases pauseLock while waiting, so pause and resume can take the lock. A
                // resume signal ends the wait early; otherwise the loop checks again after 50 ms.
                unpaused.await(50, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            // On interruption the wait ends and the task still runs, with the worker's interrupt
            // status set again.
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * Holds back the tasks that have not started yet.
     */
    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * Lets the held back tasks run.
     */
    public void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
