// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: how a batch of vertices is drawn.
package net.minecraft.client.renderer;

public class RenderType {
}
