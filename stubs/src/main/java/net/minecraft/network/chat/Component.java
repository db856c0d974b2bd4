// Stand-in for Minecraft's net.minecraft.network.chat.Component: a chat text whose words can be
// read back with getString(). Translations show their fallback (or key) with the arguments filled in.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text of this component and its siblings. */
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent empty() {
        return new MutableComponent("", null, null, new Object[0]);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }

    // The older, decompiled names (old Forge classes).

    /** literal */
    static MutableComponent m_237113_(String text) {
        return literal(text);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return translatable(key);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return empty();
    }
}
