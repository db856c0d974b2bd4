/*
 * Exercises ImmersivePoseRelay, which takes a player id, a connection object, a sequence number, a
 * pose and a nanosecond clock, and answers RELAY, UNCHANGED or REFUSED. The tests cover a
 * token-bucket rate limit that never blocks stopping, and sequence comparison that survives int
 * wraparound. They also cover sessions owned by one connection at a time, and expiry of poses that
 * are not confirmed in time.
 */
package com.zentaza.mod.networking;

import static com.zentaza.mod.networking.ImmersivePoseRelay.Outcome.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ImmersivePoseRelayTest {
    private final ImmersivePoseRelay relay = new ImmersivePoseRelay();
    private final UUID player = UUID.randomUUID();
    /**
     * Only identity matters for the connection: any object serves, and a different instance counts
     * as a new connection.
     */
    private final Object link = new Object();
    private static final ImmersivePose OFF = ImmersivePose.OFF;

    private static ImmersivePose walk(float yaw) {
        return new ImmersivePose(ImmersivePose.WALK, yaw, 0, 0, 0);
    }

    @Test
    void burstThenRefillButStopsAreNeverLimited() {
        int seq = 0;
        // At time 0 the first ten moving poses pass and the eleventh is refused, so a burst holds
        // ten. OFF still passes with the bucket empty, because stopping is never limited. At 200
        // ms no token has come back yet; at 260 ms one has, and walking passes again.
        for (int i = 0; i < 10; i++) assertEquals(RELAY, relay.accept(player, link, ++seq, walk(i), 0));
        assertEquals(REFUSED, relay.accept(player, link, ++seq, walk(50), 0));
        assertEquals(RELAY, relay.accept(player, link, ++seq, OFF, 0));
        assertEquals(REFUSED, relay.accept(player, link, ++seq, walk(60), 200_000_000L));
        assertEquals(RELAY, relay.accept(player, link, ++seq, walk(60), 260_000_000L));
    }

    @Test
    void sequenceOutcomesAndSessions() {
        // A client may not send SETTLED, so this first packet is refused before any session is
        // made, and size stays 0.
        assertEquals(REFUSED, relay.accept(player, link, 1, walk(0).with(ImmersivePose.SETTLED), 0));
        assertEquals(0, relay.size());
        // Repeating sequence MAX_VALUE is refused as not newer.
        assertEquals(RELAY, relay.accept(player, link, Integer.MAX_VALUE, walk(0), 0));
        assertEquals(REFUSED, relay.accept(player, link, Integer.MAX_VALUE, walk(1), 0));
        // MIN_VALUE then counts as the next number after MAX_VALUE, so the comparison wraps.
        // Because the pose is the same walk(0), the answer is UNCHANGED rather than RELAY.
        assertEquals(UNCHANGED, relay.accept(player, link, Integer.MIN_VALUE, walk(0), 0));
        assertEquals(RELAY, relay.accept(player, link, Integer.MIN_VALUE + 1, OFF, 0));
        // A pose numbered 0 right after OFF is reported UNCHANGED, even with a yaw of 5 and 3
        // swaps.
        assertEquals(UNCHANGED, relay.accept(player, link, Integer.MIN_VALUE + 2, new ImmersivePose(0, 5F, 0, 3, 0), 0));

        // A new connection starts a fresh session, which the old one can no longer remove.
        Object reconnected = new Object();
        assertEquals(RELAY, relay.accept(player, reconnected, 1, walk(0), 0));
        // The session now belongs to the reconnected link, so removing with the old link does
        // nothing. end drops the player whatever the link, and only once.
        assertFalse(relay.remove(player, link));
        assertTrue(relay.end(player));
        assertFalse(relay.end(player));
        // After end, the reconnected link resending sequence 1 is refused and nothing is stored,
        // so remove finds nothing and size is 0.
        assertEquals(REFUSED, relay.accept(player, reconnected, 1, walk(0), 0));
        assertFalse(relay.remove(player, reconnected));
        assertEquals(0, relay.size());
    }

    @Test
    void unconfirmedPosesExpire() {
        long expiry = ImmersivePoseRelay.EXPIRY_NANOS;
        relay.accept(player, link, 1, walk(0), 0);
        // The pose accepted at time 0 still stands one nanosecond before EXPIRY_NANOS.
        assertEquals(List.of(), relay.expire(expiry - 1));
        // Resending the same pose at that moment renews it, so at EXPIRY_NANOS nothing expires. It
        // expires only at 2*EXPIRY_NANOS-1, a full period after the renewal. The player is then
        // listed once, reset to OFF, and no pose stays active.
        assertEquals(UNCHANGED, relay.accept(player, link, 2, walk(0), expiry - 1));
        assertEquals(List.of(), relay.expire(expiry));
        assertEquals(List.of(player), relay.expire(2 * expiry - 1));
        assertEquals(OFF, relay.current(player));
        assertFalse(relay.anyActive());
    }
}
