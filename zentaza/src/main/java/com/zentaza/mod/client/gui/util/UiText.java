package com.zentaza.mod.client.gui.util;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A line of text in the menus, without the vanilla drop shadow: the pixel-art UI draws its own
 * shadows, and callers that want the vanilla one call {@code text(..., true)} themselves.
 */
@OnlyIn(Dist.CLIENT)
public final class UiText {

    private UiText() {
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int argb) {
        graphics.text(font, text, x, y, argb, false);
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int argb) {
        graphics.text(font, text, x, y, argb, false);
    }

    /** The line centred on centerX. */
    public static void drawCentered(GuiGraphicsExtractor graphics, Font font, String text, int centerX, int y, int argb) {
        draw(graphics, font, text, centerX - font.width(text) / 2, y, argb);
    }

    public static void drawCentered(GuiGraphicsExtractor graphics, Font font, Component text, int centerX, int y,
            int argb) {
        draw(graphics, font, text, centerX - font.width(text) / 2, y, argb);
    }
}
