// Stand-in for Minecraft's net.minecraft.client.gui.render.pip.PictureInPictureRenderer: draws one kind
// of picture in 3D for the GUI. Nothing is rasterised: the stand-in hands the draw a pose stack in
// GUI units.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    public abstract Class<T> getRenderStateClass();

    protected abstract void renderToTexture(T state, PoseStack poseStack);

    /** Stand-in only: the GUI renderer's draw of one submitted picture. */
    public final void prepare(T state) {
        renderToTexture(state, new PoseStack());
    }
}
