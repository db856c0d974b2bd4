/*
 * Holds one shared client-side map from player UUID to nickname, read without locking through
 * nickname and changed only by the synchronized set and clear. set treats a null or empty nickname
 * as removal and caps the map at 4096 entries.
 */
package com.zentaza.mod.common.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/** In-memory store of player nicknames, keyed by player UUID. */
@OnlyIn(Dist.CLIENT)
public final class PlayerNicknameRepository {

    private static final PlayerNicknameRepository INSTANCE = new PlayerNicknameRepository();

    /** Upper bound on stored nicknames. */
    private static final int MAX_NICKNAMES = 4096;

    /**
     * A concurrent map lets nickname read while a locked writer changes it.
     */
    private final Map<UUID, String> nicknames = new ConcurrentHashMap<>();

    private PlayerNicknameRepository() {}

    public static PlayerNicknameRepository getInstance() {
        return INSTANCE;
    }

    public @Nullable String nickname(@Nullable UUID playerId) {
        return playerId != null ? nicknames.get(playerId) : null;
    }

    /** {@code null} or empty deletes the nickname. */
    public synchronized void set(UUID playerId, String nickname) {
        if (playerId == null) return;
        if (nickname == null || nickname.isEmpty()) {
            nicknames.remove(playerId);
        } else {
            // Overwriting an existing one doesn't add one
            if (!nicknames.containsKey(playerId) && nicknames.size() >= MAX_NICKNAMES) {
                // Evicts whichever key the iterator yields first; ConcurrentHashMap iteration
                // follows no insertion order, so this is not necessarily the oldest entry.
                final var oldest = nicknames.keySet().iterator();
                if (oldest.hasNext()) nicknames.remove(oldest.next());
            }
            // Replacing an existing player's nickname skips eviction, so the size stays at most
            // the cap.
            nicknames.put(playerId, nickname);
        }
    }

    public synchronized void clear() {
        nicknames.clear();
    }
}
