// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap, its entity tracking only: each
// player placed in the level is tracked, and every other player in the level sees it until it is
// removed or a viewer stops tracking it. No mixin is applied here, so the class offers the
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
            if (viewer != entity && viewer.connection != null) seenBy.add(viewer.connection);
        }

        public void removePlayer(ServerPlayer viewer) {
            seenBy.remove(viewer.connection);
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
        entityMap.remove(player.getId());
        for (TrackedEntity other : entityMap.values()) other.removePlayer(player);
    }

    public Int2ObjectMap<TrackedEntity> zentaza$entityMap() {
        return entityMap;
    }
}
