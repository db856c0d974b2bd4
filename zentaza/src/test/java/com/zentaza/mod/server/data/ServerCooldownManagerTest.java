/*
 * Checks that a zero-second cooldown returns 0 and puts no cooldown on the player. A sixty-second
 * cooldown ends 60 000 ms after a clock reading taken around the call.
 */
package com.zentaza.mod.server.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class ServerCooldownManagerTest {
    @Test
    void aStartedCooldownRunsForItsSecondsAndNoneStartsAtZero() {
        // The manager is a shared singleton, so a random player id keeps this test clear of state
        // left by others.
        ServerCooldownManager cooldowns = ServerCooldownManager.getInstance();
        UUID player = UUID.randomUUID();
        assertEquals(0, cooldowns.startCooldown(player, 0));
        assertFalse(cooldowns.isPlayerOnCooldown(player));

        long before = System.currentTimeMillis();
        cooldowns.startCooldown(player, 60);
        assertTrue(cooldowns.isPlayerOnCooldown(player));
        long end = cooldowns.getCooldownEndTime(player);
        // The end is bracketed between clock readings taken before and after the call, so the
        // exact moment it reads the clock does not matter.
        assertTrue(end >= before + 60_000 && end <= System.currentTimeMillis() + 60_000);
    }
}
