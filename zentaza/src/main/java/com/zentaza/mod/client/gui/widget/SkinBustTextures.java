/*
 * Caches software-drawn skin and model textures, keyed by strings built from the hash, variant,
 * size and yaw. Public lookups all funnel into the same map of slots. On a miss, get reserves an
 * empty slot, runs the drawer on ClientIoExecutor, and posts the result back through
 * Minecraft.execute, where it is uploaded as a DynamicTexture and registered. Gray variants are
 * made by flattening kept colour pixels through putReady, not by drawing again. trim evicts the
 * least recently accessed slots above the cap and releases their textures. SLOTS and pending are
 * not synchronized, so every call must run on the client thread that the completions are posted
 * to.
 */
package com.zentaza.mod.client.gui.widget;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.client.concurrent.ClientIoExecutor;
import com.zentaza.mod.client.rendering.CpmModelCapture;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.common.data.TextureQuality;
import com.zentaza.mod.common.util.ModelMesh;
import com.zentaza.mod.common.util.ModelMeshRasterizer;
import com.zentaza.mod.common.util.SafeImageReader;
import com.zentaza.mod.common.util.SkinBustRasterizer;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.platform.MinecraftCompat;
import com.zentaza.mod.platform.MinecraftTextureUploads;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Session cache of software-drawn bust and body textures, kept in least-recently-used order.
 * Drawing is pure pixel work, so it runs on the I/O pool and only the upload touches the
 * render thread; a request made while too many draws are pending simply retries next frame.
 */
@OnlyIn(Dist.CLIENT)
public final class SkinBustTextures {
    /**
     * Counts every slot, pending and failed ones included; trim evicts down to this size.
     */
    private static final int MAX_TEXTURES = 64;
    /**
     * At most this many draws run at once; a miss beyond it returns null without reserving a slot,
     * so the next call asks again.
     */
    private static final int MAX_PENDING = 3;

    /**
     * Access order is on, so every get, even a bare existence check, moves an entry to the tail
     * and trim starts from the least recently used.
     */
    private static final Map<String, Slot> SLOTS = new LinkedHashMap<>(16, 0.75f, true);
    private static int pending;

    private SkinBustTextures() {}

    /**
     * A null location with failed unset means the draw is still pending; failed stays cached until
     * eviction, so a broken key is never retried before then.
     */
    private static final class Slot {
        @Nullable
        Identifier location;
        /**
         * Only set for a successful colour upload requested with keepPixels, as the source for a
         * later gray copy.
         */
        int @Nullable [] pixels;
        boolean failed;
        boolean removed;
    }

    /**
     * The cached bust, requesting a draw the first time a key is asked.
     *
     * @return the texture, or {@code null} while the draw is pending or when it failed
     */
    @Nullable
    public static Identifier get(String hash, boolean slim, int width, int height, boolean gray) {
        // Sizes outside 1..1024 return null and cache nothing.
        if (width < 1 || height < 1 || width > 1024 || height > 1024) {
            return null;
        }

        boolean opaque = ClientConfig.getInstance().shouldDisableSkinTransparency();
        // For example hash "ab", slim, transparency allowed, 32x48 gives "ab_slim_32x48"; toggling
        // the config setting produces a separate entry.
        String key = hash + (slim ? "_slim" : "_wide") + (opaque ? "_opaque" : "") + "_" + width + "x" + height;

        if (!gray) {
            return get(key, width, height, () -> draw(hash, slim, width, height), true);
        }

        String grayKey = key + "_gray";
        Slot existing = SLOTS.get(grayKey);
        if (existing != null) {
            return existing.location;
        }

        // Flatten the already-drawn colour bust instead of drawing again.
        Slot colour = SLOTS.get(key);
        // pixels is non-null only after the colour upload succeeded; the clone keeps gray from
        // overwriting the cached colour pixels in place.
        if (colour != null && colour.pixels != null) {
            return putReady(grayKey, gray(colour.pixels.clone()), width, height);
        }

        get(key, width, height, () -> draw(hash, slim, width, height), true);
        return null;
    }

    /** The cached standing-player render, one texture per skin, suit, size and yaw. */
    @Nullable
    public static Identifier getBody(String hash, boolean slim, int width, int height, int yaw) {
        if (width < 1 || height < 1 || width > 1024 || height > 1024) {
            return null;
        }

        boolean opaque = ClientConfig.getInstance().shouldDisableSkinTransparency();
        // Folds equivalent angles onto one key: -90 becomes 270 and 450 becomes 90.
        int turn = Math.floorMod(yaw, 360);
        String key = hash + "_body" + (slim ? "_slim" : "_wide") + (opaque ? "_opaque" : "")
                + "_" + width + "x" + height + "_" + turn;
        return get(key, width, height, () -> drawBody(hash, slim, width, height, turn), false);
    }

