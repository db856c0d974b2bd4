// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: the game menu.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatableWithFallback("menu.game", "Game Menu"));
    }
}
