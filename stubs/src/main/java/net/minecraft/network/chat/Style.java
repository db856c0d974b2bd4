// Stand-in for Minecraft's net.minecraft.network.chat.Style: an immutable set of text formatting
// (colour, shadow colour, bold, underlined, click action). Drawing is not done.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, false, false, null);

    private final Integer color;
    private final Integer shadowColor;
    private final boolean bold;
    private final boolean underlined;
    private final ClickEvent clickEvent;

    private Style(Integer color, Integer shadowColor, boolean bold, boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.shadowColor = shadowColor;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, shadowColor, bold, underlined, clickEvent);
    }

    public Style withColor(ChatFormatting format) {
        return format.getColor() != null ? withColor(format.getColor()) : this;
    }

    public Style withShadowColor(int argb) {
        return new Style(color, argb, bold, underlined, clickEvent);
    }

    public Style withBold(boolean value) {
        return new Style(color, shadowColor, value, underlined, clickEvent);
    }

    public Style withUnderlined(boolean value) {
        return new Style(color, shadowColor, bold, value, clickEvent);
    }

    /** The stand-in draws no text, so the font is not kept. */
    public Style withFont(FontDescription font) {
        return this;
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, shadowColor, bold, underlined, event);
    }

    // The older, decompiled names (old Forge classes). Italic is not kept.

    /** EMPTY */
    public static final Style f_131099_ = EMPTY;

    /** withColor(int) */
    public Style m_178520_(int rgb) {
        return withColor(rgb);
    }

    /** withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting format) {
        return withColor(format);
    }

    /** withBold */
    public Style m_131136_(Boolean value) {
        return withBold(value);
    }

    /** withItalic */
    public Style m_131155_(Boolean value) {
        return this;
    }
}
