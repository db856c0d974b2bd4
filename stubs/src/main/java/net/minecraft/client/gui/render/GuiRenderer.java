// Stand-in for Minecraft's net.minecraft.client.gui.render.GuiRenderer: draws a GUI frame's render
// state (the stand-in draws nothing).
package net.minecraft.client.gui.render;

public class GuiRenderer {
    /** Draws the frame's GUI render state: nothing, here. */
    public void render() {
    }
}
