package com.zentaza.mod.server.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The skin-change cooldown per player: when an accepted change starts it, and until when it lasts.
 *
 * <p>End times are wall-clock epoch milliseconds (they are sent to clients as they are). They are
 * kept across a disconnect, so a player who rejoins is still on cooldown.</p>
 */
public final class ServerCooldownManager {
    private static final ServerCooldownManager INSTANCE = new ServerCooldownManager();

    private final Map<UUID, Long> endTimes = new ConcurrentHashMap<>();

    private ServerCooldownManager() {
    }

    public static ServerCooldownManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a cooldown of {@code seconds} for the player from now; zero or less starts none.
     *
     * @return the end time, or 0 when no cooldown was started
     */
    public long startCooldown(UUID playerId, int seconds) {
        if (playerId == null || seconds <= 0) {
            return 0;
        }
        long end = System.currentTimeMillis() + seconds * 1000L;
        endTimes.put(playerId, end);
        return end;
    }

    public boolean isPlayerOnCooldown(UUID playerId) {
        return getCooldownEndTime(playerId) > 0;
    }

    /** The epoch millisecond the player's cooldown ends, or 0 when they are not on one. */
    public long getCooldownEndTime(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        Long end = endTimes.get(playerId);
        if (end == null) {
            return 0;
        }
        if (end <= System.currentTimeMillis()) {
            // Expired entries are dropped on the first look, so the map holds only running ones.
            endTimes.remove(playerId, end);
            return 0;
        }
        return end;
    }

    /** Forgets every cooldown, when the server stops. */
    public void clear() {
        endTimes.clear();
    }
}
