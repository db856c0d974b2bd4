package com.zentaza.mod.client.services;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The server's skin-change cooldown for this client, as its cooldown payload last told. */
@OnlyIn(Dist.CLIENT)
public final class CooldownService {
    private static final CooldownService INSTANCE = new CooldownService();

    /** When the cooldown ends, in epoch milliseconds; 0 when none was told. */
    private volatile long endTime;

    private CooldownService() {
    }

    public static CooldownService getInstance() {
        return INSTANCE;
    }

    /** The server's word: the skin may change again at {@code endTime} (epoch milliseconds). */
    public void setCooldownEnd(long endTime) {
        this.endTime = endTime;
    }

    public boolean isCooldownActive() {
        return endTime > System.currentTimeMillis();
    }

    /** Whole seconds left, rounded up; 0 when no cooldown holds. */
    public long getRemainingCooldownSeconds() {
        long remaining = endTime - System.currentTimeMillis();
        return remaining > 0 ? (remaining + 999) / 1000 : 0;
    }

    /** Forgets the cooldown when the session ends. */
    public void clear() {
        endTime = 0;
    }
}
