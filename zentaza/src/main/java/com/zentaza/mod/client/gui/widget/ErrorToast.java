package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.util.UiText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

// A timed toast: a tinted icon strip beside a word-wrapped message, fading in
// and out. Longer messages stay on screen longer.
@OnlyIn(Dist.CLIENT)
public class ErrorToast {
    private final Minecraft mc = Minecraft.getInstance();
    private final Component message;
    private final Kind kind;
    private final long creationTime;
    private final long displayDuration;
    private List<String> lines;

    // Duration tuning: more than SHORT_MESSAGE characters adds time per extra char
    private static final long DISPLAY_DURATION = 3000; // Base duration: 3 seconds
    private static final int SHORT_MESSAGE = 40; // Characters covered by the base duration
    private static final long PER_EXTRA_CHARACTER = 50; // Adds 0.05 sec per extra character
    private static final long MAX_DISPLAY_DURATION = 8000; // Cap at 8 seconds

    // Fade-in / fade-out animation durations (ms)
    private static final long FADE_IN = 300;
    private static final long FADE_OUT = 500;

    // Visual layout
    public static final int WIDTH = 200;
    private static final int STRIP_WIDTH = 18;
    private static final int TEXT_PADDING = 6;
    private static final int LINE_HEIGHT = 10;
    private static final int GLYPH_HEIGHT = 7; // ink height of a text line
    private static final int MIN_HEIGHT = 24;
    private static final int LIP_HEIGHT = 1;

    private static final int OUTLINE       = 0xFF0E0E0F;
    private static final int BORDER        = 0xFF6E6F73;
    private static final int FACE          = 0xFF2E2F32;
    private static final int LIP           = 0xFF1C1D1F;
    private static final int TEXT          = 0xFFFFFFFF;
    private static final int ICON_SHADOW   = 0xFF2A2A2A;

    /** Visual kind of an ErrorToast: drives the icon strip tint. */
    public enum Kind {
        ERROR(   0xFF7A2020, new String[] {
                "#.....#",
                ".#...#.",
                "..#.#..",
                "...#...",
                "..#.#..",
                ".#...#.",
                "#.....#", }), // dark red
        SUCCESS( 0xFF1F5A2A, new String[] {
                "......#",
                ".....##",
                "#...##.",
                "##.##..",
                ".###...",
                "..#....",
                ".......", }), // dark green
        INFO(    0xFF1F3A6E, new String[] {
                "...#...",
                ".......",
                "..##...",
                "...#...",
                "...#...",
                "...#...",
                "..###..", }); // dark blue

        final int strip;
        final String[] icon;

        Kind(int strip, String[] icon) {
            this.strip = strip;
            this.icon = icon;
        }
    }

    public ErrorToast(Component message) {
        this(message, Kind.ERROR);
    }

    public ErrorToast(Component message, Kind kind) {
        this.message = message;
        this.kind = kind;
        this.creationTime = System.currentTimeMillis();
        // Example: 100 characters give 3000 + 60 * 50 = 6000 ms. The 8000 ms cap is reached at 140
        // characters.
        int length = message.getString().length();
        this.displayDuration = Math.min(MAX_DISPLAY_DURATION,
                DISPLAY_DURATION + (long) Math.max(0, length - SHORT_MESSAGE) * PER_EXTRA_CHARACTER);
    }

    /**
     * Strictly greater, so the toast is still live at exactly its duration, the same as render.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - creationTime > displayDuration;
    }

    /** Toast height in pixels (grows with word-wrapped message line count). */
    public int height() {
        // Drops 2 spare pixels below the last line. One line: 10 + 12 - 2 = 20, raised to 24, plus
        // the lip gives 25.
        int textHeight = lines().size() * LINE_HEIGHT + TEXT_PADDING * 2 - 2;
        return Math.max(MIN_HEIGHT, textHeight) + LIP_HEIGHT;
    }

