// Stand-in for Minecraft's net.minecraft.world.level.Level: a level (world) on the client or the
// server side, and the blocks placed in it.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();

    /** The block at the position; air where none was placed. */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, new BlockState("minecraft:air"));
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        blocks.put(pos.immutable(), state);
        return true;
    }

    /** Stand-in only: the places of the blocks that have a block entity. */
    public List<BlockPos> blockEntities() {
        return blocks.keySet().stream().filter(pos -> getBlockState(pos).hasBlockEntity()).toList();
    }

    public abstract boolean isClientSide();

    /** The entity with this id in the level, or null. */
    public abstract Entity getEntity(int id);

    /** isClientSide (older, decompiled name) */
    public boolean m_5776_() {
        return isClientSide();
    }
}
