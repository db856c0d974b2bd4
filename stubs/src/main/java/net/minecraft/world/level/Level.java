// Stand-in for Minecraft's net.minecraft.world.level.Level: a level (world) on the client or the
// server side.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public abstract class Level {
    public abstract boolean isClientSide();

    /** The entity with this id in the level, or null. */
    public abstract Entity getEntity(int id);

    /** isClientSide (older, decompiled name) */
    public boolean m_5776_() {
        return isClientSide();
    }
}
