package com.zentaza.mod.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the chunk map's tracked entities, by entity id, to learn who sees a player.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /** The entries are {@code ChunkMap.TrackedEntity}, which is not visible from here. */
    @Accessor("entityMap")
    Int2ObjectMap<?> zentaza$entityMap();
}
