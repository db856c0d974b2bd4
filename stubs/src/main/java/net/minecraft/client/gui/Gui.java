// Stand-in for Minecraft's net.minecraft.client.gui.Gui: holds the open screen. Setting a screen
// first asks Architectury's ClientGuiEvent.SET_SCREEN, whose listener may cancel it or put
// another screen in its place (the hook Architectury adds to the game).
package net.minecraft.client.gui;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.events.client.ClientGuiEvent;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;
    public final Hud hud = new Hud();

    /** The in-game overlay (hot bar, health, ...), which F1 hides. */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }

    /** The open screen, or null in game. */
    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        CompoundEventResult<Screen> result = ClientGuiEvent.SET_SCREEN.invoker().modifyScreen(screen);
        if (result.interruptsFurtherEvaluation()) {
            if (Boolean.FALSE.equals(result.result().value())) return;
            screen = result.object();
        }
        // The screen closed is told so; the one shown builds its widgets at the window's GUI size.
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    /** getGuiTicks (older, decompiled name): the stand-in does not count GUI ticks */
    public int m_93079_() {
        return 0;
    }
}
