// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: how a batch of vertices is drawn.
package net.minecraft.client.renderer;

public class RenderType {
    /** entityTranslucent (older, decompiled name): the stand-in keeps no texture per render type */
    public static RenderType m_110470_(net.minecraft.resources.ResourceLocation texture) {
        return new RenderType();
    }
}
