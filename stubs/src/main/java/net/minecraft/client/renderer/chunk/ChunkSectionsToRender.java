// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionsToRender: the terrain
// sections of a frame (the stand-in's world has none to draw).
package net.minecraft.client.renderer.chunk;

public class ChunkSectionsToRender {
}
