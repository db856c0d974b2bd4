// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: shared button texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    /**
     * Minecraft's versions of these carry no English fallback; these do.
     */
    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
    public static final Component GUI_CANCEL = Component.translatableWithFallback("gui.cancel", "Cancel");

    private CommonComponents() {
    }
}
