package com.zentaza.mod.server.concurrent;

import com.zentaza.mod.platform.ZentaZaInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The save queue: one background thread that does the server's disk work (nickname file, notice
 * markers, skin folder reads, stored textures) so the game thread never waits on disk.
 *
 * <p>There is one queue for the whole run. Callers may bind {@link #submit} once and keep it, so the
 * instance is never replaced; its thread is a daemon that stays for the process. Tasks run one at a
 * time, in the order they were queued.</p>
 */
public final class ServerCacheIoExecutor {
    /** The most tasks waiting at once; past it {@link #submit} answers false. */
    static final int MAX_QUEUED = 4096;

    private static final ServerCacheIoExecutor INSTANCE = new ServerCacheIoExecutor();

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(MAX_QUEUED), task -> {
                Thread thread = new Thread(task, "ZentaZa server I/O");
                thread.setDaemon(true);
                return thread;
            });
    private volatile Thread worker;

    private ServerCacheIoExecutor() {
    }

    public static ServerCacheIoExecutor getInstance() {
        return INSTANCE;
    }

    /** Queues {@code task}; false when it was not queued (no task, or the queue is full). */
    public boolean submit(Runnable task) {
        if (task == null) {
            return false;
        }
        try {
            executor.execute(() -> {
                worker = Thread.currentThread();
                try {
                    task.run();
                } catch (RuntimeException | Error error) {
                    ZentaZaInfo.LOGGER.error("A queued server save failed", error);
                }
            });
            return true;
        } catch (RejectedExecutionException full) {
            return false;
        }
    }

    /**
     * Waits until everything queued before this call has run, at most {@code timeoutMillis}; false
     * on a timeout or when the queue cannot take the marker. Called when a server stops, before its
     * stores write their last state. From the queue's own thread it returns at once.
     */
    public boolean drain(long timeoutMillis) {
        if (Thread.currentThread() == worker) {
            return false;
        }
        CountDownLatch done = new CountDownLatch(1);
        if (!submit(done::countDown)) {
            return false;
        }
        try {
            return done.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
