// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState: the camera a
// level frame is drawn from.
package net.minecraft.client.renderer.state.level;

import org.joml.Matrix4f;

public class CameraRenderState {
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
}
