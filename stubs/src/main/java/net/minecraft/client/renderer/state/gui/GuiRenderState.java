// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiRenderState: the elements a
// GUI frame holds, kept in the order they were added, and the pictures drawn in 3D into it.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    private final List<GuiElementRenderState> elements = new ArrayList<>();
    private final List<PictureInPictureRenderState> pictures = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState element) {
        elements.add(element);
    }

    /** Stand-in only: the elements added since the last reset. */
    public List<GuiElementRenderState> elements() {
        return elements;
    }

    public void submitPicturesInPictureState(PictureInPictureRenderState picture) {
        pictures.add(picture);
    }

    /** Stand-in only: the pictures submitted since the last reset. */
    public List<PictureInPictureRenderState> picturesInPicture() {
        return pictures;
    }

    public void reset() {
        elements.clear();
        pictures.clear();
    }
}
