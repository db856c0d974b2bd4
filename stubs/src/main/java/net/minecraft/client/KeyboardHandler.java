// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: keys pressed in game go first to
// Architectury's raw input hook; an Escape nobody took opens the game menu.
package net.minecraft.client;

import dev.architectury.event.events.client.ClientRawInputEvent;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    /** A key went down (action 1) or up (0) in game (no screen open). */
    public void keyPress(int action, KeyEvent key) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientRawInputEvent.KEY_PRESSED.invoker().keyPressed(minecraft, action, key).interruptsFurtherEvaluation()
                && action == 1 && key.key() == 41) minecraft.gui.setScreen(new PauseScreen(true));
    }
}
