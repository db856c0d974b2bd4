/*
 * Splits a vertical atlas image into per-frame textures and steps through them on client ticks for
 * animated capes and skins. Each AnimationState cuts the atlas into equal-height bands, registers
 * one DynamicTexture per band, and advances its frame index in tick() from the frame delays and
 * config limits. A shared map from texture id to state caps how many animations exist at once,
 * evicting the one least recently read through getCurrentTexture. tickAll drives every state,
 * drops invalid ones, and periodically clears everything when estimated memory passes the
 * configured limit. refreshAnimation rebuilds a state from locally stored metadata and source
 * image.
 */
package com.zentaza.mod.features.animation.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.Config;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;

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

@OnlyIn(Dist.CLIENT)
public class AnimatedTextureManager {

    /**
     * Texture id to live animation. Each state in here owns its registered textures, so removal
     * must go through removeAnimation or cleanup to release them.
     */
    private static final Map<String, AnimationState> animations = new ConcurrentHashMap<>();

    /**
     * Holds one animation's frame textures and playback position. isValid is true only if every
     * kept frame was extracted and registered.
     */
    public static class AnimationState {
        private final String textureId;
        private final List<AnimationMetadata.FrameData> frames;
        private final DynamicTexture[] frameTextures;
        private final ResourceLocation[] frameResourceLocations;

        private int currentFrame = 0;
        private int tickCounter = 0;
        private boolean isValid;
        /**
         * Bytes estimated as width × height × 4 of the full source atlas, not of the kept frames.
         * It is 0 when construction fails.
         */
        private final long atlasMemoryUsage;
        /**
         * Refreshed on construction and on every getCurrentTexture call; registerAnimation evicts
         * the state with the smallest value.
         */
        private long lastAccessTime;

        public AnimationState(String textureId, NativeImage atlas, List<AnimationMetadata.FrameData> frames, int frameCount) {
            this.textureId = textureId;
            this.frames = frames;
            this.lastAccessTime = System.currentTimeMillis();

            // A single frame (frameCount 1) is treated as not animated and rejected, leaving empty
            // arrays and isValid false.
            if (atlas == null || frames == null || frames.isEmpty() || frameCount <= 1) {
                ZentaZa.LOGGER.warn("Invalid animation data for: {}", textureId);
                this.frameTextures = new DynamicTexture[0];
                this.frameResourceLocations = new ResourceLocation[0];
                this.isValid = false;

                this.atlasMemoryUsage = 0;
                return;
            }

            int maxFrames = Config.MAX_GIF_FRAMES.get();
            // With frameCount 40 and MAX_GIF_FRAMES 30, only the first 30 bands are turned into
            // textures.
            int actualFrames = Math.min(frameCount, maxFrames);

            if (actualFrames < frameCount) {
                ZentaZa.LOGGER.warn("Animation {} has {} frames, limiting to {}",
                        textureId, frameCount, actualFrames);
            }

            this.frameTextures = new DynamicTexture[actualFrames];
            this.frameResourceLocations = new ResourceLocation[actualFrames];

            long calculatedMemoryUsage = 0;
            try {
                // For a 64×320 atlas this is 64 × 320 × 4 = 81,920 bytes.
                calculatedMemoryUsage = (long) atlas.m_84982_() * atlas.m_85084_() * 4L;

                for (int i = 0; i < actualFrames; i++) {
                    // Bands are sized by the full frameCount even when fewer frames are kept, so
                    // each kept frame keeps its true height.
                    NativeImage frameImage = extractFrame(atlas, i, frameCount);
                    if (frameImage == null) {
                        throw new IOException("Failed to extract frame " + i);
                    }

                    DynamicTexture dynamicTexture = new DynamicTexture(frameImage);
                    frameTextures[i] = dynamicTexture;

                    // The sanitized id plus frame index keeps registered names distinct per frame,
                    // e.g. "cape_abc_frame_3".
                    String sanitizedId = sanitizeTextureId(textureId) + "_frame_" + i;
                    frameResourceLocations[i] = Minecraft.m_91087_().m_91097_()
                            .m_118490_(sanitizedId, dynamicTexture);
                }

                this.isValid = true;
            } catch (Exception e) {
                ZentaZa.LOGGER.error("Failed to create animation for {}", textureId, e);
                this.isValid = false;
                calculatedMemoryUsage = 0; // Reset memory usage on failure
            }
            this.atlasMemoryUsage = calculatedMemoryUsage;

            // Releases whatever frames were registered before the failure, since the state will
            // not be stored anywhere.
            if (!this.isValid) {
                cleanup();
            }
        }

