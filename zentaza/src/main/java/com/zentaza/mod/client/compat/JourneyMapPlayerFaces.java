package com.zentaza.mod.client.compat;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.platform.MinecraftCompat;
import com.zentaza.mod.platform.MinecraftTextureUploads;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntBinaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The player's face, cropped from the skin texture the mod has loaded for them, for JourneyMap's
 * player markers.
 *
 * <p>Each face is a 24x24 texture with the hat layer composited over the head, registered with
 * the texture manager and cached per player until the skin changes.
 */
@OnlyIn(Dist.CLIENT)
public final class JourneyMapPlayerFaces {

    /** Edge length of a face texture: the 8x8 head scaled up three times. */
    static final int FACE_SIZE = 24;

    /** Bounded; evicted in access order so long-gone players do not pin GPU memory. */
    static final int MAX_FACES = 256;

    /**
     * Access-ordered map: every get or put moves the entry to the end, so iteration starts at the
     * least recently used face, which evictOldest relies on. The map is not synchronized; only the
     * render thread touches it.
     */
    private static final Map<UUID, Face> FACES = new LinkedHashMap<>(16, 0.75F, true);

    private JourneyMapPlayerFaces() {}

    /**
     * The player's face texture, or {@code null} when called off the render thread, when the
     * player has no active skin from this mod, or when the skin is not readable yet.
     */
    @Nullable
    public static DynamicTexture face(@Nullable UUID playerId) {
        final Face face = currentFace(playerId);
        return face != null ? face.texture : null;
    }

    /**
     * The location the player's face texture is registered under, or {@code null} under the same
     * conditions as {@link #face}.
     */
    @Nullable
    public static Identifier faceLocation(@Nullable UUID playerId) {
        final Face face = currentFace(playerId);
        return face != null ? face.location : null;
    }

    /**
     * Drops every cached face and releases its texture. Off the render thread the work is
     * scheduled onto it.
     */
    public static void clear() {
        if (!RenderSystem.isOnRenderThread()) {
            Minecraft.getInstance().execute(JourneyMapPlayerFaces::clear);
            return;
        }
        // Each texture is released before its entry is removed. Removal goes through the iterator
        // so the loop can keep running over the live map.
        for (final Iterator<Face> faces = FACES.values().iterator(); faces.hasNext();) {
            release(faces.next());
            faces.remove();
        }
    }

    @Nullable
    private static Face currentFace(@Nullable final UUID playerId) {
        // Off the render thread this returns null instead of touching the map or the texture
        // manager.
        if (playerId == null || !RenderSystem.isOnRenderThread()) return null;
        final var appearance = PlayerAppearanceService.getInstance();
        if (appearance == null || !appearance.hasActiveSkin(playerId)) {
            // No skin from this mod for the player: drop any face built earlier.
            final Face stale = FACES.remove(playerId);
            if (stale != null) release(stale);
            return null;
        }
        final Identifier skin = appearance.getSkinLocation(playerId);
        if (skin == null) return null;
        // This lookup also marks the player as recently used.
        final Face cached = FACES.get(playerId);
        if (cached != null && cached.skin.equals(skin)) return cached; // faces only rebuild on change

        final AbstractTexture skinTexture = Minecraft.getInstance().getTextureManager().getTexture(skin);
        if (!(skinTexture instanceof DynamicTexture source) || source.getPixels() == null) {
            // Skin pixels not readable; the cached entry, if any, is left in place.
            return null;
        }
        // The location depends only on the player id, so a rebuilt face for a new skin registers
        // under the same location as the old one.
        final Face face = createFace(playerId, skin, source.getPixels());
        if (face == null) return null;

        FACES.put(playerId, face);
        // Runs after the put, so the new face is last in order and is evicted only if it alone is
        // over the limit.
        evictOldest();
        return face;
    }

