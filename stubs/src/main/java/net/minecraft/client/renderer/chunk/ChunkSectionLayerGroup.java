// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup: the groups
// terrain layers are drawn in.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayerGroup {
    OPAQUE, TRANSLUCENT, TRIPWIRE
}
