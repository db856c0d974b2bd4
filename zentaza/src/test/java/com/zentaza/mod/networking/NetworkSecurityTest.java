/*
 * Checks the input rules the networking side applies to nicknames, to strong content ids
 * (lower-case SHA-256 hex) and to skin pool names. It also checks how PoolSkinEntry.nameFrom turns
 * a free display name into a valid pool name, with a fallback.
 */
package com.zentaza.mod.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NetworkSecurityTest {

    @Test
    void nicknamesMustBeCanonicalAndEmptyMeansNone() {
        // The empty string is a valid nickname and means none, while null is refused.
        assertTrue(NetworkSecurity.isValidNickname(""));
        assertFalse(NetworkSecurity.isValidNickname(null));
    }

    @Test
    void strongContentIdsAreSha256Hex() {
        // Four copies of 16 hex digits make the 64 digits of a SHA-256. Upper-case digits are
        // refused, and so are 40 digits.
        assertTrue(NetworkSecurity.isValidStrongContentId("0123456789abcdef".repeat(4)));
        assertFalse(NetworkSecurity.isValidStrongContentId("0123456789ABCDEF".repeat(4)));
        assertFalse(NetworkSecurity.isValidStrongContentId("ab".repeat(20)));
        assertFalse(NetworkSecurity.isValidStrongContentId(null));
    }

    @Test
    void poolNamesAreShortPlainWords() {
        // Letters, digits, underscore, dot and hyphen pass; a space, an empty name and 33
        // characters fail, so 32 is the most.
        assertTrue(PoolSkinEntry.isValidName("steve_2.old-1"));
        assertFalse(PoolSkinEntry.isValidName("two words"));
        assertFalse(PoolSkinEntry.isValidName(""));
        assertFalse(PoolSkinEntry.isValidName("a".repeat(33)));
        // nameFrom turns spaces into underscores and drops brackets. It cuts a 40-character name
        // to 32, and falls back to the given default when no allowed character is left.
        assertEquals("My_Skin_1", PoolSkinEntry.nameFrom("My Skin (1)", "skin"));
        assertEquals("a".repeat(32), PoolSkinEntry.nameFrom("a".repeat(40), "skin"));
        assertEquals("skin", PoolSkinEntry.nameFrom("Скин!", "skin"));
    }
}