    /** The cached CPM model bust, software-drawn from the captured mesh. */
    @Nullable
    public static Identifier getModel(String hash, Path file, int width, int height, boolean gray) {
        if (width < 1 || height < 1 || width > 1024 || height > 1024) {
            return null;
        }

        String key = hash + "_cpm_" + width + "x" + height;
        Slot existing = SLOTS.get(gray ? key + "_gray" : key);
        // A gray slot with no location is a failed upload, so it falls through and is derived
        // again from the colour pixels.
        if (existing != null && (!gray || existing.location != null)) {
            return existing.location;
        }

        // Without a mesh nothing is cached, so each later call asks for it again.
        ModelMesh mesh = CpmModelCapture.mesh(hash, file);
        if (mesh == null) {
            return null;
        }

        if (!gray) {
            return get(key, width, height, () -> ModelMeshRasterizer.renderBust(mesh, width, height), true);
        }

        // The gray version is flattened from the colour render once that is ready.
        Slot colour = SLOTS.get(key);
        if (colour != null && colour.pixels != null) {
            return putReady(key + "_gray", gray(colour.pixels.clone()), width, height);
        }

        get(key, width, height, () -> ModelMeshRasterizer.renderBust(mesh, width, height), true);
        return null;
    }

    /** The CPM model standing render (see {@link #getModel}). */
    @Nullable
    public static Identifier getModelBody(String hash, Path file, int width, int height, int yaw) {
        if (width < 1 || height < 1 || width > 1024 || height > 1024) {
            return null;
        }

        int turn = Math.floorMod(yaw, 360);
        String key = hash + "_cpm_body_" + width + "x" + height + "_" + turn;
        Slot existing = SLOTS.get(key);
        if (existing != null) {
            return existing.location;
        }

        ModelMesh mesh = CpmModelCapture.mesh(hash, file);
        if (mesh == null) {
            return null;
        }

        return get(key, width, height, () -> ModelMeshRasterizer.renderBody(mesh, width, height, turn), false);
    }

    /** The grayscale of an already-uploaded skin's face. */
    @Nullable
    public static Identifier grayFace(String hash, Identifier skin) {
        String key = hash + "_face_gray";
        Slot existing = SLOTS.get(key);
        if (existing != null) {
            return existing.location;
        }

        int[] face = face(skin);
        if (face == null) {
            // A failure is cached only when the skin is a DynamicTexture whose image is unusable;
            // any other texture is not cached, so a later call checks again.
            if (Minecraft.getInstance().getTextureManager().getTexture(skin) instanceof DynamicTexture) {
                Slot failed = new Slot();
                failed.failed = true;
                SLOTS.put(key, failed);
                trim();
            }
            return null;
        }

        // face returns a fresh array, so graying it in place is fine.
        return putReady(key, gray(face), 8, 8);
    }

    @Nullable
    private static Identifier putReady(String key, int[] pixels, int width, int height) {
        // Uploads at once on the calling thread with no pending stage; a failed upload is cached
        // as a null location.
        Slot slot = new Slot();
        slot.location = upload(key, pixels, width, height);
        slot.failed = slot.location == null;
        SLOTS.put(key, slot);
        trim();
        return slot.location;
    }

    @Nullable
    private static Identifier get(String key, int width, int height, Supplier<int @Nullable []> drawer, boolean keepPixels) {
        Slot slot = SLOTS.get(key);

        if (slot != null) {
            return slot.location;
        }

        if (pending >= MAX_PENDING) {
            return null;
        }

        Slot created = new Slot();
        // Reserving the slot first makes repeat calls return null instead of queuing duplicate
        // draws.
        SLOTS.put(key, created);
        pending++;
        Minecraft minecraft = Minecraft.getInstance();

        // On failure whenComplete passes a null result, so any exception other than rejection ends
        // up in the null-pixels branch below.
        ClientIoExecutor.supplyAsync(drawer::get).whenComplete((pixels, error) -> minecraft.execute(() -> {
            pending--;

            // Trim released the slot mid-draw: never register a texture it no longer tracks.
            if (created.removed) {
                return;
            }

            if (error instanceof RejectedExecutionException) {
                // Removes the slot only if it is still this one, so a later call can queue the
                // draw again.
                SLOTS.remove(key, created);
                return;
            }

            if (pixels == null) {
                created.failed = true;
                return;
            }

            created.location = upload(key, pixels, width, height);
            created.failed = created.location == null;
            // The colour pixels stay for a later grayscale of the same size, unless the upload failed.
            created.pixels = !created.failed && keepPixels ? pixels : null;
            trim();
        }));

        // May evict an older slot, even one still drawing; its removed flag then stops the
        // completion above.
        trim();
        return null;
    }

