package com.zentaza.mod.common.data;

import java.util.UUID;

/**
 * What one player looks like: skin, cape and elytra ids and the model ("classic" or "slim").
 * An uploaded skin's id is "local_skin:" followed by its content id.
 */
public final class PlayerAppearance {
    private final UUID playerId;
    private final String skinId;
    private final String capeId;
    private final String elytraId;
    private final String model;

    public PlayerAppearance(UUID playerId, String skinId, String capeId, String elytraId, String model) {
        this.playerId = playerId;
        this.skinId = skinId;
        this.capeId = capeId;
        this.elytraId = elytraId;
        this.model = model;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getSkinId() {
        return skinId;
    }

    public String getCapeId() {
        return capeId;
    }

    public String getElytraId() {
        return elytraId;
    }

    public String getModel() {
        return model;
    }
}
