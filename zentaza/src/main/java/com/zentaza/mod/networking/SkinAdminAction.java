package com.zentaza.mod.networking;

/** What a skin-admin request asks the server to do; the code is what goes on the wire. */
public enum SkinAdminAction {
    APPLY(0),
    RANDOM(1),
    SHUFFLE(2),
    RESET(3),
    POOL_ADD(4),
    POOL_REMOVE(5);

    private final int code;

    SkinAdminAction(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /** @return the action for {@code code}, or {@code null} when it names none. */
    public static SkinAdminAction fromCode(int code) {
        for (SkinAdminAction action : values()) {
            if (action.code == code) {
                return action;
            }
        }
        return null;
    }
}
