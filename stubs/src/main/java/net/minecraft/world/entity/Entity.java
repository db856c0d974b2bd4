// Stand-in for Minecraft's net.minecraft.world.entity.Entity: something in a level, with an id and
// a UUID; alive until it is discarded.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    private boolean removed;
    // Where it stands now and stood at the last tick, and which way it faces (degrees).
    public double xo;
    public double yo;
    public double zo;
    private double x;
    private double y;
    private double z;
    private float yRot;

    /** Moves it; the last tick's place moves with it, as on a teleport. */
    public void setPos(double x, double y, double z) {
        this.x = xo = x;
        this.y = yo = y;
        this.z = zo = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Its place between the last tick and now. */
    public net.minecraft.world.phys.Vec3 getPosition(float partialTick) {
        return new net.minecraft.world.phys.Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getViewYRot(float partialTick) {
        return yRot;
    }

    // A standing player's box and eyes; the stand-in's entities are all players.
    public float getBbWidth() {
        return 0.6F;
    }

    public float getBbHeight() {
        return 1.8F;
    }

    public float getEyeHeight() {
        return 1.62F;
    }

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
