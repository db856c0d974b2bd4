package com.zentaza.mod.networking;

import com.zentaza.mod.common.data.Nickname;

/** Checks on values that travel over the wire, made before they are sent or used. */
public final class NetworkSecurity {

    /** A strong content id is a SHA-256 digest: 64 lowercase hex digits. */
    private static final int STRONG_CONTENT_ID_LENGTH = 64;

    private NetworkSecurity() {
    }

    /**
     * Whether the nickname may be sent: already in its canonical form, which also bounds it to
     * {@link Nickname#MAX_LENGTH} characters. {@code ""} is valid: it means no nickname.
     */
    public static boolean isValidNickname(String nickname) {
        return Nickname.isCanonical(nickname);
    }

    /** Whether the id is a strong (SHA-256) content id: exactly 64 lowercase hex digits. */
    public static boolean isValidStrongContentId(String contentId) {
        if (contentId == null || contentId.length() != STRONG_CONTENT_ID_LENGTH) {
            return false;
        }
        for (int index = 0; index < contentId.length(); index++) {
            char c = contentId.charAt(index);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'f')) {
                return false;
            }
        }
        return true;
    }
}
