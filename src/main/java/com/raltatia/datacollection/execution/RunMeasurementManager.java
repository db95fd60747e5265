package com.raltatia.datacollection.execution;

import android.os.Process;

import com.raltatia.datacollection.helpers.Logger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RunMeasurementManager {

    /**
     * For example, 4 cores give at most 9 concurrent measurement threads.
     */
    private static final int MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2 + 1;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private ThreadPoolExecutor executor;

    /**
     * SingletonHolder - a thread-safe lazy initialisation of RunMeasurementManager
     */
    private static final class InstanceHolder {
        private static final RunMeasurementManager INSTANCE = new RunMeasurementManager();
    }

    public static RunMeasurementManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private RunMeasurementManager() {
        // Core size 0 with a SynchronousQueue means nothing is queued: each task takes an idle
        // thread or starts a new one, tasks beyond MAX_POOL_SIZE are rejected, and idle threads
        // exit at once: a thread's Looper quits with its measurement, so no thread is reused.
        executor = new ThreadPoolExecutor(0, MAX_POOL_SIZE, 0L, KEEP_ALIVE_UNIT, new SynchronousQueue<Runnable>(),
                new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND));
    }

    public void execute(Runnable runnable) {

        // On API 18 and 19 each task gets its own unpooled thread instead of the executor.
        if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
            Thread thread = new Thread(runnable);
            thread.setName("MEAS_API19_THR");
            try{
                thread.start();
            }catch (IllegalThreadStateException e){
                Logger.logError("RunMeasurementManager", e);
            }
        } else {
            try {
                Logger.log("RunMeasurementManager", "[before] Pool size: " + executor.getPoolSize() + " corePoolSize: "+ executor.getCorePoolSize() + " Active threads: " + executor.getActiveCount());
                executor.execute(runnable);
                Logger.log("RunMeasurementManager", "[after ] Pool size: " + executor.getPoolSize() + " corePoolSize: "+ executor.getCorePoolSize() + " Active threads: " + executor.getActiveCount());
            } catch (RejectedExecutionException | NullPointerException e) {
                Logger.logError("RunMeasurementManager", e);
            }

        }
    }
}