        /**
         * Cuts band frameIndex out of the atlas into a new image the caller owns. Returns null on
         * any error, which makes the constructor fail.
         */
        private NativeImage extractFrame(NativeImage atlas, int frameIndex, int totalFrames) {
            try {
                // Integer division: a 64×320 atlas with 5 frames gives 64-pixel bands, and frame 2
                // starts at y = 128. Leftover rows at the bottom are skipped.
                int frameHeight = atlas.m_85084_() / totalFrames;
                int yOffset = frameIndex * frameHeight;

                NativeImage frameImage = new NativeImage(atlas.m_84982_(), frameHeight, true);
                atlas.m_85034_(0, yOffset, atlas.m_84982_(), frameHeight, frameImage);

                return frameImage;
            } catch (Exception e) {
                ZentaZa.LOGGER.error("Failed to extract frame {} from NativeImage atlas", frameIndex, e);
                return null;
            }
        }

        /**
         * Called once per client tick (50 ms). tickCounter counts ticks spent on the current frame
         * and wraps the index back to 0 after the last frame.
         */
        public void tick() {
            if (!isValid || frames.isEmpty() || frameResourceLocations.length == 0) {
                return;
            }

            tickCounter++;
            int currentFrameDelay = frames.get(currentFrame).delay();

            int maxFps = Config.MAX_ANIMATION_FPS.get();
            // With MAX_ANIMATION_FPS 20, minDelay is 50 ms, so no frame is shown shorter than that
            // before the speed multiplier is applied.
            int minDelay = 1000 / maxFps;
            currentFrameDelay = Math.max(currentFrameDelay, minDelay);

            double speedMultiplier = Config.ANIMATION_SPEED_MULTIPLIER.get();
            // Multipliers at or below 0.05 are clamped to 0.05, capping slowdown at 20×.
            if (speedMultiplier <= 0.05) speedMultiplier = 0.05;
            int finalDelay = (int) (currentFrameDelay / speedMultiplier);

            // Delay 100 ms with multiplier 0.5 gives 200 ms, which is 4 ticks. With multiplier 2.0
            // it gives 50 ms, 1 tick. Anything under 50 ms still takes at least 1 tick.
            int frameTicks = Math.max(1, finalDelay / 50);

            if (tickCounter >= frameTicks) {
                currentFrame = (currentFrame + 1) % frameResourceLocations.length;
                tickCounter = 0;
            }
        }

        /**
         * Returns null for invalid or empty states. Reading through here counts as use for
         * eviction.
         */
        public ResourceLocation getCurrentTexture() {
            if (!isValid || frameResourceLocations.length == 0) {
                return null;
            }
            this.lastAccessTime = System.currentTimeMillis();
            return frameResourceLocations[currentFrame];
        }

        public boolean isValid() {
            return isValid;
        }

        public int getCurrentFrame() {
            return currentFrame;
        }

        public int getFrameCount() {
            return frameResourceLocations.length;
        }

        public int getTickCounter() {
            return tickCounter;
        }

        public long getMemoryUsage() {
            return atlasMemoryUsage;
        }

        public long getLastAccessTime() {
            return lastAccessTime;
        }

        /**
         * Unregisters every registered location, then closes every texture. Null slots left by a
         * partial build are skipped.
         */
        public void cleanup() {
            for (ResourceLocation rl : frameResourceLocations) {
                if (rl != null) {
                    Minecraft.m_91087_().m_91097_().m_118513_(rl);
                }
            }
            for (DynamicTexture texture : frameTextures) {
                if (texture != null) {
                    texture.close();
                }
            }
        }
    }

