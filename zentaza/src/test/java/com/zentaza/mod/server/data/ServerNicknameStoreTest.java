/*
 * Checks how ServerNicknameStore decides a nickname request and how it saves and loads the world
 * file. request and assign return a result whose status gives the outcome. A name is refused as
 * TAKEN when it reads like an account name in the passed list or a stored nickname. An assigned
 * nickname blocks requests with ASSIGNED until lifted, and a lock blocks them with LOCKED. The
 * save test writes the store to zentaza/nicknames.json under the world folder and reads it into a
 * second store. It then shows that a file which failed to load is left as it is.
 */
package com.zentaza.mod.server.data;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.server.data.ServerNicknameStore.Status;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerNicknameStoreTest {
    private static final UUID ALICE = UUID.fromString("00000000-0000-4000-8000-00000000000a");
    private static final UUID BOB = UUID.fromString("00000000-0000-4000-8000-00000000000b");

    @Test
    void assignsLiftsLocksAndRefusesLookAlikes() {
        ServerNicknameStore store = new ServerNicknameStore();
        store.playerJoined(ALICE, "Alice", 1);
        store.playerJoined(BOB, "Bob", 2);
        // A Cyrillic capital A reads as Alice's account name.
        assertEquals(Status.TAKEN, store.request(BOB, "Bob", "\u0410lice", true, List.of("Alice", "Bob"), 10).status());
        // An empty account-name list, and no stored nickname reads like "Robin", so it is
        // accepted.
        assertEquals(Status.ACCEPTED, store.request(BOB, "Bob", "Robin", true, List.of(), 10).status());
        // A Cyrillic o reads as Bob's stored nickname.
        assertEquals(Status.TAKEN, store.request(ALICE, "Alice", "R\u043Ebin", true, List.of(), 20).status());

        // assign succeeds even though Alice has no requested nickname.
        assertEquals(Status.ACCEPTED, store.assign(ALICE, "Alice", "Guard", List.of(), 30).status());
        assertEquals(Status.ASSIGNED, store.request(ALICE, "Alice", "Ally", true, List.of(), 40).status());
        // lift returns the assigned nickname it removed, after which the store reports an empty
        // string rather than null.
        assertEquals("Guard", store.lift(ALICE));
        assertEquals("", store.assignedNickname(ALICE));

        assertTrue(store.setLocked(ALICE, "Alice", true, 50));
        assertEquals(Status.LOCKED, store.request(ALICE, "Alice", "Ally", true, List.of(), 60).status());
    }

    @Test
    void savesAndLoadsTheWorldFileButNeverOverwritesAnUnreadableOne(@TempDir Path world) throws IOException {
        ServerNicknameStore store = new ServerNicknameStore();
        store.init(world);
        store.playerJoined(ALICE, "Alice", 1);
        store.request(ALICE, "Alice", "Wren", true, List.of(), 2);
        // The extra true argument is the flag that isSecret later reports as true after reload.
        store.assign(ALICE, "Alice", "Guard", List.of(), 3, true);
        store.setLocked(ALICE, "Alice", true, 4);
        store.saveNow();

        Path file = world.resolve("zentaza/nicknames.json");
        ServerNicknameStore loaded = new ServerNicknameStore();
        loaded.init(world);
        // load returns the number of players read: Alice only.
        assertEquals(1, loaded.load());
        assertEquals("Wren", loaded.nickname(ALICE));
        assertEquals("Guard", loaded.assignedNickname(ALICE));
        assertTrue(loaded.isSecret(ALICE));
        assertTrue(loaded.isLocked(ALICE));

        // The file is made unreadable, so init and load restore nothing.
        Files.writeString(file, "{broken");
        loaded.init(world);
        assertEquals(0, loaded.load());
        loaded.playerJoined(BOB, "Bob", 5);
        // Bob's join changed the store, yet saving leaves the unreadable file byte for byte as it
        // was.
        loaded.saveNow();
        assertEquals("{broken", Files.readString(file));
    }
}
