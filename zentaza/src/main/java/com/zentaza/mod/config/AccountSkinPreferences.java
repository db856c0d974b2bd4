package com.zentaza.mod.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * What the client keeps per account: the armor pieces it hides and its nickname. Each value is
 * stored under the account's key, so switching accounts on one machine keeps them apart.
 */
public final class AccountSkinPreferences {
    private AccountSkinPreferences() {
    }

    /**
     * The key an account's values are stored under: its profile id, or its lower-cased name when
     * it has no id; {@code null} when it has neither.
     */
    @Nullable
    public static String key(@Nullable UUID profileId, @Nullable String name) {
        if (profileId != null) {
            return profileId.toString();
        }
        return name == null || name.isBlank() ? null : "name:" + name.toLowerCase(Locale.ROOT);
    }

    /** The armor flags each account hides. */
    public static final class HiddenArmor {
        private final Map<String, Integer> accounts = new HashMap<>();

        /** The flags hidden by the account; 0 for no account or none hidden. */
        public int hidden(@Nullable String account) {
            Integer bits = account == null ? null : accounts.get(account);
            return bits == null ? 0 : bits;
        }

        /** Stores the flags; 0 removes the entry. Returns whether the stored value changed. */
        public boolean set(String account, int bits) {
            if (hidden(account) == bits) {
                return false;
            }
            if (bits == 0) {
                accounts.remove(account);
            } else {
                accounts.put(account, bits);
            }
            return true;
        }
    }

    /** The nickname each account chose. */
    public static final class Nicknames {
        private final Map<String, String> accounts = new HashMap<>();

        /** The account's nickname; empty for no account or no nickname, never null. */
        public String nickname(@Nullable String account) {
            String nickname = account == null ? null : accounts.get(account);
            return nickname == null ? "" : nickname;
        }

        /** Stores the nickname; an empty one removes the entry. Returns whether the stored value changed. */
        public boolean set(String account, String nickname) {
            if (nickname(account).equals(nickname)) {
                return false;
            }
            if (nickname.isEmpty()) {
                accounts.remove(account);
            } else {
                accounts.put(account, nickname);
            }
            return true;
        }
    }
}
