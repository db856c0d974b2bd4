/*
 * Turns a vertical strip of animation frames into one registered texture per frame and steps
 * through those frames over time. registerAnimation builds an AnimationState, which slices the
 * atlas with extractFrame and registers each slice through m_118490_. The state is then stored in
 * a shared map keyed by texture id. tickAll advances every stored state and drops invalid ones,
 * and getCurrentFrameTexture returns the frame to draw. The map is capped by
 * MAX_CONCURRENT_ANIMATIONS, which evicts the least recently drawn entry, and by
 * ANIMATION_MEMORY_LIMIT_MB, which clears it entirely; every removal releases textures through
 * AnimationState.cleanup.
 */
package com.zentaza.mod.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.Config;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.util.GifUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Splits animated atlases into per-frame textures and advances them each tick.
 */
@OnlyIn(Dist.CLIENT)
public class AnimatedTextureManager {

    /**
     * Holds only valid states: registerAnimation stores a state only when isValid() is true, and
     * tickAll removes any state that is not valid.
     */
    private static final Map<String, AnimationState> animations = new ConcurrentHashMap<>();

    public static class AnimationState {
        private final String textureId;
        private final List<GifUtil.FrameData> frames;
        private final DynamicTexture[] frameTextures;
        private final ResourceLocation[] frameResourceLocations;
        private int currentFrame = 0;
        private int tickCounter = 0;
        private boolean isValid;
        /**
         * Estimated from the full atlas size, not from the frames actually kept.
         */
        private final long atlasMemoryUsage;
        /**
         * Refreshed by getCurrentTexture; registerAnimation evicts the entry with the smallest
         * value.
         */
        private long lastAccessTime;

        public AnimationState(String textureId, NativeImage atlas, List<GifUtil.FrameData> frames, int frameCount) {
            this.textureId = textureId;
            this.frames = frames;
            this.lastAccessTime = System.currentTimeMillis();

            // Fewer than two frames is treated as not animated, so the state is built invalid with
            // empty arrays and registerAnimation discards it.
            if(atlas == null || frames == null || frames.isEmpty() || frameCount <= 1) {
                ZentaZa.LOGGER.warn("Invalid animation data for: {}", textureId);
                this.frameTextures = new DynamicTexture[0];
                this.frameResourceLocations = new ResourceLocation[0];
                this.isValid = false;
                this.atlasMemoryUsage = 0;
                return;
            }

            int maxFrames = Config.MAX_GIF_FRAMES.get();
            // Capping keeps only the first frames. Slicing below still divides by the full
            // frameCount, so with 30 frames and a cap of 20 the last 10 slices are never
            // extracted.
            int actualFrames = Math.min(frameCount, maxFrames);

            if(actualFrames < frameCount) {
                ZentaZa.LOGGER.warn("Animation {} has {} frames, limiting to {}",
                        textureId, frameCount, actualFrames);
            }

            this.frameTextures = new DynamicTexture[actualFrames];
            this.frameResourceLocations = new ResourceLocation[actualFrames];

            long memoryUsage = 0;
            try {
                // Four bytes per pixel: a 64 by 640 atlas gives 163,840 bytes.
                memoryUsage = (long) atlas.m_84982_() * atlas.m_85084_() * 4;

                for(int i = 0; i < actualFrames; i++) {
                    NativeImage frameImage = extractFrame(atlas, i, frameCount);
                    // Any failed frame aborts the whole animation. The catch below releases the
                    // frames already registered, and cleanup skips slots that are still null.
                    if(frameImage == null) {
                        throw new IOException("Failed to extract frame " + i);
                    }

                    DynamicTexture dynamicTexture = new DynamicTexture(frameImage);
                    frameTextures[i] = dynamicTexture;

                    String frameKey = sanitizeTextureId(textureId) + "_frame_" + i;
                    frameResourceLocations[i] = Minecraft.m_91087_().m_91097_()
                            .m_118490_(frameKey, dynamicTexture);
                }

                this.isValid = true;
                ZentaZa.LOGGER.info("Successfully created animation {} with {} frames", textureId, actualFrames);

            } catch (Exception e) {
                ZentaZa.LOGGER.error("Failed to create animation for {}", textureId, e);
                this.isValid = false;
                memoryUsage = 0;
                // Releases only the frames created before the failure, and atlasMemoryUsage is
                // then set to zero.
                cleanup();
            }
            this.atlasMemoryUsage = memoryUsage;
        }

