/*
 * Checks the client IO pool's back-pressure and error paths. Every worker and queue slot is filled
 * with tasks parked on a latch, and the next submission must come back as a future that has
 * already failed instead of throwing. The latch is then released, and the test checks that the
 * pool runs new work again and hands back a task's own exception.
 */
package com.zentaza.mod.client.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ClientIoExecutorTest {
    @Test
    void aFullPoolRefusesWithAFailedFutureInsteadOfThrowing() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        List<CompletableFuture<Void>> held = new ArrayList<>();
        // Counts only the workers, so the await succeeds once each thread holds a task; the
        // remaining submissions then fill the queue.
        CountDownLatch started = new CountDownLatch(ClientIoExecutor.THREADS);
        for (int i = 0; i < ClientIoExecutor.THREADS + ClientIoExecutor.QUEUED; i++) {
            // Both threads are busy before the queue fills, so exactly the next one is refused.
            if (i == ClientIoExecutor.THREADS) assertTrue(started.await(10, TimeUnit.SECONDS));
            held.add(ClientIoExecutor.runAsync(() -> {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }));
        }
        CompletableFuture<String> refused = ClientIoExecutor.supplyAsync(() -> "never");
        // The refusal is the bare exception, so a whenComplete check on its type matches.
        Throwable[] seen = new Throwable[1];
        // The future has already failed, so whenComplete runs the action at once on this thread,
        // and seen[0] is set before the assert.
        refused.whenComplete((value, error) -> seen[0] = error);
        assertInstanceOf(RejectedExecutionException.class, seen[0]);

        release.countDown();
        // Waits until every held task has finished, so the pool is empty again before the next
        // submissions.
        CompletableFuture.allOf(held.toArray(CompletableFuture[]::new)).get(10, TimeUnit.SECONDS);
        assertEquals("done", ClientIoExecutor.supplyAsync(() -> "done").get(10, TimeUnit.SECONDS));
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> ClientIoExecutor.supplyAsync(() -> { throw new java.io.IOException("unreadable"); }).get());
        // A checked exception thrown by the supplier reaches get() wrapped in an
        // ExecutionException, with the original exception as its cause.
        assertInstanceOf(java.io.IOException.class, failed.getCause());
    }
}
