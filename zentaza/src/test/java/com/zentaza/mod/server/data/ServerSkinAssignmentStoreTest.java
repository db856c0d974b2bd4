/*
 * Checks the skin pool's add rules and the per-player skin assignments across a save and a load.
 * addToPool reports ADDED, NAME_TAKEN for a name that differs only in case, DUPLICATE for a skin
 * already in the pool under another name, and INVALID for a malformed skin id. Assignments keep
 * insertion order, and reassigning a player moves it to the end. liftAll returns the lifted
 * players in that order.
 */
package com.zentaza.mod.server.data;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.server.data.ServerSkinAssignmentStore.PoolAddResult;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSkinAssignmentStoreTest {
    /**
     * Both ids carry a 64-character tail; "local_skin:abc" below is refused as INVALID.
     */
    private static final String SKIN = "local_skin:" + "1".repeat(64);
    private static final String OTHER = "local_skin:" + "2".repeat(64);

    @Test
    void keepsThePoolAndAssignmentsAcrossASaveAndLoad(@TempDir Path world) {
        ServerSkinAssignmentStore store = new ServerSkinAssignmentStore();
        store.init(world);
        assertEquals(PoolAddResult.ADDED, store.addToPool("knight", SKIN, "classic"));
        assertEquals(PoolAddResult.NAME_TAKEN, store.addToPool("KNIGHT", OTHER, "slim"));
        assertEquals(PoolAddResult.DUPLICATE, store.addToPool("squire", SKIN, "slim"));
        assertEquals(PoolAddResult.INVALID, store.addToPool("mage", "local_skin:abc", "classic"));
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        store.assign(first, SKIN, "classic");
        store.assign(second, OTHER, "slim");
        // Reassigning first moves it after second, which the reloaded order checks.
        store.assign(first, OTHER, "classic");
        store.saveNow();

        ServerSkinAssignmentStore loaded = new ServerSkinAssignmentStore();
        loaded.init(world);
        loaded.load();
        assertEquals(store.pool(), loaded.pool());
        // Key order is assignment order: the player assigned again comes last.
        assertEquals(List.of(second, first), List.copyOf(loaded.assignedSkins().keySet()));
        // The hash is the part after the local_skin: prefix of the last skin assigned to first.
        assertEquals("2".repeat(64), loaded.assigned(first).hash());
        assertEquals(List.of(second, first), loaded.liftAll());
        // liftAll has already removed first, so lifting it again gives null.
        assertNull(loaded.lift(first));
        loaded.saveNow();
    }
}