        /**
         * Extracts a single frame from the animated atlas.
         * @param atlas The full animated strip/atlas
         * @param frameIndex The frame to extract (0-based)
         * @param totalFrames Total number of frames in the atlas
         */
        private NativeImage extractFrame(NativeImage atlas, int frameIndex, int totalFrames) {
            try {
                int fullWidth = atlas.m_84982_();
                int fullHeight = atlas.m_85084_();

                // Calculate frame height (atlas is a vertical strip)
                int frameHeight = fullHeight / totalFrames;
                // Integer division drops leftover rows: a 645-pixel-high atlas with 10 frames
                // gives frameHeight 64, leaves 5 rows unused, and starts frame 3 at y 192.
                int yOffset = frameIndex * frameHeight;

                // Extract the sub-region for this frame
                NativeImage frameImage = new NativeImage(fullWidth, frameHeight, true);

                // Copy pixels from the atlas at the correct Y offset
                atlas.m_85034_(0, yOffset, fullWidth, frameHeight, frameImage);

                return frameImage;

            } catch (Exception e) {
                ZentaZa.LOGGER.error("Failed to extract frame {} from NativeImage atlas", frameIndex, e);
                // Returning null lets the constructor turn this into an IOException for the whole
                // animation.
                return null;
            }
        }

        public void tick() {
            // Invalid or empty states never advance, so currentFrame stays 0.
            if(!isValid || frames.isEmpty() || frameResourceLocations.length == 0) {
                return;
            }

            tickCounter++;

            int currentFrameDelay = frames.get(currentFrame).delay();

            int maxFps = Config.MAX_ANIMATION_FPS.get();
            int minDelay = 1000 / maxFps;
            // With MAX_ANIMATION_FPS 20, minDelay is 50. A 100 ms frame delay then stays at 100,
            // while a 30 ms delay is raised to 50.
            currentFrameDelay = Math.max(currentFrameDelay, minDelay);

            double speedMultiplier = Config.ANIMATION_SPEED_MULTIPLIER.get();
            // Multipliers at or below 0.05 are clamped, which limits slowdown to 20 times and
            // keeps the delay from becoming infinite or negative.
            if(speedMultiplier <= 0.05) speedMultiplier = 0.05;
            int finalDelay = (int) (currentFrameDelay / speedMultiplier);

            // Converts milliseconds into calls of tick at 50 ms each, never fewer than one. At
            // speed 1.0, 100 ms gives 2, so the frame advances on every second call; at speed 0.5
            // the delay becomes 200 ms, which gives 4 calls.
            int frameTicks = Math.max(1, finalDelay / 50);

            if(tickCounter >= frameTicks) {
                // Wraps by the number of registered frames, so a capped animation loops over only
                // the frames that were kept.
                currentFrame = (currentFrame + 1) % frameResourceLocations.length;
                tickCounter = 0;
            }
        }

        public ResourceLocation getCurrentTexture() {
            if(!isValid || frameResourceLocations.length == 0) {
                return null;
            }

            // Reading the frame counts as use for eviction, so animations that are being drawn are
            // kept over ones that are not.
            this.lastAccessTime = System.currentTimeMillis();

            return frameResourceLocations[currentFrame];
        }

        public boolean isValid() { return isValid; }
        public int getCurrentFrame() { return currentFrame; }
        public int getFrameCount() { return frameResourceLocations.length; }
        public int getTickCounter() { return tickCounter; }
        public long getMemoryUsage() { return atlasMemoryUsage; }
        public long getLastAccessTime() { return lastAccessTime; }

        /**
         * Called from the constructor on failure and from every removal path; it does not remove
         * the state from the map itself.
         */
        public void cleanup() {
            for(ResourceLocation rl : frameResourceLocations) {
                if(rl != null) {
                    Minecraft.m_91087_().m_91097_().m_118513_(rl);
                }
            }
            for(DynamicTexture texture : frameTextures) {
                if(texture != null) {
                    texture.close();
                }
            }
            ZentaZa.LOGGER.debug("Cleaned up animation: {}", textureId);
        }
    }

    public static AnimationState registerAnimation(String textureId, NativeImage atlas, List<GifUtil.FrameData> frames, int frameCount) {
        int maxConcurrent = Config.MAX_CONCURRENT_ANIMATIONS.get();
        // Eviction happens only when a new id arrives at capacity; re-registering an existing id
        // replaces that entry below instead.
        if(animations.size() >= maxConcurrent && !animations.containsKey(textureId)) {
            ZentaZa.LOGGER.warn("Maximum concurrent animations ({}) reached. Evicting oldest animation.", maxConcurrent);
            String oldestId = null;
            long oldestTime = Long.MAX_VALUE;

            // Picks the entry with the smallest lastAccessTime, which is the one drawn least
            // recently.
            for(Map.Entry<String, AnimationState> entry : animations.entrySet()) {
                if(entry.getValue().getLastAccessTime() < oldestTime) {
                    oldestTime = entry.getValue().getLastAccessTime();
                    oldestId = entry.getKey();
                }
            }

            if (oldestId != null) {
                ZentaZa.LOGGER.info("Evicting animation: {}", oldestId);
                removeAnimation(oldestId);
            } else {
                ZentaZa.LOGGER.error("Could not find an animation to evict. Registration of {} failed.", textureId);
                return null;
            }
        }

        // Releases any earlier state for the same id before the new state registers frames under
        // the same keys.
        removeAnimation(textureId);

        AnimationState state = new AnimationState(textureId, atlas, frames, frameCount);
        // Invalid states are not stored, and a failed constructor has already released its own
        // frames.
        if(state.isValid()) {
            animations.put(textureId, state);
            return state;
        }
        ZentaZa.LOGGER.error("Failed to register animation: {}", textureId);
        return null;
    }

