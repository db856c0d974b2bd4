// Stand-in for Architectury's dev.architectury.hooks.client.screen.ScreenAccess: what an init
// listener may do to the screen it is told about.
package dev.architectury.hooks.client.screen;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public interface ScreenAccess {
    Screen getScreen();

    <T extends AbstractWidget> T addRenderableWidget(T widget);
}
