/*
 * Checks that NicknamePool.load reads one name per line. A missing file gives DEFAULT_NAMES, and
 * comment lines, even indented ones, and blank lines are skipped. Some lines are dropped, the
 * result is cut to MAX_NAMES, and a file over MAX_FILE_BYTES gives an empty list.
 */
package com.zentaza.mod.server.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NicknamePoolTest {
    @Test
    void readsNamesSkippingCommentsAndInvalidLinesWithinTheCaps(@TempDir Path dir) throws IOException {
        Path file = dir.resolve(NicknamePool.FILE_NAME);
        // Nothing exists at this path yet, so load falls back to the defaults.
        assertEquals(NicknamePool.DEFAULT_NAMES, NicknamePool.load(file));
        NicknamePool.writeDefaultIfMissing(file);
        assertEquals(NicknamePool.DEFAULT_NAMES, NicknamePool.load(file));

        // "!!!" and "alex", which differs from "Alex" only in case, are dropped; only "Alex" and
        // "River" remain, in file order.
        Files.writeString(file, "# names\n   # indented comment\nAlex\n!!!\nalex\n\nRiver\n");
        assertEquals(List.of("Alex", "River"), NicknamePool.load(file));

        // 1100 valid names on 1100 lines, so the result length is set by MAX_NAMES alone.
        Files.writeString(file, IntStream.range(0, 1100).mapToObj(i -> "Name" + i).collect(Collectors.joining("\n")));
        assertEquals(NicknamePool.MAX_NAMES, NicknamePool.load(file).size());

        // An existing file too large to read gives an empty pool, not the defaults.
        Files.writeString(file, "A".repeat(NicknamePool.MAX_FILE_BYTES + 1));
        assertEquals(List.of(), NicknamePool.load(file));
    }
}