    private static int @Nullable [] draw(String hash, boolean slim, int width, int height) {
        BufferedImage image = readSkin(hash);
        if (image == null) {
            return null;
        }

        try {
            // Packed ARGB, row-major, with the image width as scan size, matching the rasterizer
            // input.
            int[] skin = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            return SkinBustRasterizer.render(skin, image.getWidth(), image.getHeight(), slim, width, height);
        } catch (IllegalArgumentException e) {
            ZentaZaInfo.LOGGER.debug("Unable to draw the list bust of {}", hash, e);
            return null;
        }
    }

    private static int @Nullable [] drawBody(String hash, boolean slim, int width, int height, int yaw) {
        BufferedImage image = readSkin(hash);
        if (image == null) {
            return null;
        }

        try {
            int[] skin = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            return SkinBustRasterizer.renderBody(skin, image.getWidth(), image.getHeight(), slim, width, height, yaw);
        } catch (IllegalArgumentException e) {
            ZentaZaInfo.LOGGER.debug("Unable to draw the standing player of {}", hash, e);
            return null;
        }
    }

    @Nullable
    private static BufferedImage readSkin(String hash) {
        try {
            byte[] png = LocalAssetManager.getInstance().loadTexture(hash, TextureQuality.PREVIEW);
            // A missing PNG gives null, which the drawers turn into a failed slot.
            return png == null ? null : SafeImageReader.readPng(png);
        } catch (IOException | IllegalArgumentException e) {
            ZentaZaInfo.LOGGER.debug("Unable to read the skin {}", hash, e);
            return null;
        }
    }

    /** The 8x8 face with its hat layer composited over it. */
    private static int @Nullable [] face(Identifier skin) {
        if (!(Minecraft.getInstance().getTextureManager().getTexture(skin) instanceof DynamicTexture dynamic)) {
            return null;
        }

        NativeImage image = dynamic.getPixels();
        // Accepts 64x32 and 64x64 skins and wider multiples of 64 whose height is at least half
        // the width.
        if (image == null || image.getWidth() < 64 || image.getWidth() % 64 != 0 || image.getHeight() < image.getWidth() / 2) {
            return null;
        }

        // A 128-wide skin gives texel 2, sampling the top-left pixel of each 2x2 block.
        int texel = image.getWidth() / 64;
        int[] face = new int[64];

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The face sits at (8..15, 8..15) and the hat at (40..47, 8..15); the base is
                // forced opaque so the result is opaque wherever the hat is clear.
                int base = MinecraftCompat.INSTANCE.getPixel(image, (8 + x) * texel, (8 + y) * texel) | 0xFF000000;
                int hat = MinecraftCompat.INSTANCE.getPixel(image, (40 + x) * texel, (8 + y) * texel);
                face[y * 8 + x] = SkinBustRasterizer.over(hat, base);
            }
        }

        return face;
    }

    private static int[] gray(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Weights R, G, B as 1:2:1 and scales the mean to three quarters: white gives 1020 * 3
            // / 16 = 191. Alpha is kept.
            int value = (((pixel >> 16) & 0xFF) + 2 * ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) * 3 / 16;
            pixels[i] = (pixel & 0xFF000000) | (value << 16) | (value << 8) | value;
        }
        return pixels;
    }

    @Nullable
    private static Identifier upload(String key, int[] pixels, int width, int height) {
        NativeImage image = new NativeImage(width, height, true);
        DynamicTexture texture = null;

        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = pixels[y * width + x];
                    // Swaps red and blue, e.g. 0xFF112233 becomes 0xFF332211, keeping alpha and
                    // green.
                    int abgr = (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
                    MinecraftCompat.INSTANCE.setPixel(image, x, y, abgr);
                }
            }

            texture = MinecraftTextureUploads.create(() -> "zentaza_bust_" + key, image);
            // Identifier paths allow only lowercase characters, so the key is lowered before use.
            Identifier location = Identifier.fromNamespaceAndPath("zentaza", "bust/" + key.toLowerCase(Locale.ROOT));
            Minecraft.getInstance().getTextureManager().register(location, texture);
            return location;
        } catch (RuntimeException e) {
            ZentaZaInfo.LOGGER.debug("Unable to upload the list bust {}", key, e);
            // Closes the texture if it was built, otherwise the bare image.
            if (texture != null) {
                texture.close();
            } else {
                image.close();
            }
            return null;
        }
    }

    private static void trim() {
        Iterator<Map.Entry<String, Slot>> iterator = SLOTS.entrySet().iterator();

        // Stops at the cap or when the map is exhausted; iterator.remove keeps the walk valid
        // while removing.
        while (SLOTS.size() > MAX_TEXTURES && iterator.hasNext()) {
            Slot slot = iterator.next().getValue();
            iterator.remove();
            // A pending slot evicted here still decrements pending in its completion but never
            // registers a texture.
            slot.removed = true;

            if (slot.location != null) {
                Minecraft.getInstance().getTextureManager().release(slot.location);
            }
        }
    }
}
