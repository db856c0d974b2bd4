// Stand-in for Minecraft's net.minecraft.client.gui.render.GuiRenderer: draws a GUI frame's render
// state: the pictures in it through the renderer of their kind (the stand-in rasterises nothing).
package net.minecraft.client.gui.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderer {
    private final Map<Class<?>, PictureInPictureRenderer<?>> pictureRenderers = new HashMap<>();

    /** Stand-in only: a renderer for one kind of picture (NeoForge's registration event adds them). */
    public <T extends PictureInPictureRenderState> void register(Class<T> kind, PictureInPictureRenderer<T> renderer) {
        pictureRenderers.put(kind, renderer);
    }

    /** Draws the frame's GUI render state: of it, the pictures only reach their renderers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void render() {
        for (PictureInPictureRenderState picture
                : java.util.List.copyOf(Minecraft.getInstance().gameRenderer.gameRenderState().guiRenderState.picturesInPicture())) {
            PictureInPictureRenderer renderer = pictureRenderers.get(picture.getClass());
            if (renderer != null) renderer.prepare(picture);
        }
    }
}
