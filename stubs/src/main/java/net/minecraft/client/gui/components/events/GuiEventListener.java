// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener: something on
// a screen that takes mouse and key input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
