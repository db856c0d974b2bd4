// Stand-in for Minecraft's net.minecraft.client.resources.model.geometry.ItemQuads: the quads of an
// item model.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

public record ItemQuads(List<BakedQuad> all) {
}
