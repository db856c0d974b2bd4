// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: a widget's hover text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component getMessage() {
        return message;
    }

    // The older, decompiled names (old Forge classes).

    /** create */
    public static Tooltip m_257550_(Component message) {
        return create(message);
    }

    /** toCharSequence: the stand-in draws no text, so there are no lines to draw */
    public java.util.List<net.minecraft.util.FormattedCharSequence> m_257408_(net.minecraft.client.Minecraft minecraft) {
        return java.util.List.of();
    }
}
