// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block, named by its id.
package net.minecraft.world.level.block.state;

public record BlockState(String block) {
}
