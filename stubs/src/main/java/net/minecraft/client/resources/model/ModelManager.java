// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: the baked models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelShaper;

public class ModelManager {
    /**
     * Built empty here; Minecraft's shaper is filled from the baked models on resource reload.
     */
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }
}
