/*
 * Checks that BoundedFileReader refuses a file larger than the byte limit and refuses a symbolic
 * link. It also must raise CharacterCodingException on malformed UTF-8 rather than replacing the
 * bad bytes.
 */
package com.zentaza.mod.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoundedFileReaderTest {
    @Test
    void capsTheSizeAndRefusesLinksAndBadUtf8(@TempDir Path dir) throws IOException {
        // "héllo" is 6 bytes in UTF-8, because é takes two, so a limit of 6 fits and a limit of 5
        // throws.
        Path file = Files.writeString(dir.resolve("names.txt"), "héllo");
        assertEquals("héllo", BoundedFileReader.readUtf8(file, 6));
        assertThrows(IOException.class, () -> BoundedFileReader.readBytes(file, 5));
        // A link to the same readable file is refused even with room to spare.
        Path link = Files.createSymbolicLink(dir.resolve("link.txt"), file);
        assertThrows(IOException.class, () -> BoundedFileReader.readBytes(link, 100));
        // 0xC3 starts a two-byte UTF-8 sequence, and nothing follows it.
        Path bad = Files.write(dir.resolve("bad.txt"), new byte[] {'a', (byte) 0xC3});
        assertThrows(CharacterCodingException.class, () -> BoundedFileReader.readUtf8(bad, 100));
    }
}
