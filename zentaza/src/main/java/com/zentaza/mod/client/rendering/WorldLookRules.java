package com.zentaza.mod.client.rendering;

import org.jetbrains.annotations.Nullable;

/**
 * The decisions behind {@link WorldLook}, free of game classes.
 */
final class WorldLookRules {
    private WorldLookRules() {}

    /** Whether the preview still belongs to the session and screen asking. */
    static boolean holds(boolean shown, int shownSession, @Nullable Object owner,
            int session, @Nullable Object screen, boolean viewScreen) {
        // A view screen must be the very screen that handed the preview over; otherwise any screen
        // from the same session holds it.
        return shown && session == shownSession && screen != null && (!viewScreen || screen == owner);
    }

    /**
     * The body's turn while nothing poses it: the screen's turn plus a share of the way back to
     * the rest yaw, the share growing with the turn, all scaled by how far it has settled.
     */
    static float unposedTurn(float restYaw, float bodyYaw, float screenTurn, float settle) {
        if (screenTurn == 0) {
            return 0;
        }

        // A turn of 90 takes half the way back; 180 or more takes all of it.
        float share = Math.min(1, Math.abs(screenTurn) / 180f);
        float toCamera = wrapDegrees(restYaw - bodyYaw) * share;
        // With rest 0, body 60, turn 90 and settle 1, this is −60 × 0.5 + 90 = 60. Settle is
        // clamped to 0 to 1.
        return (toCamera + screenTurn) * Math.max(0, Math.min(1, settle));
    }

    /** Degrees wrapped into minus 180 up to plus 180. */
    static float wrapDegrees(float degrees) {
        // Java's remainder keeps the sign, so −190 stays −190 and becomes 170 below. Exactly 180
        // becomes −180.
        float wrapped = degrees % 360;
        if (wrapped >= 180) {
            wrapped -= 360;
        }

        if (wrapped < -180) {
            wrapped += 360;
        }

        return wrapped;
    }
}
