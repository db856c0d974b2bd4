package com.zentaza.mod.client.gui.fan;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.platform.MinecraftCompat;
import com.zentaza.mod.platform.MinecraftTextureUploads;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Generated textures for the favourites fan: the card panels and the backdrop, made once per size
 * and cached.
 *
 * <p>Each card is two sprites: the plain panel, and the lit panel drawn over it whenever the card
 * is hot.</p>
 */
@OnlyIn(Dist.CLIENT)
final class FanTextures {

    /**
     * A value may be null for a size that could not be made. It stays cached, so the texture isn't
     * retried every frame until the size changes or reset runs.
     */
    private static final Map<String, Identifier> TEXTURES = new HashMap<>();
    private static String cardSize = "";
    private static String backdropSize = "";

    private FanTextures() {
    }

    /**
     * The card panel: the plain one, or the lit one drawn over it when the card is hot.
     */
    static @Nullable Identifier face(int width, int height, int unit, boolean hot) {
        // Only one card size is kept at a time. A new size or unit releases every panel.
        forgetOtherSizes(width, height, unit);
        return get("face_" + (hot ? "hot_" : "") + width + "x" + height, width, height,
                (x, y) -> facePixel(x, y, width, height, unit, hot));
    }

    static @Nullable Identifier backdrop(int width, int height) {
        String size = width + "x" + height;
        // The backdrop is remade whenever the window's GUI size changes.
        if (!size.equals(backdropSize)) {
            backdropSize = size;
            release("backdrop");
        }
        return get("backdrop", width, height, (x, y) -> {
            // x is squeezed by 0.85, so the clear middle is wider than it is tall. Darkening
            // starts at distance 0.45 and is full at 1.35, up to alpha 0.72. A corner, at about
            // 1.31, is almost fully dim.
            double dx = ((x + 0.5) / width * 2.0 - 1.0) * 0.85;
            double dy = (y + 0.5) / height * 2.0 - 1.0;
            double dim = smooth(0.45, 1.35, Math.sqrt(dx * dx + dy * dy));
            return argb(0.72 * dim, 6, 4, 14);
        });
    }

    private static void release(String key) {
        Identifier location = TEXTURES.remove(key);
        if (location != null) {
            Minecraft.getInstance().getTextureManager().release(location);
        }
    }

    static void reset() {
        for (Identifier location : TEXTURES.values()) {
            if (location != null) {
                Minecraft.getInstance().getTextureManager().release(location);
            }
        }
        TEXTURES.clear();
        cardSize = "";
        backdropSize = "";
    }

    /** Releases the panels made for another size or scale. */
    private static void forgetOtherSizes(int width, int height, int unit) {
        // The unit is part of the key, since the same GUI size at another scale needs other
        // pixels.
        String size = width + "x" + height + "@" + unit;
        if (size.equals(cardSize)) {
            return;
        }
        cardSize = size;
        Iterator<Map.Entry<String, Identifier>> iterator = TEXTURES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Identifier> entry = iterator.next();
            // The backdrop is tracked by its own size in backdrop().
            if (entry.getKey().equals("backdrop")) {
                continue;
            }
            if (entry.getValue() != null) {
                Minecraft.getInstance().getTextureManager().release(entry.getValue());
            }
            iterator.remove();
        }
    }

    private static @Nullable Identifier get(String key, int width, int height, Painter painter) {
        // containsKey, not a null test, so a cached failure counts as a hit.
        if (TEXTURES.containsKey(key)) {
            return TEXTURES.get(key);
        }
        // Sizes outside 1–2048 are not made and are cached as null.
        Identifier location = width < 1 || height < 1 || width > 2048 || height > 2048
                ? null : upload(key, width, height, painter);
        TEXTURES.put(key, location);
        return location;
    }

    /**
     * One pixel of a card panel: a soft shadow under the figure, plus a glow when the card is hot.
     */
    private static int facePixel(int x, int y, int width, int height, int unit, boolean hot) {
        double u = (x + 0.5) / width;
        double v = (y + 0.5) / height;

        // A soft shadow under the figure's feet.
        double sx = (u - 0.5) / 0.32;
        // The shadow is an ellipse centred at 79% down, 0.32 wide and only 0.04 tall in panel
        // fractions.
        double sy = (v - 0.79) / 0.04;
        double shadow = 1.0 - smooth(0.2, 1.0, Math.sqrt(sx * sx + sy * sy));

        if (!hot) {
            return argb(shadow * 0.55, 0, 0, 0);
        }

        // The hot panel's glow: violet at the edge, paler and stronger towards the middle.
        double lx = (u - 0.5) / 0.62;
        double ly = (v - 0.45) / 0.62;
        double light = 1.0 - smooth(0.0, 1.0, Math.sqrt(lx * lx + ly * ly));
        double alpha = 0.55 * light * light;
        double r = lerp(140, 230, light);
        double g = lerp(108, 220, light);
        double b = lerp(232, 255, light);

        // Where the shadow shows, darken the glow by it.
        if (shadow > 0.05) {
            double side = 1.0 - shadow;
            // Inside the shadow the glow is darkened and made at least as opaque as the shadow.
            return argb(Math.max(alpha, shadow * 0.55), r * side, g * side, b * side);
        }
        return argb(alpha, r, g, b);
    }

    /** Smoothstep: rises from 0 to 1 between from and to, smooth on both shoulders. */
    private static double smooth(double from, double to, double value) {
        // from and to must differ.
        double t = Math.max(0.0, Math.min(1.0, (value - from) / (to - from)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double min, double max, double t) {
        return min + (max - min) * t;
    }

    private static int argb(double alpha, double red, double green, double blue) {
        return (channel(alpha * 255) << 24) | (channel(red) << 16)
                | (channel(green) << 8) | channel(blue);
    }

    private static int channel(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static @Nullable Identifier upload(String key, int width, int height, Painter painter) {
        NativeImage image = new NativeImage(width, height, true);
        DynamicTexture texture = null;
        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = painter.argb(x, y);
                    // Swaps red and blue from ARGB to the image's ABGR. For example, 0xFF112233
                    // becomes 0xFF332211.
                    int abgr = (argb & 0xFF00FF00)
                            | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
                    MinecraftCompat.INSTANCE.setPixel(image, x, y, abgr);
                }
            }
            texture = MinecraftTextureUploads.create(() -> "zentaza_fan_" + key, image);
            Identifier location = Identifier.fromNamespaceAndPath("zentaza", "fan/" + key);
            Minecraft.getInstance().getTextureManager().register(location, texture);
            return location;
        } catch (RuntimeException e) {
            ZentaZaInfo.LOGGER.debug("Unable to make the favourites fan's texture {}", key, e);
            // Once created, the texture owns the image. Only one of them is closed, so the image
            // is never closed twice.
            if (texture != null) {
                texture.close();
            } else {
                image.close();
            }
            return null;
        }
    }

    @FunctionalInterface
    private interface Painter {
        int argb(int x, int y);
    }
}
