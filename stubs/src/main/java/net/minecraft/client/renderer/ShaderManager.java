// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderManager: loads the shaders (none here).
package net.minecraft.client.renderer;

public class ShaderManager {
}
