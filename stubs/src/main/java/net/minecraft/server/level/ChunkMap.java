// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap, its entity tracking only: each
// player placed in the level is tracked, and every other player in the level sees it until it is
// removed or a viewer stops tracking it; a viewer's client is told when it comes into view (with
// what it wears) and when it leaves. No mixin is applied here, so the class offers the
// members the mod's accessor mixins add (zentaza$entityMap, zentaza$seenBy) by their names; the
// host makes the chunk maps through FACTORY, with subclasses that declare the accessor interfaces.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.network.ServerPlayerConnection;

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
            if (viewer != entity && viewer.connection != null && seenBy.add(viewer.connection)) {
                java.util.List<com.mojang.datafixers.util.Pair<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack>> worn = new java.util.ArrayList<>();
                for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                    if (!entity.getItemBySlot(slot).isEmpty()) worn.add(com.mojang.datafixers.util.Pair.of(slot, entity.getItemBySlot(slot)));
                }
                viewer.connection.send(new net.minecraft.network.protocol.game.ClientboundBundlePacket(java.util.List.of(
                        new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(entity.getId(), entity.getGameProfile(),
                                entity.getX(), entity.getY(), entity.getZ(), entity.getViewYRot(1)),
                        new net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket(entity.getId(), worn))));
            }
        }

        public void removePlayer(ServerPlayer viewer) {
            if (seenBy.remove(viewer.connection)) {
                viewer.connection.send(new net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket(entity.getId()));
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

    public Int2ObjectMap<TrackedEntity> zentaza$entityMap() {
        return entityMap;
    }
}
