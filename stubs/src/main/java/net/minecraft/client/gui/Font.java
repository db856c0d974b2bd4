// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures text with a fixed width per
// character (6 pixels, the usual glyph plus its spacing) and a 9-pixel line; draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter();

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return chars >= text.codePointCount(0, text.length()) ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** Stand-in for Minecraft's Font's StringSplitter: word wrap at a pixel width. */
    public final class StringSplitter {
        public List<FormattedText> splitLines(Component text, int maxWidth, Style style) {
            List<FormattedText> lines = new ArrayList<>();
            for (String paragraph : text.getString().split("\n", -1)) {
                StringBuilder line = new StringBuilder();
                for (String word : paragraph.split(" ")) {
                    String next = line.isEmpty() ? word : line + " " + word;
                    if (width(next) <= maxWidth || line.isEmpty()) {
                        line.setLength(0);
                        line.append(next);
                        while (width(line.toString()) > maxWidth && line.length() > 1) {
                            String head = plainSubstrByWidth(line.toString(), Math.max(maxWidth, CHAR_WIDTH));
                            lines.add(FormattedText.of(head));
                            line.delete(0, head.length());
                        }
                    } else {
                        lines.add(FormattedText.of(line.toString()));
                        line.setLength(0);
                        line.append(word);
                    }
                }
                lines.add(FormattedText.of(line.toString()));
            }
            return lines;
        }
    }

    // The older, decompiled names (old Forge classes).

    /** lineHeight */
    public final int f_92710_ = lineHeight;
    /** the line height the old code lays text out by */
    public final int f_92714_ = lineHeight;

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return width(text);
    }

    /** width(FormattedText), for a Component */
    public int m_92852_(Component text) {
        return width(text);
    }

    /** width(String) */
    public int m_92895_(String text) {
        return width(text);
    }
}
