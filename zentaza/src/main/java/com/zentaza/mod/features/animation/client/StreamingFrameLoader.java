/*
 * Decodes single frames of a GIF file on demand and keeps decoded frames in a per-texture cache
 * with a byte budget. getOrCreateCache hands out one FrameCache per texture id. getFrame returns a
 * cached frame by index or decodes that frame from the file, converts it from ARGB to the
 * NativeImage pixel order, and records its size. Before each decode, the oldest cached frames are
 * closed and dropped until usage is back under 64 MB. removeCache and cleanupAll close every
 * cached image.
 */
package com.zentaza.mod.features.animation.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.ZentaZa;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class StreamingFrameLoader {

    /**
     * Per-cache budget checked before each decode; a cache can exceed it by the frames loaded
     * since the last check.
     */
    private static final int MAX_MEMORY_MB = 64;

    /**
     * Texture id to its frame cache.
     */
    private static final Map<String, FrameCache> frameCache = new ConcurrentHashMap<>();

    /**
     * Frames are kept in insertion order; the queue head is the oldest loaded frame and the first
     * to be evicted.
     */
    public static class FrameCache {

        private final Queue<CachedFrame> frames = new LinkedList<>();
        private final Path gifPath;
        private final AtomicLong memoryUsage = new AtomicLong(0);

        public FrameCache(Path gifPath) {
            this.gifPath = gifPath;
        }

        /**
         * Returned images stay owned by this cache and are closed on eviction or cleanup, so
         * callers must not close them.
         */
        public NativeImage getFrame(int frameIndex) {
            CachedFrame cached = findCachedFrame(frameIndex);
            if (cached != null) {
                cached.lastAccess = System.currentTimeMillis();
                return cached.image;
            }

            return loadFrameAsync(frameIndex);
        }

        /**
         * Linear scan by frame index; returns the first match or null.
         */
        private CachedFrame findCachedFrame(int frameIndex) {
            return frames.stream()
                    .filter(frame -> frame.frameIndex == frameIndex)
                    .findFirst()
                    .orElse(null);
        }

        /**
         * Reopens the GIF file and creates a fresh reader for every miss, decoding only the
         * requested index. Returns null on I/O failure, and that frame is not cached.
         */
        private NativeImage loadFrameAsync(int frameIndex) {
            // Eviction runs before the new frame is counted, so the frame about to load is never
            // evicted by this call.
            evictOldFramesIfNeeded();

            ImageReader reader = null;
            try (InputStream in = Files.newInputStream(gifPath);
                 ImageInputStream iis = ImageIO.createImageInputStream(in)) {
                // Takes the first registered GIF reader; the reader is disposed in the finally
                // block whether or not the read succeeds.
                reader = ImageIO.getImageReadersByFormatName("gif").next();
                reader.setInput(iis);

                BufferedImage frame = reader.read(frameIndex);
                NativeImage nativeImage = convertToNativeImage(frame);

                CachedFrame cachedFrame = new CachedFrame(frameIndex, nativeImage);
                // Appended at the tail, so it becomes the last candidate for eviction regardless
                // of later access.
                frames.offer(cachedFrame);
                memoryUsage.addAndGet(calculateImageSize(nativeImage));

                return nativeImage;

            } catch (IOException e) {
                ZentaZa.LOGGER.error("Failed to load frame {}", frameIndex, e);
                return null;
            } finally {
                if (reader != null) {
                    reader.dispose();
                }
            }
        }

        /**
         * Drops frames from the head in load order until usage is at or under the budget or the
         * queue is empty.
         */
        private void evictOldFramesIfNeeded() {
            long currentMemory = memoryUsage.get();
            long maxMemory = MAX_MEMORY_MB * 1024L * 1024L;

            while (currentMemory > maxMemory && !frames.isEmpty()) {
                CachedFrame oldest = frames.poll();
                if (oldest != null) {
                    oldest.image.close();
                    memoryUsage.addAndGet(-calculateImageSize(oldest.image));
                    currentMemory = memoryUsage.get();
                }
            }
        }

        private static long calculateImageSize(NativeImage image) {
            return (long) image.m_84982_() * image.m_85084_() * 4L;
        }

        /**
         * Copies pixel by pixel into a new image that the caller owns.
         */
        private static NativeImage convertToNativeImage(BufferedImage bufferedImage) {
            int width = bufferedImage.getWidth();
            int height = bufferedImage.getHeight();

            NativeImage nativeImage = new NativeImage(width, height, true);

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = bufferedImage.getRGB(x, y);

                    int a = (argb >> 24) & 0xFF;
                    int r = (argb >> 16) & 0xFF;
                    int g = (argb >> 8) & 0xFF;
                    int b = argb & 0xFF;

                    // Swaps red and blue: ARGB 0xFF112233 becomes 0xFF332211.
                    int abgr = (a << 24) | (b << 16) | (g << 8) | r;

                    nativeImage.m_84988_(x, y, abgr);
                }
            }

            return nativeImage;
        }

        /**
         * Closes every cached image and resets the byte count to 0; the cache can still load
         * frames afterwards.
         */
        public void cleanup() {
            for (CachedFrame frame : frames) {
                frame.image.close();
            }
            frames.clear();
            memoryUsage.set(0);
        }
    }

    public static class CachedFrame {

        final int frameIndex;
        final NativeImage image;
        long lastAccess;

        public CachedFrame(int frameIndex, NativeImage image) {
            this.frameIndex = frameIndex;
            this.image = image;
            this.lastAccess = System.currentTimeMillis();
        }
    }

    /**
     * If a cache already exists for the id, it is returned and gifPath is ignored, so the path
     * from the first call stays in use.
     */
    public static FrameCache getOrCreateCache(String textureId, Path gifPath) {
        return frameCache.computeIfAbsent(textureId, k -> new FrameCache(gifPath));
    }

    public static void removeCache(String textureId) {
        FrameCache cache = frameCache.remove(textureId);
        if (cache != null) {
            cache.cleanup();
        }
    }

    public static void cleanupAll() {
        frameCache.values().forEach(FrameCache::cleanup);
        frameCache.clear();
    }

    public static long getTotalMemoryUsage() {
        return frameCache.values().stream()
                .mapToLong(cache -> cache.memoryUsage.get())
                .sum();
    }
}
