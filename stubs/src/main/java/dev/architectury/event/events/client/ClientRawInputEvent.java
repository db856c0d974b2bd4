// Stand-in for Architectury's dev.architectury.event.events.client.ClientRawInputEvent: raw mouse
// and key input before the game handles it; an interrupting result consumes the input.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

public interface ClientRawInputEvent {
    Event<MouseClicked> MOUSE_CLICKED_PRE = EventFactory.createEventResult();
    Event<MouseScrolled> MOUSE_SCROLLED = EventFactory.createEventResult();
    Event<KeyPressed> KEY_PRESSED = EventFactory.createEventResult();

    interface MouseClicked {
        EventResult mouseClicked(Minecraft client, MouseButtonInfo buttonInfo, int action);
    }

    interface MouseScrolled {
        EventResult mouseScrolled(Minecraft client, double amountX, double amountY);
    }

    interface KeyPressed {
        EventResult keyPressed(Minecraft client, int action, KeyEvent keyEvent);
    }
}
