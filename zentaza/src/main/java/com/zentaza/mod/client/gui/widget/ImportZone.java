/*
 * Draws an import drop zone into a given rectangle: a tinted fill, four corner brackets, and then
 * whichever layout fits its size. `draw` wraps the main text and shortens the sub text to the
 * inner width, then picks one of four layouts: icon stacked over the text, icon beside the text,
 * text alone, or a plus sign. Each helper takes the `hovered` flag or a colour chosen from it, so
 * every part brightens together on hover. The class keeps no state; all values come from constants
 * and arguments.
 */
package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.util.UiText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The drop zone's visual: a soft field with no border of its own, its four corners marked in white.
 */
@OnlyIn(Dist.CLIENT)
public final class ImportZone {
    private static final int BACKGROUND = 0x1AFFFFFF;
    private static final int BACKGROUND_HOVER = 0x28FFFFFF;
    private static final int CORNER = 0xA0FFFFFF;
    private static final int CORNER_HOVER = 0xFFFFFFFF;
    private static final int MAIN_TEXT = 0xFFE0E0E0;
    private static final int MAIN_TEXT_HOVER = 0xFFFFFFFF;
    private static final int SUB_TEXT = 0xFF909090;
    private static final int SUB_TEXT_HOVER = 0xFFB0B0B0;
    private static final int ICON_SHADOW = 0xFF2A2A2A;
    private static final int CORNER_LENGTH = 10;
    private static final int ICON_SCALE = 2;
    private static final int LINE_HEIGHT = 10;
    private static final int TEXT_MARGIN = 8;
    private static final int ICON_GAP = 12;
    /**
     * Each string is one row of the icon and each '#' is a lit cell. Widths are read from row 0,
     * so every row should be the same length.
     */
    private static final String[] TRAY_ICON = {
        "....#....",
        "....#....",
        "..#.#.#..",
        "...###...",
        "....#....",
        ".........",
        "#.......#",
        "#.......#",
        "#########"
    };

    private ImportZone() {
    }

