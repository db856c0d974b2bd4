// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the world the client
// shows; one instance per world joined.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    @Override
    public boolean isClientSide() {
        return true;
    }

    @Override
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    /** Stand-in only: an entity the client now sees. */
    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(int id) {
        Entity removed = entities.remove(id);
        if (removed != null) removed.discard();
    }

    /** The players the client sees, the local one among them. */
    public java.util.List<net.minecraft.client.player.AbstractClientPlayer> players() {
        return m_6907_();
    }

    /** A ray through the blocks; the stand-in traces none, so every ray misses. */
    public BlockHitResult clip(ClipContext context) {
        return BlockHitResult.miss(context.getTo());
    }

    // The older, decompiled names (old Forge classes).

    /** getPlayerByUUID */
    public net.minecraft.world.entity.player.Player m_46003_(java.util.UUID id) {
        for (Entity entity : entities.values()) {
            if (entity instanceof net.minecraft.world.entity.player.Player player && player.getUUID().equals(id)) return player;
        }
        return null;
    }

    /** players */
    public java.util.List<net.minecraft.client.player.AbstractClientPlayer> m_6907_() {
        java.util.List<net.minecraft.client.player.AbstractClientPlayer> players = new java.util.ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    /** getBlockState */
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
        return getBlockState(pos);
    }
}
