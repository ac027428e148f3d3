/*
 * Adds only a name and a public constructor to PausableExecutor. The rmsdkExecutor argument
 * becomes the executor whose running or queued work holds each task back before it starts.
 */
package com.peldevo.dlreader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks of book data fulfillment. They wait while this executor is paused and while
 * the RMSDK executor has work running or queued, so RMSDK work goes first.
 */
public class FulfillmentExecutor extends PausableExecutor {

    public FulfillmentExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, PausableExecutor rmsdkExecutor) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, rmsdkExecutor);
    }
}
