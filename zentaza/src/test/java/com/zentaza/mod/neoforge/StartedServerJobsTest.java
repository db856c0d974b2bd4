/*
 * Checks server-side work as players join, leave and change dimension, using a NeoForge host
 * started once for the whole class with all its output captured. Each test notes how much output
 * there is before the step it checks, and then looks for the expected line in what was printed
 * after that point.
 */
package com.zentaza.mod.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.example.NeoForgeStart;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server jobs of players joining and moving, with the mod started as the example starts it. */
class StartedServerJobsTest {
    @TempDir static Path game;
    static final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    static NeoForgeStart host;

    @BeforeAll
    static void start() throws IOException {
        host = NeoForgeStart.start(game, new PrintStream(shown, true, StandardCharsets.UTF_8));
    }

    @AfterAll
    static void leave() {
        host.leave();
    }

    /** What was shown from the given point on. */
    static String shownSince(int from) {
        return shown.toString(StandardCharsets.UTF_8).substring(from);
    }

    @Test
    void theJoinMessageNamesTheAccountBesideTheNickname() {
        host.handle("!join Bob");
        // An operator command gives Bob a nickname; Bob then leaves, so the check covers his next
        // join message.
        host.handle("/zentaza nickname set Bob Captain");
        host.handle("!leave Bob");
        int from = shown.size();
        host.handle("!join Bob");
        assertTrue(shownSince(from).contains("Player sees: Captain (Bob) joined the game"), shownSince(from));
    }

    @Test
    void aDimensionChangeResendsTheLooks() {
        host.handle("!join Cy");
        // Three ticks before the marker keep the look sent on joining out of the checked output.
        host.tick(3);
        int from = shown.size();
        host.handle("!dimension Cy");
        assertTrue(shownSince(from).contains("payload server -> Cy: SyncAppearanceElytraPayload[playerId=" + host.me.getUUID()),
                shownSince(from));
    }
}
