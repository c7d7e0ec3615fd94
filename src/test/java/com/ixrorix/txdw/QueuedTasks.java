package com.ixrorix.txdw;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Holds the app's AsyncTasks until run() gives each one a worker thread of its own. */
public final class QueuedTasks {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public QueuedTasks() {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    /** Runs the queued tasks one by one off the main thread, then their main-thread ends. */
    public void run() throws InterruptedException {
        do {
            Runnable task = tasks.poll();
            if (task != null) {
                Thread thread = new Thread(task);
                thread.start();
                thread.join();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!tasks.isEmpty());
    }
}
