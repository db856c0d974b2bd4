// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState: a
// picture drawn in 3D into the GUI, by the renderer registered for its kind (the stand-in reads
// nothing of it).
package net.minecraft.client.renderer.state.gui.pip;

public interface PictureInPictureRenderState {
}
