/*
 * Creates threads named MEASUREMENT_THREAD that set their own Android process priority when they
 * start and then run the given task. The priority is fixed and bounded when the factory is built.
 */
package com.raltatia.datacollection.execution;

import android.os.Process;

import com.raltatia.datacollection.helpers.Logger;

import java.util.concurrent.ThreadFactory;

/**
 * A thread factory that will create a thread with a specified priority.
 */
class PriorityThreadFactory implements ThreadFactory {
    private final int priority;

    /**
     * Values below 1 or above THREAD_PRIORITY_BACKGROUND are replaced by
     * THREAD_PRIORITY_BACKGROUND and logged: 0 becomes background, and 5 is kept as given.
     */
    PriorityThreadFactory(int threadPriority) {
        if (threadPriority < 1) {
            Logger.log("PriorityThreadFactory", "Thread priority too low. Using Process.THREAD_PRIORITY_BACKGROUND;");
            this.priority = Process.THREAD_PRIORITY_BACKGROUND;
        } else if (threadPriority > Process.THREAD_PRIORITY_BACKGROUND) {
            Logger.log("PriorityThreadFactory", "Thread priority too high. Using Process.THREAD_PRIORITY_BACKGROUND;");
            this.priority = Process.THREAD_PRIORITY_BACKGROUND;
        } else {
            this.priority = threadPriority;
        }
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Runnable wrapperRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Process.setThreadPriority acts on the calling thread, so it must run inside
                    // the new thread and not in newThread. A failure is only logged, and the task
                    // still runs.
                    Process.setThreadPriority(priority);
                } catch (Throwable t) {
                    Logger.logError("PriorityThreadFactory", t);
                }
                runnable.run();
            }
        };

        Thread thread = new Thread(wrapperRunnable);
        thread.setName("MEASUREMENT_THREAD");
        return thread;
    }
}
