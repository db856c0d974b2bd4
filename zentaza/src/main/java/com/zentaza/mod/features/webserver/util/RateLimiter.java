/*
 * Counts requests per client address in fixed one-minute windows and answers whether each new
 * request is within the configured limit. Counters are created on a client's first request and
 * reset once their window is over a minute old; cleanup, run separately, drops counters idle for
 * over two minutes.
 */
package com.zentaza.mod.features.webserver.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RateLimiter {
    
    private final int maxRequestsPerMinute;
    private final Map<String, RequestCounter> requestCounts = new ConcurrentHashMap<>();
    private final long windowMs = 60000; // 1 minute window
    
    public RateLimiter(int maxRequestsPerMinute) {
        this.maxRequestsPerMinute = maxRequestsPerMinute;
    }
    
    public boolean allowRequest(String clientAddress) {
        long now = System.currentTimeMillis();
        RequestCounter counter = requestCounts.computeIfAbsent(clientAddress, k -> new RequestCounter());
        
        // Holding the counter's lock makes the age check, the reset and the increment act as one
        // step.
        synchronized (counter) {
            // Reset counter if window has passed
            if (now - counter.windowStart > windowMs) {
                counter.count.set(0);
                counter.windowStart = now;
            }
            
            // Increment and check
            int currentCount = counter.count.incrementAndGet();
            // Rejected calls still raise the count: with a limit of 5, the sixth and later calls
            // in a window return false.
            return currentCount <= maxRequestsPerMinute;
        }
    }
    
    public void cleanup() {
        long now = System.currentTimeMillis();
        requestCounts.entrySet().removeIf(entry -> 
            now - entry.getValue().windowStart > windowMs * 2
        );
    }
    
    private static class RequestCounter {
        AtomicInteger count = new AtomicInteger(0);
        long windowStart = System.currentTimeMillis();
    }
}
