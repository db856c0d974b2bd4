/*
 * Checks CpmLibraryMirror.sync when the library folder and the player_models folder both hold a
 * model with the same file name. Neither file is overwritten: the incoming one takes a free name,
 * and the library is mirrored into its own subfolder.
 */
package com.zentaza.mod.client.services;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CpmLibraryMirrorTest {
    @TempDir
    Path root;

    @Test
    void aModelWithTheNameOfAnotherIsCopiedBesideItUnderAFreeName() throws Exception {
        Path library = Files.createDirectories(root.resolve("library"));
        Path models = Files.createDirectories(root.resolve("player_models"));
        Files.writeString(library.resolve("hero.cpmmodel"), "first");
        Files.writeString(models.resolve("hero.cpmmodel"), "second");

        CpmLibraryMirror.Result result = CpmLibraryMirror.sync(library, models, 1024);

        // The three counts are compared as a whole through the record's equals.
        assertEquals(new CpmLibraryMirror.Result(1, 1, 0), result);
        assertEquals("first", Files.readString(library.resolve("hero.cpmmodel")));
        // The models folder's hero arrives in the library as "hero (2)", leaving the library's own
        // hero untouched.
        assertEquals("second", Files.readString(library.resolve("hero (2).cpmmodel")));
        // The library is mirrored under a zentaza-library subfolder of player_models, so its hero
        // does not overwrite the player's own hero there.
        assertEquals("first", Files.readString(models.resolve("zentaza-library/hero.cpmmodel")));
    }
}
