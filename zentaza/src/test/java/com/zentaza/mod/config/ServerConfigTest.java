/*
 * Loads a server config three times: from a missing file, from a hand-edited file, and from
 * truncated JSON. It checks the file that gets written, the values read back, and that a broken
 * file is left as it was.
 */
package com.zentaza.mod.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {
    @Test
    void missingFileIsWrittenWithDefaultsEditsAreReadAndABrokenFileIsKept(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("config").resolve(ServerConfig.FILE_NAME);
        ServerConfig defaults = ServerConfig.load(file);
        assertTrue(defaults.allowHiddenArmor && defaults.notifyPlayersWithoutZentaZa);
        assertTrue(Files.isRegularFile(file));

        // Fields left out of the file keep their defaults.
        Files.writeString(file, Files.readString(file).replace("\"allowNicknames\": true", "\"allowNicknames\": false")
                .replace("\"skinChangeCooldownSeconds\": 0", "\"skinChangeCooldownSeconds\": 30")
                .replace("\"allowImmersivePoses\": true,", ""));
        // The replacements need the written file's exact "key": value spacing. If that spacing
        // changed, they would match nothing and these asserts would fail.
        ServerConfig edited = ServerConfig.load(file);
        assertFalse(edited.allowNicknames);
        assertEquals(30, edited.skinChangeCooldownSeconds);
        assertTrue(edited.allowImmersivePoses);

        Files.writeString(file, "{\"allowNicknames\": ");
        // Unparsable content yields the defaults, and load leaves the file's text untouched.
        assertTrue(ServerConfig.load(file).allowNicknames);
        assertEquals("{\"allowNicknames\": ", Files.readString(file));
    }
}