    private static @Nullable Face createFace(final UUID playerId,
            final Object skin,
            final NativeImage skinPixels) {
        final int skinWidth = skinPixels.getWidth();
        final int skinHeight = skinPixels.getHeight();
        final int[] abgr = composeFace(skinWidth, skinHeight, (x, y) ->
                MinecraftCompat.INSTANCE.getPixel(skinPixels, x, y));
        // Too-small skins build no texture and register nothing.
        if (abgr == null) return null;
        final NativeImage image = new NativeImage(FACE_SIZE, FACE_SIZE, true);
        for (int y = 0; y < FACE_SIZE; y++) {
            for (int x = 0; x < FACE_SIZE; x++) {
                MinecraftCompat.INSTANCE.setPixel(image, x, y, abgr[y * FACE_SIZE + x]);
            }
        }

        final DynamicTexture texture =
                MinecraftTextureUploads.create(() -> "zentaza_journeymap_face", image);
        // One registered texture per player.
        final String path = "journeymap_face/" + playerId.toString().toLowerCase(Locale.ROOT);
        final Identifier location = Identifier.fromNamespaceAndPath("zentaza", path);
        Minecraft.getInstance().getTextureManager().register(location, texture);
        return new Face(skin, texture, location);
    }

    private static void evictOldest() {
        // The size is checked before each step, so this removes only as many oldest entries as
        // needed to get back to MAX_FACES.
        for (final Iterator<Face> iterator = FACES.values().iterator(); FACES.size() > MAX_FACES && iterator.hasNext();) {
            release(iterator.next());
            iterator.remove();
        }
    }

    private static void release(final Face face) {
        Minecraft.getInstance().getTextureManager().release(face.location);
    }

    /**
     * The composed face as 24x24 row-major ABGR ints, hat layer over head, or {@code null} when
     * the image is narrower than 64 pixels or shorter than half its width.
     *
     * <p>The head is read at (8,8) and the hat at (40,8), both scaled by {@code width / 64} for
     * larger skins. Pixels are sampled through {@code abgrAt}.
     */
    @Nullable
    static int[] composeFace(final int skinWidth, final int skinHeight, final IntBinaryOperator abgrAt) {
        // Legacy 64x32 skins pass, since the head and hat both sit in the top half. For example,
        // 64x32, 64x64 and 128x128 are accepted, but 128x32 is rejected.
        if (skinWidth < 64 || skinHeight < skinWidth / 2) return null;
        // Integer division: a width of 128 gives 2, and 96 gives 1, so a 96-wide skin is read as
        // if it were 64 wide.
        final int scale = skinWidth / 64; // greater than 1 for high-resolution skins
        final int u = 8 * scale;
        final int v = 8 * scale;
        final int overlayU = 40 * scale;
        final int face = 8 * scale;
        final int[] out = new int[FACE_SIZE * FACE_SIZE];
        for (int y = 0; y < FACE_SIZE; y++) {
            // Nearest-neighbour scaling. At scale 1, output rows 0-2 read source row 0 and rows
            // 3-5 read row 1. At scale 2, 16 source rows are spread over 24 output rows, so some
            // are repeated.
            final int py = v + y * face / FACE_SIZE;
            for (int x = 0; x < FACE_SIZE; x++) {
                final int px = x * face / FACE_SIZE;
                final int base = abgrAt.applyAsInt(u + px, py);
                // The hat pixel sits 32 columns right of the head pixel, on the same row.
                final int overlay = abgrAt.applyAsInt(overlayU + px, py);
                out[y * FACE_SIZE + x] = over(overlay, base);
            }
        }
        return out;
    }

    /** Straight-alpha (non-premultiplied) source-over of {@code top} over {@code bottom}, ABGR order. */
    static int over(final int top, final int bottom) {
        // An unsigned shift keeps alpha in 0..255 even when the top bit is set.
        final int ta = top >>> 24;
        if (ta == 255) return top;
        if (ta == 0) return bottom;
        final int ba = bottom >>> 24;
        // For example, ta 128 over ba 255 gives 128 + 255 * 127 / 255 = 255.
        final int outA = ta + ba * (255 - ta) / 255;
        if (outA == 0) return 0;
        int result = outA << 24;
        // Shifts 0, 8 and 16 cover the three colour bytes below the alpha byte. Alpha was already
        // set at bit 24.
        for (int shift = 0; shift <= 16; shift += 8) {
            final int tc = top >>> shift & 0xFF;
            final int bc = bottom >>> shift & 0xFF;
            // Each colour is weighted by its effective alpha and divided by outA. The min keeps
            // integer rounding from spilling into the next byte.
            final int channel = (tc * ta + bc * ba * (255 - ta) / 255) / outA;
            result |= Math.min(255, channel) << shift;
        }
        return result;
    }

    /** A built face: what it was built from, and where it currently lives. */
    private record Face(Object skin, DynamicTexture texture, Identifier location) {}
}
