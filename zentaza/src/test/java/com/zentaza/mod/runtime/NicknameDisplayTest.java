/*
 * Checks that NicknameDisplay.displayName swaps in the bound nickname only when the incoming
 * component's text is the player's plain account name and the nickname is not empty. In every
 * other case it returns the very same component object. The nickname lookup is a static function
 * bound per test.
 */
package com.zentaza.mod.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The display-name hook (PlayerDisplayNameMixin) on the client: the nickname replaces only the plain account name. */
class NicknameDisplayTest {
    /**
     * The binding is static and shared by all tests, so each test ends by resetting it to a lookup
     * that finds nothing.
     */
    @AfterEach
    void unbind() {
        NicknameDisplay.bindClientNicknames(id -> null);
    }

    @Test
    void nicknameReplacesOnlyThePlainAccountName() {
        ClientLevel level = new ClientLevel();
        LocalPlayer ann = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Ann"));
        LocalPlayer bob = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Bob"));
        // Ann maps to "Captain" and every other id maps to an empty string.
        NicknameDisplay.bindClientNicknames(id -> id.equals(ann.getUUID()) ? "Captain" : "");

        assertEquals("Captain", NicknameDisplay.displayName(ann, Component.literal("Ann")).getString());
        Component decorated = Component.literal("[Red] Ann");
        // assertSame checks identity: the component is passed through untouched, not rebuilt with
        // the same text.
        assertSame(decorated, NicknameDisplay.displayName(ann, decorated), "a name other mods or teams changed stays");
        Component plain = Component.literal("Bob");
        assertSame(plain, NicknameDisplay.displayName(bob, plain), "an empty nickname is none");
    }
}
