package com.zentaza.mod.client.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small pool for the client's file and pixel work, off the game thread. Its queue is bounded:
 * when it is full, the work is refused with a future already failed with the bare
 * {@link RejectedExecutionException}, and nothing is thrown at the caller. A task's own failure
 * fails its future with that exception, unwrapped.
 */
public final class ClientIoExecutor {
    static final int THREADS = 2;
    static final int QUEUED = 256;

    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    private static final ThreadFactory FACTORY = task -> {
        Thread thread = new Thread(task, "ZentaZa Client IO " + THREAD_COUNT.incrementAndGet());
        // Daemon and low priority, so the pool neither keeps the game alive nor slows the frame.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    };
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(QUEUED), FACTORY, new ThreadPoolExecutor.AbortPolicy());

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private ClientIoExecutor() {
    }

    public static <T> CompletableFuture<T> supplyAsync(Callable<? extends T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            EXECUTOR.execute(() -> {
                try {
                    future.complete(task.call());
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                }
            });
        } catch (RejectedExecutionException e) {
            return CompletableFuture.failedFuture(e);
        }
        return future;
    }

    public static CompletableFuture<Void> runAsync(Runnable task) {
        return supplyAsync(() -> {
            task.run();
            return null;
        });
    }

    /** Takes no more work; what is queued still runs. */
    public static void shutdown() {
        EXECUTOR.shutdown();
    }
}
