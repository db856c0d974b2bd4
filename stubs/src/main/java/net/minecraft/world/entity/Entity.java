// Stand-in for Minecraft's net.minecraft.world.entity.Entity: something in a level, with an id and
// a UUID; alive until it is discarded.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    private boolean removed;

    public abstract int getId();

    public abstract UUID getUUID();

    public abstract Level level();

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        removed = true;
    }

    public boolean isSpectator() {
        return false;
    }

    /** The scoreboard team; teams are not kept here, so none. */
    public PlayerTeam getTeam() {
        return null;
    }

    // The older, decompiled names (old Forge classes).

    /** getUUID */
    public UUID m_20148_() {
        return getUUID();
    }

    /** blockPosition: the stand-in keeps no positions, so the origin */
    public net.minecraft.core.BlockPos m_20183_() {
        return new net.minecraft.core.BlockPos(0, 0, 0);
    }

    /** getServer: the server of a server-side level, else null */
    public net.minecraft.server.MinecraftServer m_20194_() {
        return level() instanceof net.minecraft.server.level.ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return false;
    }

    /** sendSystemMessage: an entity that is no player is told nothing */
    public void m_213846_(net.minecraft.network.chat.Component message) {
    }
}
