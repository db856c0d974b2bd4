package com.zentaza.mod.client.gui.fan;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.input.KeybindRegistry;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.EventResult;
import dev.architectury.event.events.client.ClientGuiEvent;
import dev.architectury.event.events.client.ClientRawInputEvent;
import dev.architectury.event.events.client.ClientTickEvent;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Wires the Favourites Fan's key, raw mouse and key input, pause-screen guard
 * and renderer into Architectury's client events.
 *
 * <p>The {@link KeybindRegistry#FAVOURITES_FAN} binding toggles the fan on
 * each press. While the fan owns the pointer and no screen is open, mouse
 * clicks and scrolls go to the fan and are consumed, and Escape closes it.
 */
@OnlyIn(Dist.CLIENT)
public final class FavouritesFanIntegration {

    /**
     * Read and written only inside the synchronized init.
     */
    private static boolean initialized;
    private static KeyMapping key;

    private FavouritesFanIntegration() {}

    /**
     * Idempotent — safe to call more than once. Registers the key bindings
     * before reading {@link #key}.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Must run before the next line, or FAVOURITES_FAN may not be set yet.
        KeybindRegistry.registerKeys();
        key = KeybindRegistry.FAVOURITES_FAN;

        // press: open/close the wheel
        ClientTickEvent.CLIENT_POST.register((ClientTickEvent.Client) client -> {
            // Handles every queued press. Two presses in one tick open the fan and then close it
            // again.
            while (key.consumeClick()) {
                FavouritesFan.toggle(client);
            }
            // Runs after the toggles, so a fan opened behind a screen is reset in the same tick.
            FavouritesFan.tick(client);
        });

        // clicks, scrolling and Escape while the wheel is open
        ClientRawInputEvent.MOUSE_CLICKED_PRE.register((ClientRawInputEvent.MouseClicked) (client, info, action) ->
                onButton(client, info.button(), action));
        ClientRawInputEvent.MOUSE_SCROLLED.register((ClientRawInputEvent.MouseScrolled) (client, amountX, amountY) ->
                onScroll(amountY));
        ClientRawInputEvent.KEY_PRESSED.register((ClientRawInputEvent.KeyPressed) (client, action, keyEvent) ->
                onKey(GuiCompat.keyCode(keyEvent), action));

        // a pause menu opening over the open wheel closes the wheel instead
        ClientGuiEvent.SET_SCREEN.register((ClientGuiEvent.SetScreen) screen -> {
            // Only applies when no other screen is showing. interruptFalse cancels the pause
            // screen, so that press closes the fan instead.
            if (screen instanceof PauseScreen && FavouritesFan.capturesMouse()
                    && GuiCompat.currentScreen() == null) {
                FavouritesFan.close();
                return CompoundEventResult.interruptFalse(screen);
            }
            return CompoundEventResult.pass();
        });

        // draw the fan on the HUD
        ClientGuiEvent.RENDER_HUD.register((ClientGuiEvent.RenderHud) (graphics, tickDelta) ->
                FanRenderer.render(graphics));
    }

    private static EventResult onButton(Minecraft client, int button, int action) {
        if (!FavouritesFan.capturesMouse() || GuiCompat.currentScreen() != null) {
            return EventResult.pass();
        }
        // Only action 1 acts. Every other button and action is still consumed below.
        if (action == 1) {
            if (button == 1) {
                FavouritesFan.click(client); // wear, or close with nothing pointed at
            } else if (button == 3) {
                FavouritesFan.close();
            }
        }
        // Swallows all mouse buttons while the fan is open, so clicks never reach gameplay.
        return EventResult.interruptTrue();
    }

    private static EventResult onScroll(double amount) {
        if (!FavouritesFan.capturesMouse() || GuiCompat.currentScreen() != null) {
            return EventResult.pass();
        }
        FavouritesFan.scroll(amount);
        // Consumed even when there is only one page, so scrolling never reaches the game while the
        // fan is open.
        return EventResult.interruptTrue();
    }

    /**
     * Every other key passes through, so movement keys keep working with the fan open.
     */
    private static EventResult onKey(int keyCode, int action) {
        // 41: Escape as reported by GuiCompat.keyCode
        if (!FavouritesFan.capturesMouse()
                || GuiCompat.currentScreen() != null
                || keyCode != 41
                || action != 1) {
            return EventResult.pass();
        }
        FavouritesFan.close();
        return EventResult.interruptTrue();
    }

    /** Drops every piece of transient fan and renderer state. */
    public static void resetSessionState() {
        // Clears the fan before the renderer, matching the order the fan's own state and the
        // drawing depend on.
        FavouritesFan.reset();
        FanRenderer.reset();
    }
}
