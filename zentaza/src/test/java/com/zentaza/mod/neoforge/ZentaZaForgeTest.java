package com.zentaza.mod.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.common.data.PlayerNicknameRepository;
import com.zentaza.mod.example.NeoForgeStart;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as the program joins it: the example plays NeoForge's part (constructor, subscribers,
 *  setup events and their work), the local player joins the integrated server and runs a command. */
class ZentaZaForgeTest {
    @TempDir Path game;

    @Test
    void theModStartsThroughItsSetupEventsAndAnOperatorsCommandReachesTheClient() throws IOException {
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        NeoForgeStart host = NeoForgeStart.start(game, new PrintStream(shown, true, StandardCharsets.UTF_8));
        try {
            assertNotNull(KeyMapping.get("key.zentaza.favourites_fan"));
            host.handle("/zentaza nickname set Player Captain");
            host.tick(3);
            assertEquals("Captain", PlayerNicknameRepository.getInstance().nickname(host.me.getUUID()));
            assertTrue(shown.toString(StandardCharsets.UTF_8).contains("payload server -> Player: SyncNicknamesPayload"));
        } finally {
            host.leave();
        }
    }
}