    // Draws the toast with its top-left corner at (x, y); returns false once it has expired.
    public boolean render(GuiGraphicsExtractor guiGraphics, int x, int y) {
        long elapsed = System.currentTimeMillis() - creationTime;
        if (elapsed > displayDuration) return false;

        float progress = 1.0f;
        // displayDuration is at least 3000, so the fade-in and fade-out windows never overlap.
        if (elapsed < FADE_IN) {
            progress = (float) elapsed / FADE_IN;
        } else if (elapsed > displayDuration - FADE_OUT) {
            progress = (float) (displayDuration - elapsed) / FADE_OUT;
        }
        // The floor keeps alpha above zero until expiry: 0.05 of 255 rounds to 13.
        progress = Math.max(0.05f, Math.min(1.0f, progress));

        // Every fill below fades with the toast.
        int right = x + WIDTH, bottom = y + height();
        // The lip row sits just above the bottom outline row, and the border and face end above
        // the lip.
        int faceBottom = bottom - LIP_HEIGHT - 1;
        guiGraphics.fill(x, y, right, bottom, fade(OUTLINE, progress));
        guiGraphics.fill(x + 1, faceBottom, right - 1, bottom - 1,
                fade(LIP, progress));
        guiGraphics.fill(x + 1, y + 1, right - 1, faceBottom,
                fade(BORDER, progress));
        guiGraphics.fill(x + 2, y + 2, right - 2, faceBottom - 1,
                fade(FACE, progress));

        // Tinted strip under the icon
        guiGraphics.fill(x + 2, y + 2,
                x + 2 + STRIP_WIDTH, faceBottom - 1,
                fade(kind.strip, progress));

        // Icon: shadow pass, then bright pass.
        String[] icon = kind.icon;
        int iconLeft = x + 2 + (STRIP_WIDTH - icon[0].length()) / 2;
        // Centers the icon vertically within the face's inner height.
        int iconTop = y + 2 + ((faceBottom - 1) - (y + 2) - icon.length) / 2;
        for (int pass = 0; pass < 2; pass++) {
            int offset = pass == 0 ? 1 : 0;
            int color = fade(pass == 0 ? ICON_SHADOW : TEXT, progress);
            for (int row = 0; row < icon.length; row++) {
                String line = icon[row];
                for (int col = 0; col < line.length(); col++) {
                    if (line.charAt(col) == '#') {
                        int px = iconLeft + col + offset;
                        int py = iconTop + row + offset;
                        guiGraphics.fill(px, py, px + 1, py + 1, color);
                    }
                }
            }
        }

        List<String> text = lines();
        int textLeft = x + 2 + STRIP_WIDTH + TEXT_PADDING;
        int innerTop = y + 2;
        int innerHeight = faceBottom - 1 - innerTop;
        // Removes the 3 pixels of leading under the last line so centering uses ink height. Two
        // lines measure 17 pixels.
        int textHeight = text.size() * LINE_HEIGHT - (LINE_HEIGHT - GLYPH_HEIGHT);
        int textTop = innerTop + (innerHeight - textHeight) / 2;
        int textColor = fade(TEXT, progress);
        for (String line : text) {
            UiText.draw(guiGraphics, mc.font, line, textLeft, textTop, textColor);
            textTop += LINE_HEIGHT;
        }
        return true;
    }

    /**
     * Wrapped once and cached, since the message never changes. Width 200 - 4 - 18 - 12 = 166
     * leaves out both frames, the strip and padding on each side.
     */
    private List<String> lines() {
        if (lines == null) {
            lines = wrap(message.getString(), WIDTH - 4 - STRIP_WIDTH - TEXT_PADDING * 2);
        }
        return lines;
    }

    // Word-wraps on the font's actual glyph widths; words that alone exceed
    // the limit are hard-broken so nothing ever runs off the toast.
    private List<String> wrap(String message, int maxWidth) {
        List<String> result = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // An empty message splits into one empty word that never forms a line, so no lines are
        // produced and the toast keeps MIN_HEIGHT.
        for (String word : message.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (mc.font.width(candidate) > maxWidth) {
                if (!line.isEmpty()) {
                    result.add(line.toString());
                    line.setLength(0);
                }
                while (mc.font.width(word) > maxWidth) {
                    String head = mc.font.plainSubstrByWidth(word, maxWidth);
                    if (head.isEmpty()) break; // glyph wider than the limit: append as is
                    result.add(head);
                    word = word.substring(head.length());
                }
                line.append(word); // the leftover tail may still grow on the next word
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (!line.isEmpty()) result.add(line.toString());
        return result;
    }

    /**
     * Scales only the alpha byte and keeps RGB: 0xFF at 0.5 gives 128.
     */
    private static int fade(int argb, float progress) {
        int a = Math.round((argb >>> 24) * progress);
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
