/*
 * Checks CooldownService's whole-second count and its active flag on the shared instance.
 */
package com.zentaza.mod.client.services;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CooldownServiceTest {
    @Test
    void theRemainingSecondsRoundUpUntilTheEndPasses() {
        CooldownService cooldown = CooldownService.getInstance();
        // 59.5 seconds left rounds up to 60, not down to 59.
        cooldown.setCooldownEnd(System.currentTimeMillis() + 59_500);
        assertTrue(cooldown.isCooldownActive());
        assertEquals(60, cooldown.getRemainingCooldownSeconds());
        // An end 1 ms in the past is inactive and reports 0 rather than a negative count.
        cooldown.setCooldownEnd(System.currentTimeMillis() - 1);
        assertFalse(cooldown.isCooldownActive());
        assertEquals(0, cooldown.getRemainingCooldownSeconds());
    }
}
