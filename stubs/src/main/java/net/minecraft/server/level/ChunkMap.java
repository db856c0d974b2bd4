// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap, its entity tracking only: each
// player placed in the level is tracked, and every other player in the level sees it until it is
// removed or a viewer stops tracking it; a viewer's client is told when it comes into view (with
// what it wears) and when it leaves. No mixin is applied here, so the class offers the members the
// mod's accessor mixins add (zentaza$entityMap, zentaza$seenBy) by their names; the host makes the
// chunk maps through FACTORY, with subclasses that declare the accessor interfaces.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ChunkMap {
    /** Makes each level's chunk map. */
    public static volatile Supplier<ChunkMap> FACTORY = ChunkMap::new;

    protected final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public static class TrackedEntity {
        protected final ServerPlayer entity;
        protected final Set<ServerPlayerConnection> seenBy = new HashSet<>();

        public TrackedEntity(ServerPlayer entity) {
            this.entity = entity;
        }

        public void updatePlayer(ServerPlayer viewer) {
            if (viewer == entity || viewer.connection == null || !seenBy.add(viewer.connection)) return;
            List<Pair<EquipmentSlot, ItemStack>> worn = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!entity.getItemBySlot(slot).isEmpty()) worn.add(Pair.of(slot, entity.getItemBySlot(slot).copy()));
            }
            viewer.connection.send(new ClientboundBundlePacket(List.of(new ClientboundAddEntityPacket(entity.getId(),
                    entity.getUUID(), entity.getX(), entity.getY(), entity.getZ(), entity.getViewYRot(1)),
                    new ClientboundSetEquipmentPacket(entity.getId(), worn))));
        }

        public void removePlayer(ServerPlayer viewer) {
            if (seenBy.remove(viewer.connection)) {
                viewer.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
            }
        }

        public Set<ServerPlayerConnection> zentaza$seenBy() {
            return seenBy;
        }
    }

    protected TrackedEntity newTrackedEntity(ServerPlayer player) {
        return new TrackedEntity(player);
    }

    public void addEntity(ServerPlayer player) {
        TrackedEntity tracked = newTrackedEntity(player);
        for (TrackedEntity other : entityMap.values()) {
            other.updatePlayer(player);
            tracked.updatePlayer(other.entity);
        }
        entityMap.put(player.getId(), tracked);
    }

    public void removeEntity(ServerPlayer player) {
        TrackedEntity tracked = entityMap.remove(player.getId());
        for (TrackedEntity other : entityMap.values()) {
            other.removePlayer(player);
            if (tracked != null) tracked.removePlayer(other.entity);
        }
    }

    /** Sends the packet to everyone who sees the player. */
    public void broadcast(ServerPlayer entity, Packet<?> packet) {
        TrackedEntity tracked = entityMap.get(entity.getId());
        if (tracked != null) List.copyOf(tracked.seenBy).forEach(viewer -> viewer.send(packet));
    }

    /** Sends the packet to everyone who sees the player, and to the player. */
    public void broadcastAndSend(ServerPlayer entity, Packet<?> packet) {
        broadcast(entity, packet);
        if (entity.connection != null) entity.connection.send(packet);
    }

    public Int2ObjectMap<TrackedEntity> zentaza$entityMap() {
        return entityMap;
    }
}
