/*
 * Singleton that posts chat refresh events on the app event bus, both on a timer and on demand.
 * start() schedules run() on a single-thread executor, first after 30 seconds and then 30 seconds
 * after each run finishes. stop() cancels the task and shuts the executor down, and a later
 * start() builds a new executor. requestRefresh() posts right away on the caller's thread, while
 * timed posts always ask to bring the chat to the foreground.
 */
package com.aldevex.chat;

import com.aldevex.chat.events.ChatStatusEvent;
import com.aldevex.events.AppEventBus;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Posts a chat refresh event every 30 seconds with a fixed delay.
 */
public class ChatNotifier implements Runnable {

    private static final String TAG = ChatNotifier.class.getSimpleName();

    private static ChatNotifier instance;
    private Future<?> future;
    private ScheduledExecutorService executor;

    private int refreshCount = 0;

    public static ChatNotifier getInstance() {
        if (instance == null) {
            instance = new ChatNotifier();
        }

        return instance;
    }

    private ChatNotifier() { }

    public void start() {
         // The initial delay is also 30 seconds, so the first timed event comes 30 seconds after
         // start() rather than at once.
         scheduleRefresh(30);
    }

    public void stop() {
        if (future != null) {
            future.cancel(true);
        }

        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public void requestRefresh(boolean bringToForeground) {
        postRefreshEvent(bringToForeground);
    }

    @Override
    public void run() {
        // Skips posting once the scheduled task has been cancelled, such as during stop().
        if (future != null && !future.isCancelled()) {
            postRefreshEvent(true);
        }
    }

    private void postRefreshEvent(boolean bringToForeground) {
        AppEventBus.postEvent(new ChatStatusEvent(false, true, bringToForeground));
    }

    private void scheduleRefresh(int initialDelay) {
        // A shut-down executor rejects new tasks, so after stop() a fresh one-thread pool is
        // created here.
        if (executor == null || executor.isShutdown()) {
            executor = new ScheduledThreadPoolExecutor(1);
        }

        future = executor.scheduleWithFixedDelay(this, initialDelay, 30, TimeUnit.SECONDS);
    }
}