    /**
     * Builds and stores a state for textureId, replacing any existing one. Returns null if
     * eviction finds nothing or the new state is invalid.
     */
    public static AnimationState registerAnimation(String textureId, NativeImage atlas, List<AnimationMetadata.FrameData> frames, int frameCount) {
        int maxConcurrent = Config.MAX_CONCURRENT_ANIMATIONS.get();
        // Eviction applies only to new ids; re-registering an existing id at capacity just
        // replaces it.
        if (animations.size() >= maxConcurrent && !animations.containsKey(textureId)) {
            ZentaZa.LOGGER.warn("Maximum concurrent animations ({}) reached. Evicting oldest animation.", maxConcurrent);

            // Linear scan for the smallest lastAccessTime, i.e. the animation whose frame was
            // requested longest ago.
            String oldestId = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<String, AnimationState> entry : animations.entrySet()) {
                if (entry.getValue().getLastAccessTime() < oldestTime) {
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

        // Drops and releases the previous state for this id before building the new one, so the
        // new textures are not shadowed by stale ones.
        removeAnimation(textureId);
        AnimationState state = new AnimationState(textureId, atlas, frames, frameCount);
        // Invalid states have already released their textures in the constructor, so they are
        // simply not stored.
        if (state.isValid()) {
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
        return (state != null && state.isValid()) ? state.getCurrentTexture() : null;
    }

    public static void tickAll() {
        // Iterates a snapshot of the keys, so removing invalid states inside the loop does not
        // disturb the iteration.
        for (String textureId : animations.keySet().toArray(new String[0])) {
            AnimationState state = animations.get(textureId);
            if (state != null) {
                if (state.isValid()) state.tick();
                else removeAnimation(textureId);
            }
        }

        // The memory check runs only on ticks where the counter read from the Minecraft instance
        // is a multiple of 1200.
        if (Minecraft.m_91087_().f_91065_.m_93079_() % 1200 == 0) {
            checkMemoryUsage();
        }
    }

    public static void updateInterpolation(float renderTickTime) {
    }

    public static void removeAnimation(String textureId) {
        AnimationState state = animations.remove(textureId);
        if (state != null) {
            state.cleanup();
        }
    }

    /**
     * Releases and forgets every animation; later lookups return null until animations are
     * registered again.
     */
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
        if (state != null) {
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
        // A limit of 64 MB becomes 67,108,864 bytes. Exceeding it clears all animations, not just
        // the oldest.
        long memoryLimitBytes = (long) Config.ANIMATION_MEMORY_LIMIT_MB.get() * 1024 * 1024;

        if (memoryUsage > memoryLimitBytes) {
            ZentaZa.LOGGER.warn("Animation memory usage ({} MB) exceeds limit ({} MB), cleaning up all animations",
                    memoryUsage / 1024 / 1024, memoryLimitBytes / 1024 / 1024);
            cleanup();
        }
    }

    /**
     * Lowercases the id, turns any character outside a–z, 0–9, '_', '.', '-' into '_', then
     * collapses runs of underscores. "Cape:My Cape" becomes "cape_my_cape".
     */
    private static String sanitizeTextureId(String textureId) {
        if (textureId == null) return "animated_cape";
        String sanitized = textureId.toLowerCase();
        sanitized = sanitized.replaceAll("[^a-z0-9_.-]", "_");
        sanitized = sanitized.replaceAll("_{2,}", "_");
        return sanitized;
    }

    public static String[] getAllAnimationIds() {
        return animations.keySet().toArray(new String[0]);
    }

    public static boolean refreshAnimation(String textureId) {
        // Removes every "cape_" occurrence, so "cape_abc123" looks up hash "abc123". An id of
        // exactly "cape_" gives an empty hash and returns false.
        String hash = textureId.replace("cape_", "");
        if (hash.isEmpty()) return false;

        AnimationMetadata meta = LocalAssetManager.INSTANCE.getAnimationMetadata(hash);
        BufferedImage sourceAtlasImage = LocalAssetManager.INSTANCE.getSourceImage(hash);

        if (meta != null && sourceAtlasImage != null) {
            NativeImage nativeAtlas = LocalAssetManager.convertToNativeImage(sourceAtlasImage);
            if (nativeAtlas != null) {
                try {
                    AnimationState newState = registerAnimation(textureId, nativeAtlas, meta.frames(), meta.frameCount());
                    return newState != null && newState.isValid();
                } finally {
                    nativeAtlas.close();
                }
            }
        }
        return false;
    }
}
