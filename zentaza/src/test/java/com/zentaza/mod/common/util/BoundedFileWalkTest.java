/*
 * Checks BoundedFileWalk.regularFiles(root, depth, budget). It must find regular files only within
 * the depth, list file links but not follow directory links, and stop and report capped() once the
 * entry budget runs out. Bad limits and a missing root must throw.
 */
package com.zentaza.mod.common.util;

import static com.zentaza.mod.common.util.BoundedFileWalk.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoundedFileWalkTest {
    @TempDir
    Path root;

    @Test
    void depthLinksAndEntryBudget() throws IOException {
        Path top = Files.writeString(root.resolve("a.txt"), "a");
        Path deep = Files.writeString(Files.createDirectories(root.resolve("sub/deeper")).resolve("c.txt"), "c");
        Path fileLink = Files.createSymbolicLink(root.resolve("link.txt"), top);
        Files.createSymbolicLink(root.resolve("dirLink"), root.resolve("sub"));

        // A depth of 5 and a budget of 100 are enough to reach the whole tree.
        var all = regularFiles(root, 5, 100);
        // The file link is listed under its own path. dirLink is not followed, so deep is found
        // only once, through sub.
        assertEquals(Set.of(top, deep, fileLink), Set.copyOf(all.files()));
        assertFalse(all.capped());
        // At depth 1 only the root's direct entries are read, so the file two folders down is left
        // out.
        assertEquals(Set.of(top, fileLink), Set.copyOf(regularFiles(root, 1, 100).files()));

        // The root takes one entry of the budget.
        var capped = regularFiles(root, 5, 2);
        // The budget is 2 and the root uses one, so at most one more entry fits; capped() reports
        // that the walk stopped early.
        assertTrue(capped.capped());
        assertTrue(capped.files().size() <= 1);
    }

    @Test
    void badLimitsAndMissingRootThrow() {
        // A null root, a negative depth, a zero budget and a missing root each throw IOException
        // rather than returning an empty result.
        assertThrows(IOException.class, () -> regularFiles(null, 1, 1));
        assertThrows(IOException.class, () -> regularFiles(root, -1, 1));
        assertThrows(IOException.class, () -> regularFiles(root, 1, 0));
        assertThrows(IOException.class, () -> regularFiles(root.resolve("missing"), 1, 5));
    }
}
