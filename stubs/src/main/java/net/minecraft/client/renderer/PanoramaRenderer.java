// Stand-in for Minecraft's net.minecraft.client.renderer.PanoramaRenderer: the title screen's
// turning background (drawing does nothing).
package net.minecraft.client.renderer;

public class PanoramaRenderer {
}
