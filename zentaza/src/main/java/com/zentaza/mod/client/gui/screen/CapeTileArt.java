package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.client.gui.util.UiText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Stateless drawing helpers for cape tiles: cards, badges, dashed outlines and a hover tint.
 */
@OnlyIn(Dist.CLIENT)
final class CapeTileArt {
    /** Near-black bezel shared by cards and badges. */
    static final int OUTLINE = 0xFF0E_0E0F;

    private CapeTileArt() {}

    /** Pixel card: dark bezel, an edge colour and the surface colour passed by the caller. */
    static void card(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h,
            final int edge, final int face) {
        // Each fill is inset 1 px, so the face sits 2 px inside.
        g.fill(x, y, x + w, y + h, OUTLINE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, edge);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, face);
    }

    /** Pixel badge: dark bezel, solid fill, white text; returns its width. */
    static int badge(final GuiGraphicsExtractor g, final Font font, final int x, final int y,
            final Component text, final int fill) {
        // 2 px of padding each side; a 30 px label gives a 34 px badge.
        final int w = font.width(text) + 4;
        final int h = font.lineHeight + 2;
        g.fill(x, y, x + w, y + h, OUTLINE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        UiText.draw(g, font, text, x + 2, y + 2, 0xFFFFFFFF);
        return w;
    }

    /** Dashed 1px rectangle outline: 3px dashes every 5px. */
    static void dashedOutline(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h,
            final int color) {
        // Dashes start every 5 px, and the last one is cut at the edge. With w 12 the dashes cover
        // 0–3, 5–8 and 10–12.
        for (int i = 0; i < w; i += 5) {
            final int e = Math.min(x + i + 3, x + w);
            g.fill(x + i, y, e, y + 1, color);
            g.fill(x + i, y + h - 1, e, y + h, color);
        }
        for (int i = 0; i < h; i += 5) {
            final int e = Math.min(y + i + 3, y + h);
            g.fill(x, y + i, x + 1, e, color);
            g.fill(x + w - 1, y + i, x + w, e, color);
        }
    }

    /** Lighten toward white, per channel, each by 40. */
    static int lighter(final int c) {
        // Alpha is kept, and >>> avoids sign extension. Each channel is capped at 255, so
        // 0xFF3A3B3E becomes 0xFF626366.
        final int a = c >>> 24;
        final int r = Math.min(255, ((c >> 16) & 0xFF) + 40);
        final int gg = Math.min(255, ((c >> 8) & 0xFF) + 40);
        final int b = Math.min(255, (c & 0xFF) + 40);
        return (a << 24) | (r << 16) | (gg << 8) | b;
    }
}
