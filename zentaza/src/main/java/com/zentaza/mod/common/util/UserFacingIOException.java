package com.zentaza.mod.common.util;

import java.io.IOException;

/**
 * An IOException whose cause can be shown to the player: the message is for the log, the
 * translation key and its arguments are for the screen.
 */
public class UserFacingIOException extends IOException {
    private final String translationKey;
    private final Object[] args;

    public UserFacingIOException(String message, String translationKey, Object... args) {
        super(message);
        this.translationKey = translationKey;
        this.args = args == null ? new Object[0] : args.clone();
    }

    public String translationKey() {
        return translationKey;
    }

    public Object[] args() {
        return args.clone();
    }
}