    /** Fills the given area with the zone centred in it. */
    public static void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height, Component mainText, Component subText, boolean hovered) {
        int right = x + width;
        int bottom = y + height;
        graphics.fill(x, y, right, bottom, hovered ? BACKGROUND_HOVER : BACKGROUND);
        drawCorners(graphics, x, y, right, bottom, hovered ? CORNER_HOVER : CORNER);

        List<String> main = wrap(font, mainText.getString(), width - TEXT_MARGIN * 2);
        String sub = fit(font, subText.getString(), width - TEXT_MARGIN * 2);
        int iconHeight = TRAY_ICON.length * ICON_SCALE;
        int iconWidth = TRAY_ICON[0].length() * ICON_SCALE;
        // This mirrors the spacing in `drawTexts`: ten pixels per main line, a half-margin gap,
        // then one line for the sub text. One main line gives 10 + 4 + 10 = 24. Empty main text
        // wraps to no lines, which gives 14.
        int textHeight = main.size() * LINE_HEIGHT + TEXT_MARGIN / 2 + LINE_HEIGHT;

        int centreX = x + width / 2;
        // With one main line the stack is 18 + 8 + 24 = 50 tall, and ICON_GAP adds slack, so this
        // layout needs a height of at least 62. At height 80 the stack starts 15 pixels down.
        if (height >= iconHeight + TEXT_MARGIN + textHeight + ICON_GAP) {
            // Tall: icon above text, the whole stack vertically centred.
            int top = y + (height - (iconHeight + TEXT_MARGIN + textHeight)) / 2;
            drawIcon(graphics, centreX - TRAY_ICON[0].length() * ICON_SCALE / 2, top, hovered ? MAIN_TEXT_HOVER : MAIN_TEXT);
            drawTexts(graphics, font, main, sub, centreX, top + iconHeight + TEXT_MARGIN, hovered);
        } else if (height >= Math.max(iconHeight, textHeight) + TEXT_MARGIN && width >= iconWidth + ICON_GAP + textWidth(font, main, sub) + TEXT_MARGIN * 2) {
            // Short but wide: icon and text side by side.
            int texts = textWidth(font, main, sub);
            int left = x + (width - (iconWidth + ICON_GAP + texts)) / 2;
            drawIcon(graphics, left, y + (height - iconHeight) / 2, hovered ? MAIN_TEXT_HOVER : MAIN_TEXT);
            // `drawTexts` centres each line on the x it is given, so this passes the middle of the
            // text column to the right of the icon.
            drawTexts(graphics, font, main, sub, left + iconWidth + ICON_GAP + texts / 2, y + (height - textHeight) / 2, hovered);
        } else if (height >= textHeight + TEXT_MARGIN) {
            // Too flat for the icon: just the text, vertically centred.
            drawTexts(graphics, font, main, sub, centreX, y + (height - textHeight) / 2, hovered);
        } else {
            // Nearly degenerate: a single plus at the centre is all that fits.
            int arm = Math.max(3, Math.min(width, height) / 4);
            int thickness = 2;
            int centreY = y + height / 2;
            int color = hovered ? MAIN_TEXT_HOVER : 0xFFD0D0D0;
            graphics.fill(centreX - arm, centreY - thickness / 2, centreX + arm, centreY + thickness / 2, color);
            graphics.fill(centreX - thickness / 2, centreY - arm, centreX + thickness / 2, centreY + arm, color);
        }
    }

    private static void drawTexts(GuiGraphicsExtractor graphics, Font font, List<String> main, String sub, int centreX, int y, boolean hovered) {
        int lineY = y;
        for (String line : main) {
            UiText.drawCentered(graphics, font, line, centreX, lineY, hovered ? MAIN_TEXT_HOVER : MAIN_TEXT);
            lineY += LINE_HEIGHT;
        }
        // The sub text sits half a margin below the last main line, matching the height counted in
        // `draw`.
        UiText.drawCentered(graphics, font, sub, centreX, lineY + TEXT_MARGIN / 2, hovered ? SUB_TEXT_HOVER : SUB_TEXT);
    }

    private static int textWidth(Font font, List<String> main, String sub) {
        int widest = font.width(sub);
        for (String line : main) {
            widest = Math.max(widest, font.width(line));
        }
        return widest;
    }

    /** A tray with an arrow pointing down into it, drawn as scaled pixels with a drop shadow. */
    private static void drawIcon(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // The shadow pass runs first, offset one pixel right and down, so the coloured pass paints
        // over it.
        for (int pass = 0; pass < 2; pass++) {
            int offset = pass == 0 ? 1 : 0;
            for (int row = 0; row < TRAY_ICON.length; row++) {
                for (int column = 0; column < TRAY_ICON[row].length(); column++) {
                    if (TRAY_ICON[row].charAt(column) == '#') {
                        int px = x + column * ICON_SCALE + offset;
                        int py = y + row * ICON_SCALE + offset;
                        graphics.fill(px, py, px + ICON_SCALE, py + ICON_SCALE, pass == 0 ? ICON_SHADOW : color);
                    }
                }
            }
        }
    }

    private static void drawCorners(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int color) {
        // The corner length is a third of the shorter side, capped at CORNER_LENGTH with a floor
        // of 2. A 100x20 zone gets corners 6 long.
        int length = Math.max(2, Math.min(CORNER_LENGTH, Math.min(right - left, bottom - top) / 3));
        graphics.fill(left, top, left + length, top + 1, color);
        // Each vertical arm starts one pixel below the horizontal one, so the shared corner pixel
        // is not filled twice with the partly transparent colour.
        graphics.fill(left, top + 1, left + 1, top + length, color);
        graphics.fill(right - length, top, right, top + 1, color);
        graphics.fill(right - 1, top + 1, right, top + length, color);
        graphics.fill(left, bottom - 1, left + length, bottom, color);
        graphics.fill(left, bottom - length, left + 1, bottom - 1, color);
        graphics.fill(right - length, bottom - 1, right, bottom, color);
        graphics.fill(right - 1, bottom - length, right, bottom - 1, color);
    }

    /**
     * Wrapping is greedy: words are joined while the line fits. A word too wide even on its own is
     * shortened with `fit` and becomes its own line.
     */
    private static List<String> wrap(Font font, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (font.width(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            if (!line.isEmpty()) {
                lines.add(line.toString());
            }
            line.setLength(0);
            line.append(fit(font, word, maxWidth));
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static String fit(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // The text is cut so the cut part plus "..." fits within `maxWidth`. The floor of zero
        // keeps a very narrow zone from asking for a negative width.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("...")))  + "...";
    }
}
