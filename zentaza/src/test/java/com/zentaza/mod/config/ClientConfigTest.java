/*
 * Saves a client config holding a skin, hidden-armor and nickname values, then reloads it. It
 * checks what persists, that a server override does not, and that a broken file loads as defaults.
 */
package com.zentaza.mod.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigTest {
    @Test
    void savedLookAndAccountValuesLoadBackButTheServerOverrideDoesNot(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("config").resolve(ClientConfig.FILE_NAME);
        // Neither the file nor its config folder exists yet, so this loads defaults.
        ClientConfig config = ClientConfig.load(file);
        assertTrue(config.activeSkinHash.isEmpty());
        String account = AccountSkinPreferences.key(UUID.randomUUID(), "Steve");
        config.activeSkinHash = "abc";
        assertTrue(config.accountHiddenArmor.set(account, 5));
        // set returns whether the stored value changed, so setting the same 5 again gives false.
        assertFalse(config.accountHiddenArmor.set(account, 5));
        assertTrue(config.accountNicknames.set(account, "Nick"));
        // The override is set before save yet is null after reload, so it is not written to the
        // file.
        config.setServerOverride(new ServerConfig());
        config.save();

        ClientConfig loaded = ClientConfig.load(file);
        assertEquals("abc", loaded.activeSkinHash);
        assertEquals(5, loaded.accountHiddenArmor.hidden(account));
        // A null account reads as 0 hidden.
        assertEquals(0, loaded.accountHiddenArmor.hidden(null));
        assertEquals("Nick", loaded.accountNicknames.nickname(account));
        assertNull(loaded.getServerOverride());

        // An empty nickname clears the stored one.
        assertTrue(loaded.accountNicknames.set(account, ""));
        assertEquals("", loaded.accountNicknames.nickname(account));

        // Truncated JSON loads as defaults instead of throwing.
        Files.writeString(file, "{\"activeSkinHash\": ");
        assertTrue(ClientConfig.load(file).activeSkinHash.isEmpty());
    }
}
