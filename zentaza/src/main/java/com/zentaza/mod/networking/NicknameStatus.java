package com.zentaza.mod.networking;

/**
 * Server-side outcome of a nickname mutation request, with a numeric
 * wire code per status.
 */
public enum NicknameStatus {

    /** New nickname stored. */
    ACCEPTED(0),

    /** Request matched the currently stored nickname; no-op. */
    UNCHANGED(1),

    /** Nickname failed validation. */
    INVALID(2),

    /** Nickname is held by another player. */
    TAKEN(3),

    /** Player changed their nickname too recently. */
    COOLDOWN(4),

    /** Server has nicknames disabled. */
    DISABLED(5),

    /** The player's nickname was fixed by an administrator; their own mutations are rejected. */
    LOCKED(6),

    /** The server assigned this account's nickname. */
    ASSIGNED(7);

    /**
     * Reserved request id marking server-initiated answers that the
     * client adopts silently.
     */
    public static final int NOTICE_REQUEST_ID = 0;

    /**
     * Wire code, kept apart from the ordinal, so constants can be reordered without changing what
     * is sent.
     */
    private final int code;

    NicknameStatus(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /** @return the status for the given wire code, or null if unknown. */
    public static NicknameStatus fromCode(int code) {
        // Linear scan over the statuses. An unknown code such as 8 or -1 yields null, so callers
        // must handle that case.
        for (NicknameStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
