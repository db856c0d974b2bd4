/*
 * Keeps one frame cache per GIF id in a static concurrent map, and each cache decodes frames on
 * demand from the vertically stacked atlas held in its GifData. getFrame converts a slice of the
 * atlas into a NativeImage, stores it, and evicts other frames once a cache holds more than the
 * limit. removeCache and cleanupAll take caches out of the map before closing their frames, and
 * getMemoryUsage estimates the pixel bytes held by all caches.
 */
package com.zentaza.mod.features.animation.util;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.ZentaZa;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-GIF frame caches, keyed by GIF id. Frames are decoded lazily from the vertical atlas and
 * owned by the cache, which closes them on eviction or cleanup.
 */
public class FramePool {
    
    /**
     * The limit applies to each GIF's cache separately, not to the pool as a whole.
     */
    private static final int MAX_CACHED_FRAMES = 100;
    private static final Map<String, FrameCache> caches = new ConcurrentHashMap<>();
    
    public static class FrameCache {
        private final String gifId;
        private final Map<Integer, NativeImage> frames;
        private final GifUtil.GifData gifData;
        private final int frameWidth;
        private final int frameHeight;
        
        public FrameCache(String gifId, GifUtil.GifData gifData) {
            this.gifId = gifId;
            this.frames = new ConcurrentHashMap<>();
            this.gifData = gifData;
            this.frameWidth = gifData.atlas().getWidth();
            // Frames are stacked top to bottom, so the width is the full atlas width and the
            // height is the atlas height divided by the frame count. Example: a 64x640 atlas with
            // 10 frames gives 64x64 frames, and a frame count of zero would throw.
            this.frameHeight = gifData.atlas().getHeight() / gifData.frameCount();
        }
        
        /**
         * Returns an image still owned by the cache. It is closed on eviction or cleanup, so
         * callers must not close or keep it.
         */
        public NativeImage getFrame(int index) {
            // Out-of-range indexes return null. A frame that fails to load also returns null and
            // is not stored, so it is tried again on the next call.
            if (index < 0 || index >= gifData.frameCount()) {
                return null;
            }
            
            NativeImage frame = frames.get(index);
            
            if (frame == null) {
                frame = loadFrame(index);
                if (frame != null) {
                    frames.put(index, frame);
                    
                    // Cleanup old frames if cache is too large
                    if (frames.size() > MAX_CACHED_FRAMES) {
                        // The index just loaded is passed along so the frame about to be returned
                        // is not closed by eviction.
                        cleanupOldFrames(index);
                    }
                }
            }
            
            return frame;
        }
        
        private NativeImage loadFrame(int index) {
            try {
                // Example: index 3 with a frame height of 64 starts at row 192 of the atlas.
                int y = index * frameHeight;
                BufferedImage frameImage = gifData.atlas().getSubimage(0, y, frameWidth, frameHeight);
                
                NativeImage nativeImage = new NativeImage(frameWidth, frameHeight, false);
                for (int py = 0; py < frameHeight; py++) {
                    for (int px = 0; px < frameWidth; px++) {
                        int rgb = frameImage.getRGB(px, py);
                        // Turns ARGB from getRGB into ABGR by keeping alpha and green and swapping
                        // the red and blue bytes. Example: 0x80112233 becomes 0x80332211.
                        int abgr = (rgb & 0xFF00FF00) | ((rgb >> 16) & 0xFF) | ((rgb & 0xFF) << 16);
                        nativeImage.m_84988_(px, py, abgr);
                    }
                }
                return nativeImage;
                
            } catch (Exception e) {
                ZentaZa.LOGGER.error("Failed to load frame {} for GIF {}", index, gifId, e);
                return null;
            }
        }
        
        private void cleanupOldFrames(int keptIndex) {
            if (frames.size() > MAX_CACHED_FRAMES) {
                // Eviction runs right after each insert past the limit, so this is normally 1. For
                // example, 101 cached frames remove one.
                int toRemove = frames.size() - MAX_CACHED_FRAMES;
                // Evicts in the map's iteration order, not by age or last use, sparing the frame
                // just loaded.
                frames.entrySet().stream()
                    .filter(entry -> entry.getKey() != keptIndex)
                    .limit(toRemove)
                    .forEach(entry -> {
                        // The entry is taken out of the map before it is closed, so later getFrame
                        // calls load a fresh copy instead of returning the closed image.
                        frames.remove(entry.getKey());
                        entry.getValue().close();
                    });
            }
        }
        
        /**
         * Closes every cached frame.
         */
        public void cleanup() {
            // The cache stays usable afterwards, because gifData is kept and frames are decoded
            // again on demand.
            frames.values().forEach(NativeImage::close);
            frames.clear();
        }
    }
    
    public static FrameCache getOrCreateCache(String gifId, GifUtil.GifData gifData) {
        // If a cache already exists for the id, it is returned and the gifData passed in is
        // ignored.
        return caches.computeIfAbsent(gifId, id -> new FrameCache(id, gifData));
    }
    
    /**
     * Returns null when no cache exists for the id and never creates one.
     */
    public static FrameCache getCache(String gifId) {
        return caches.get(gifId);
    }
    
    public static void removeCache(String gifId) {
        // The cache leaves the map before its frames are closed, so new lookups cannot reach it
        // while it is being emptied.
        FrameCache cache = caches.remove(gifId);
        if (cache != null) {
            cache.cleanup();
        }
    }
    
    public static void cleanupAll() {
        caches.values().forEach(FrameCache::cleanup);
        caches.clear();
    }
    
    public static int getCacheCount() {
        return caches.size();
    }
    
    public static long getMemoryUsage() {
        // Counts 4 bytes per pixel for each cached frame only. Example: 10 frames of 64x64 come to
        // 163840.
        return caches.values().stream()
            .mapToLong(cache -> cache.frames.size() * cache.frameWidth * cache.frameHeight * 4L)
            .sum();
    }
}
