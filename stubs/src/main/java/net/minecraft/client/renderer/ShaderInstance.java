// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a loaded shader program.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
