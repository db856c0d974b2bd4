// Stand-in for Architectury's dev.architectury.event.events.client.ClientGuiEvent: a screen about
// to be set (a listener may replace or cancel it) and the HUD being drawn.
package dev.architectury.event.events.client;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public interface ClientGuiEvent {
    Event<SetScreen> SET_SCREEN = EventFactory.createCompoundEventResult();
    Event<RenderHud> RENDER_HUD = EventFactory.createLoop();
    /** A screen has built its widgets (on every init, also after a resize). */
    Event<ScreenInitPost> INIT_POST = EventFactory.createLoop();

    interface ScreenInitPost {
        void init(Screen screen, dev.architectury.hooks.client.screen.ScreenAccess access);
    }

    interface SetScreen {
        CompoundEventResult<Screen> modifyScreen(Screen screen);
    }

    interface RenderHud {
        void renderHud(GuiGraphicsExtractor graphics, DeltaTracker tickDelta);
    }
}
