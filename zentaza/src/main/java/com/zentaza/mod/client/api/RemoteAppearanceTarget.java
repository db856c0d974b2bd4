/*
 * Declares the client operations that apply appearance data keyed by player UUID: look with skin
 * and effect, elytra texture, assigned skin, a skin reload when transparency changes, and reading
 * back a player's own appearance.
 */
package com.zentaza.mod.client.api;

import com.zentaza.mod.common.data.PlayerAppearance;

import java.util.UUID;

public interface RemoteAppearanceTarget {
    void applyLookFromNetwork(UUID playerId, String skinId, String texturePath, String effectId);

    void applyElytraFromNetwork(UUID playerId, String texturePath);

    void reloadSkinsForTransparencyChange();

    void applyAssignedSkin(UUID playerId, String skinId, String texturePath);

    PlayerAppearance ownAppearance(UUID playerId);
}
