// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiRenderState: the elements a
// GUI frame holds, kept in the order they were added.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiRenderState {
    private final List<GuiElementRenderState> elements = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState element) {
        elements.add(element);
    }

    /** Stand-in only: the elements added since the last reset. */
    public List<GuiElementRenderState> elements() {
        return elements;
    }

    public void reset() {
        elements.clear();
    }
}
