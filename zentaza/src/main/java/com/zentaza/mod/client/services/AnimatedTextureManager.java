package com.zentaza.mod.client.services;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.platform.MinecraftCompat;
import com.zentaza.mod.platform.MinecraftTextureUploads;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Frames of animated cape textures. An atlas of 2:1 frames stacked downwards is split into one
 * texture per frame the first time it is asked for; the frame shown follows the clock and each
 * frame's delay. The least recently used animations are released past a limit.
 */
@OnlyIn(Dist.CLIENT)
public final class AnimatedTextureManager {
    private static final AnimatedTextureManager INSTANCE = new AnimatedTextureManager();
    private static final int MAX_ANIMATIONS = 16;
    /** The delay of each frame of an atlas that carries no timing, in milliseconds. */
    private static final int DEFAULT_DELAY = 50;

    /** By atlas, in order of last use. */
    private final Map<Identifier, Animation> animations = new LinkedHashMap<>(16, 0.75f, true);

    /** {@code owned} is false when the atlas is its own single frame, which belongs to its owner. */
    private record Animation(Identifier[] frames, int[] delays, long total, boolean owned) {
        Identifier frameAt(long millis) {
            long time = millis % total;
            for (int i = 0; i < frames.length; i++) {
                time -= delays[i];
                if (time < 0) return frames[i];
            }
            return frames[frames.length - 1];
        }
    }

    private AnimatedTextureManager() {
    }

    public static AnimatedTextureManager getInstance() {
        return INSTANCE;
    }

    /** The frame of this atlas to draw now; empty while its pixels cannot be read. */
    public Optional<Identifier> getAnimationFrame(Identifier atlas) {
        return getAnimationFrame(atlas, () -> null);
    }

    /**
     * The frame of this atlas to draw now, timed by {@code timing} (asked for only when the atlas
     * is split), else 50 ms a frame. An atlas of one frame is its own frame.
     */
    public synchronized Optional<Identifier> getAnimationFrame(Identifier atlas, Supplier<AnimationMetadata> timing) {
        Animation animation = animations.get(atlas);
        if (animation == null) {
            animation = split(atlas, timing.get());
            if (animation == null) return Optional.empty();
            animations.put(atlas, animation);
            while (animations.size() > MAX_ANIMATIONS) {
                Iterator<Animation> oldest = animations.values().iterator();
                release(oldest.next());
                oldest.remove();
            }
        }
        return Optional.of(animation.frameAt(System.currentTimeMillis()));
    }

    /** Releases every frame texture, when the session ends or the game closes. */
    public synchronized void clear() {
        animations.values().forEach(AnimatedTextureManager::release);
        animations.clear();
    }

    @Nullable
    private static Animation split(Identifier atlas, @Nullable AnimationMetadata timing) {
        if (!(Minecraft.getInstance().getTextureManager().getTexture(atlas) instanceof DynamicTexture texture)
                || texture.getPixels() == null) {
            return null;
        }
        NativeImage pixels = texture.getPixels();
        int width = pixels.getWidth();
        int frameHeight = width / 2;
        int count = frameHeight < 1 ? 0 : pixels.getHeight() / frameHeight;
        if (count <= 1) return new Animation(new Identifier[] {atlas}, new int[] {1}, 1, false);
        // The saved timing picks the frames and their order; indexes past the atlas are skipped.
        List<AnimationMetadata.FrameData> frames = new ArrayList<>();
        if (timing != null && timing.frames() != null) {
            for (AnimationMetadata.FrameData frame : timing.frames()) {
                if (frame.index() >= 0 && frame.index() < count) frames.add(frame);
            }
        }
        if (frames.isEmpty()) {
            for (int i = 0; i < count; i++) frames.add(new AnimationMetadata.FrameData(DEFAULT_DELAY, i));
        }
        Identifier[] locations = new Identifier[frames.size()];
        int[] delays = new int[frames.size()];
        long total = 0;
        for (int i = 0; i < locations.length; i++) {
            int top = frames.get(i).index() * frameHeight;
            NativeImage frame = new NativeImage(width, frameHeight, true);
            for (int y = 0; y < frameHeight; y++) {
                for (int x = 0; x < width; x++) {
                    MinecraftCompat.INSTANCE.setPixel(frame, x, y, MinecraftCompat.INSTANCE.getPixel(pixels, x, top + y));
                }
            }
            String path = "animated/" + atlas.getNamespace() + "/" + atlas.getPath() + "_frame_" + i;
            locations[i] = Identifier.fromNamespaceAndPath("zentaza", path);
            Minecraft.getInstance().getTextureManager().register(locations[i], MinecraftTextureUploads.create(() -> path, frame));
            delays[i] = Math.max(1, frames.get(i).delay());
            total += delays[i];
        }
        return new Animation(locations, delays, total, true);
    }

    private static void release(Animation animation) {
        if (!animation.owned()) return;
        for (Identifier frame : animation.frames()) Minecraft.getInstance().getTextureManager().release(frame);
    }
}