    public static AnimationState getAnimation(String textureId) {
        return animations.get(textureId);
    }

    public static boolean hasAnimation(String textureId) {
        AnimationState state = animations.get(textureId);
        return state != null && state.isValid();
    }

    public static ResourceLocation getCurrentFrameTexture(String textureId) {
        AnimationState state = animations.get(textureId);
        return state != null && state.isValid() ? state.getCurrentTexture() : null;
    }

    public static void tickAll() {
        // Iterates over a snapshot of the keys so that removals inside the loop leave the
        // iteration unchanged. Each state is re-read in case it was removed in the meantime.
        for (String textureId : animations.keySet().toArray(new String[0])) {
            AnimationState state = animations.get(textureId);
            if (state == null) continue;

            if (state.isValid()) {
                state.tick();
            } else {
                removeAnimation(textureId);
            }
        }

        // Runs the memory check only when f_91065_.m_93079_() is a multiple of 1200.
        if(Minecraft.m_91087_().f_91065_.m_93079_() % 1200 == 0) {
            checkMemoryUsage();
        }
    }

    public static void updateInterpolation(float renderTickTime) {
        // Not currently used
    }

    public static void removeAnimation(String textureId) {
        // Removing the entry from the map before cleanup means a second call for the same id finds
        // nothing and releases nothing twice.
        AnimationState state = animations.remove(textureId);
        if(state != null) {
            state.cleanup();
            ZentaZa.LOGGER.debug("Removed animation: {}", textureId);
        }
    }

    public static void cleanup() {
        ZentaZa.LOGGER.info("Cleaning up {} animations", animations.size());
        animations.values().forEach(AnimationState::cleanup);
        animations.clear();
    }

    public static int getActiveCount() {
        return animations.size();
    }

    public static void debugAnimationStatus(String textureId) {
        AnimationState state = animations.get(textureId);
        if(state != null) {
            ZentaZa.LOGGER.info("Animation {} - Current frame: {}/{}, Tick counter: {}, Valid: {}",
                    textureId, state.getCurrentFrame(), state.getFrameCount(),
                    state.getTickCounter(), state.isValid());
        } else {
            ZentaZa.LOGGER.info("No animation found for: {}", textureId);
        }
    }

    public static long getEstimatedMemoryUsage() {
        return animations.values().stream()
                .mapToLong(AnimationState::getMemoryUsage)
                .sum();
    }

    private static void checkMemoryUsage() {
        long memoryUsage = getEstimatedMemoryUsage();
        // A limit of 64 gives 67,108,864 bytes.
        long memoryLimitBytes = Config.ANIMATION_MEMORY_LIMIT_MB.get() * 1024L * 1024L;

        // Going over the limit drops every animation, not just the oldest, and nothing here
        // rebuilds them.
        if(memoryUsage > memoryLimitBytes) {
            ZentaZa.LOGGER.warn("Animation memory usage ({} MB) exceeds limit ({} MB), cleaning up all animations",
                    memoryUsage / 1024 / 1024, memoryLimitBytes / 1024 / 1024);
            cleanup();
        }
    }

    private static String sanitizeTextureId(String textureId) {
        if (textureId == null) return "animated_cape";
        // Lowercases the id, turns every character other than a-z, 0-9, underscore, dot and hyphen
        // into an underscore, then collapses runs of underscores. For example, Cape:AB CD becomes
        // cape_ab_cd.
        return textureId.toLowerCase()
                .replaceAll("[^a-z0-9_.-]", "_")
                .replaceAll("_{2,}", "_");
    }

    public static String[] getAllAnimationIds() {
        return animations.keySet().toArray(new String[0]);
    }

    public static boolean refreshAnimation(String textureId) {
        // replace removes every occurrence of cape_, not only a leading one, so cape_abc gives
        // abc. An id that is exactly cape_ leaves an empty hash and returns false.
        String hash = textureId.replace("cape_", "");
        if (hash.isEmpty()) return false;

        LocalSkinManager.AnimationMetadata meta = LocalSkinManager.INSTANCE.getAnimationMetadata(hash);
        BufferedImage sourceAtlasImage = LocalSkinManager.INSTANCE.getSourceImage(hash);

        if (meta == null || sourceAtlasImage == null) {
            return false;
        }

        NativeImage nativeAtlas = LocalSkinManager.convertToNativeImage(sourceAtlasImage);

        if (nativeAtlas == null) {
            return false;
        }

        // The atlas is closed whether or not registration succeeds. AnimationState does not keep
        // it, only the per-frame images it creates from it.
        try {
            AnimationState newState = registerAnimation(textureId, nativeAtlas, meta.frames(), meta.frameCount());
            return newState != null && newState.isValid();
        } finally {
            nativeAtlas.close();
        }
    }
}
