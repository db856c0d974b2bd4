/*
 * Result codes for skin admin requests, each with a fixed integer; fromCode maps an integer back
 * to its status and returns null if none matches.
 */
package com.zentaza.mod.networking;

public enum SkinAdminStatus {
    DONE(0), NOT_ALLOWED(1), MISSING_TEXTURE(2), POOL_EMPTY(3), POOL_FULL(4),
    NAME_TAKEN(5), NO_ROOM(6), INVALID(7), NOTHING(8);

    private final int code;
    SkinAdminStatus(int code) { this.code = code; }

    public int code() { return code; }

    public static SkinAdminStatus fromCode(int code) {
        for (SkinAdminStatus status : values()) if (status.code == code) return status;
        return null;
    }
}
