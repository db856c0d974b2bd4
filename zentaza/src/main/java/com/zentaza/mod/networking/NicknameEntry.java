package com.zentaza.mod.networking;

import java.util.Objects;
import java.util.UUID;

/**
 * A nickname and the player it belongs to.
 */
public record NicknameEntry(UUID playerId, String nickname) {

    /**
     * Rejects a null id or nickname at construction with NullPointerException.
     */
    public NicknameEntry {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(nickname, "nickname");
    }
}
