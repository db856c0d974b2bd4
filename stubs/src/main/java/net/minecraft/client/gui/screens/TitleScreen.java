// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: the main menu.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    /**
     * No buttons are added on init, unlike Minecraft's main menu.
     */
    public TitleScreen() {
        super(Component.translatableWithFallback("narrator.screen.title", "Title Screen"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
