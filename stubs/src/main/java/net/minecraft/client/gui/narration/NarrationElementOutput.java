// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: receives what
// a widget would have read aloud.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
