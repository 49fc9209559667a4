/*
 * Runs tasks on one cached thread pool. A delayed task waits on a single handler thread, which is
 * made on the first delayed call and then only forwards the task to the pool when its delay ends.
 */
package cn.uc.paysdk.lib.thread;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared background threads. A delayed task waits on a handler thread, then runs in the
 * pool.
 */
public class ThreadPool {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static Handler delayHandler;

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    public static void execute(final Runnable task, long delayMs) {
        // The lock makes sure that concurrent first calls start only one HandlerThread.
        synchronized (ThreadPool.class) {
            if (delayHandler == null) {
                HandlerThread thread = new HandlerThread("ThreadPoolDelay");
                thread.start();
                delayHandler = new Handler(thread.getLooper());
            }
        }
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                execute(task);
            }
        }, delayMs);
    }
}
