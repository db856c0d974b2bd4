// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer (older, decompiled names):
// draws the level (drawing does nothing).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    /** setBlocksDirty: the block's section is drawn again */
    public void m_109721_(BlockPos pos, BlockState oldState, BlockState newState) {
    }
}
