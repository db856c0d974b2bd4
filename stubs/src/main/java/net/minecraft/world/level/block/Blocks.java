// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks the code names, by their
// default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final BlockState GRASS_BLOCK = new BlockState("minecraft:grass_block");

    private Blocks() {
    }
}
