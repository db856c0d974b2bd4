// Stand-in for Minecraft's net.minecraft.client.renderer.state.GameRenderState: one frame's render state.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class GameRenderState {
    public final GuiRenderState guiRenderState = new GuiRenderState();
}
