/*
 * Keeps client-only, static skin loading statistics: per-load start and end times, plus request,
 * success and failure counters. printStatistics derives the pending count, average load time and
 * success rate from them and logs a summary; resetStatistics clears them all.
 */
package com.zentaza.mod.util;

import com.zentaza.mod.ZentaZa;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SkinLoadingMonitor {
    
    private static final Map<String, LoadingStats> loadingStats = new ConcurrentHashMap<>();
    private static final AtomicInteger totalRequests = new AtomicInteger(0);
    private static final AtomicInteger successfulLoads = new AtomicInteger(0);
    private static final AtomicInteger failedLoads = new AtomicInteger(0);
    
    /**
     * endTime stays 0 until set, and printStatistics reads that as a load still pending.
     */
    public static class LoadingStats {
        private final long startTime;
        private long endTime;
        
        public LoadingStats(String username, int attemptNumber) {
            this.startTime = System.currentTimeMillis();
        }
        
        public long getDuration() {
            return endTime - startTime;
        }
    }
    
    public static void printStatistics() {
        int pending = 0;
        long totalDuration = 0;
        int completed = 0;
        
        for (LoadingStats stat : loadingStats.values()) {
            if (stat.endTime == 0) {
                pending++;
            } else {
                completed++;
                totalDuration += stat.getDuration();
            }
        }
        
        // Averages only completed loads, e.g. 200 and 400 ms give 300; with none completed it logs
        // 0 instead of dividing by zero.
        double avgDuration = completed > 0 ? (double) totalDuration / completed : 0;
        // Percentage of all requests, e.g. 3 successes out of 4 requests logs 75.0; pending and
        // failed requests both lower it.
        double successRate = totalRequests.get() > 0 ? 
            (double) successfulLoads.get() / totalRequests.get() * 100 : 0;
        
        ZentaZa.LOGGER.info("=== Skin Loading Statistics ===");
        ZentaZa.LOGGER.info("Total requests: {}", totalRequests.get());
        ZentaZa.LOGGER.info("Successful: {} ({}%)", successfulLoads.get(), String.format("%.1f", successRate));
        ZentaZa.LOGGER.info("Failed: {}", failedLoads.get());
        ZentaZa.LOGGER.info("Pending: {}", pending);
        ZentaZa.LOGGER.info("Average load time: {}ms", String.format("%.0f", avgDuration));
        ZentaZa.LOGGER.info("==============================");
    }
    
    public static void resetStatistics() {
        // Timing entries and all three counters are cleared together, so later summaries start
        // from zero.
        loadingStats.clear();
        totalRequests.set(0);
        successfulLoads.set(0);
        failedLoads.set(0);
        ZentaZa.LOGGER.info("Reset skin loading statistics");
    }
}
