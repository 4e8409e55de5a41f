/*
 * Extends AsyncTask so that every subclass started through executeTask runs on one process-wide
 * thread pool instead of the default executor, using low-priority threads named with a running
 * counter.
 */
package com.evnelia.app.cross.stitch.album;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MultiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes follow the core count: on a 4-core device the pool keeps 5 threads and may grow
     * to 7.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT + 3;
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(1024);
    public static Executor executor = null;
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AlxMultiTask #" + threadCount.getAndIncrement());
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    };

    public static void initExecutor() {
        // With a queue of 1024 slots, the pool only grows past its core size once that queue is
        // full, and extra threads end after 10 idle seconds.
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 10, TimeUnit.SECONDS, workQueue, threadFactory);
    }

    // Runs the task on the shared pool, creating it on first use
    public void executeTask(Params... params) {
        if (executor == null){
            initExecutor();
        }
        super.executeOnExecutor(executor, params);
    }

}
