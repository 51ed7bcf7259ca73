/*
 * Runs BaseAsyncTask instances on one shared, statically built thread pool when the platform
 * supports choosing an executor, and otherwise falls back to the task's own execute. The pool
 * keeps five core threads, queues up to ten waiting tasks, and only starts extra threads (up to
 * 128, each stopped after one idle second) once that queue is full.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutor {

    /**
     * Has no instances; it is used only through the static executeConcurrently.
     */
    private AsyncTaskExecutor() {
    }


    private static final int CORE_POOL_SIZE = 5;
    private static final int KEEP_ALIVE = 1;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Because the queue holds only ten tasks, ThreadPoolExecutor adds threads beyond the five core
     * ones only when it is full; past 128 threads plus ten queued, the default handler rejects the
     * task with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> concurrentPoolWorkQueue =
        new LinkedBlockingQueue<Runnable>(10);

    private static final ThreadFactory concurrentThreadFactory =
        new AsyncTaskThreadFactory();

    private static final ThreadPoolExecutor concurrentExecutor
        = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TIME_UNIT, concurrentPoolWorkQueue, concurrentThreadFactory);

    static class AsyncTaskThreadFactory implements ThreadFactory {

        private final AtomicInteger count = new AtomicInteger(1);

        public AsyncTaskThreadFactory() {
        }

        @Override
        public Thread newThread(Runnable r) {
            // Numbers threads from 1 upward per factory, giving names like "AsyncTask #1",
            // "AsyncTask #2".
            return new Thread(r, "AsyncTask #" + count.getAndIncrement());
        }

    }

    @SuppressLint("NewApi")
    public static BaseAsyncTask executeConcurrently(BaseAsyncTask task) {
        // executeOnExecutor exists only from Honeycomb on, so older versions use execute and the
        // platform's default scheduling instead of this pool.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(concurrentExecutor, new Void[]{});
        } else {
            task.execute(new Void[]{});
        }
        return task;
    }
}
