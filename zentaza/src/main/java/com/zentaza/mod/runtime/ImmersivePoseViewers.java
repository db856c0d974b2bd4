/*
 * Lists the server players whose connections sit in the seen-by set of the chunk map's tracked
 * entry for a player's entity id. Outside a server level, or with no such entry, the result is an
 * empty immutable list.
 */
package com.zentaza.mod.runtime;

import com.zentaza.mod.mixin.ChunkMapAccessor;
import com.zentaza.mod.mixin.TrackedEntityAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;

/** Players whose client is tracking the given player. */
final class ImmersivePoseViewers {
	private ImmersivePoseViewers() {
	}

	static Collection<ServerPlayer> of(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel level)) {
			return List.of();
		}
		var tracked = ((ChunkMapAccessor) level.getChunkSource().chunkMap).zentaza$entityMap().get(player.getId());
		if (!(tracked instanceof TrackedEntityAccessor entry)) {
			return List.of();
		}
		// Copy the set before walking it.
		var viewers = new ArrayList<ServerPlayer>();
		for (ServerPlayerConnection connection : List.copyOf(entry.zentaza$seenBy())) {
			ServerPlayer viewer = connection.getPlayer();
			// Connections with no player are skipped, so the result can be shorter than the
			// seen-by set.
			if (viewer != null) {
				viewers.add(viewer);
			}
		}
		return viewers;
	}
}
