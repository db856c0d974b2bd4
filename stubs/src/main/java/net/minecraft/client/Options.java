// Stand-in for Minecraft's net.minecraft.client.Options: the player's game options.
package net.minecraft.client;

public class Options {
    /** 0 means as large as the window allows. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }

    /** guiScale (older, decompiled name) */
    public OptionInstance<Integer> m_231928_() {
        return guiScale;
    }
}
