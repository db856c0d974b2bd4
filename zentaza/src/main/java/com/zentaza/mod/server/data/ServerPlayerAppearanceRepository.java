package com.zentaza.mod.server.data;

import com.zentaza.mod.common.data.PlayerAppearance;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The live appearances of the players this server knows: the skin, cape, elytra and model each one chose. */
public final class ServerPlayerAppearanceRepository {
    private static final ServerPlayerAppearanceRepository INSTANCE = new ServerPlayerAppearanceRepository();

    private final Map<UUID, PlayerAppearance> appearances = new ConcurrentHashMap<>();

    private ServerPlayerAppearanceRepository() {
    }

    public static ServerPlayerAppearanceRepository getInstance() {
        return INSTANCE;
    }

    public boolean hasAppearance(UUID playerId) {
        return playerId != null && appearances.containsKey(playerId);
    }

    /** The player's appearance, or null when the server knows none. */
    public PlayerAppearance getAppearance(UUID playerId) {
        return playerId != null ? appearances.get(playerId) : null;
    }

    /** Sets the player's skin, cape and model; an elytra already known is kept. */
    public void updateAppearance(UUID playerId, String skinId, String capeId, String model) {
        if (playerId == null) {
            return;
        }
        appearances.compute(playerId, (id, before) -> new PlayerAppearance(id, skinId, capeId,
                before != null ? before.getElytraId() : "", model));
    }

    /** Sets the whole appearance as given. */
    public void updateAppearance(UUID playerId, PlayerAppearance appearance) {
        if (playerId != null && appearance != null) {
            appearances.put(playerId, appearance);
        }
    }

    /** Forgets every appearance, when the server stops. */
    public void clear() {
        appearances.clear();
    }
}
