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
}
