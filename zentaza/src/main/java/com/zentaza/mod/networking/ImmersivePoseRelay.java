package com.zentaza.mod.networking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's record of who is posing and in what, and whether a new pose packet is accepted.
 *
 * <p>It decides entirely from what a packet claims and when it arrives, so it can be tested without a
 * world or a network behind it.</p>
 */
public final class ImmersivePoseRelay {
    /** A pose nobody has re-confirmed for this long is over. */
    public static final long EXPIRY_NANOS = 15_000_000_000L;

    /**
     * The rate limit for active poses per session: up to {@code BURST} packets banked, refilled at
     * {@code PER_SECOND}.
     */
    static final double BURST = 10.0;
    /**
     * After a burst of 10 at once, the next active pose is accepted 0.25 s later, since 4 tokens
     * are refilled per second.
     */
    static final double PER_SECOND = 4.0;

    /** What happened to one packet, which is what decides whether anyone else sees it. */
    public enum Outcome {
        /** Invalid, stale, or over the rate: not applied. */
        REFUSED,
        /** Believed, but nothing about the broadcast changes. */
        UNCHANGED,
        /** Believed and changed what every other player is shown. */
        RELAY,
    }

    /**
     * One player's accepted state, bound to the connection it arrived on: a packet from another
     * connection starts a fresh session.
     */
    private static final class Session {
        final Object connection;
        int sequence;
        ImmersivePose pose = ImmersivePose.OFF;
        long heardNanos;
        /**
         * A new session, including one opened by a reconnect, starts with a full bucket.
         */
        double tokens = BURST;
        long tokensAtNanos;

        Session(Object connection, int sequence, long nowNanos) {
            this.connection = connection;
            this.sequence = sequence;
            this.heardNanos = nowNanos;
            this.tokensAtNanos = nowNanos;
        }
    }

    private final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * Accepts a pose from this connection and reports what it changed.
     *
     * @param player     the player the connection belongs to
     * @param connection the sending connection, which is the session's identity
     * @param sequence   the sender's counter, which must move forward past the last accepted one
     * @param pose       the claimed pose
     * @param nowNanos   the receipt time
     */
    public Outcome accept(UUID player, Object connection, int sequence,
                          ImmersivePose pose, long nowNanos) {
        // Checked before any session is looked up, so an invalid packet cannot replace or reset a
        // session.
        if (player == null || connection == null || pose == null
                || !ImmersivePose.isValidFromClient(pose.pose(), pose.yaw(),
                        pose.flags(), pose.swaps(), pose.swapVariant())) {
            return Outcome.REFUSED;
        }
        Session session = sessions.get(player);
        if (session == null || session.connection != connection) {
            // Starting one below the packet's own number lets the first packet on a new connection
            // pass the sequence check, whatever number it carries.
            session = new Session(connection, sequence - 1, nowNanos);
            sessions.put(player, session);
        }

        // Compared as a signed difference, so a counter that wraps around the integer range is still
        // "newer".
        if (sequence - session.sequence <= 0) return Outcome.REFUSED;

        // Refilled before the check, so time since the last packet counts toward this one.
        refill(session, nowNanos);
        // Only an active pose spends a token; a stop is never rate-limited, so a pose can always be
        // revoked.
        if (pose.active()) {
            if (session.tokens < 1.0) return Outcome.REFUSED;
            session.tokens -= 1.0;
        }

        // Updated even for UNCHANGED, so a resent identical pose still counts as a confirmation
        // against expiry.
        session.sequence = sequence;
        session.heardNanos = nowNanos;
        // Equality covers yaw, flags, swaps and variant, so any of them changing can relay.
        if (pose.equals(session.pose)) return Outcome.UNCHANGED;
        boolean wasActive = session.pose.active();
        // Any inactive pose is stored as OFF, so stops carrying other fields compare equal later.
        session.pose = pose.active() ? pose : ImmersivePose.OFF;
        // A stop after a stop changes nothing anyone else is shown.
        return !pose.active() && !wasActive ? Outcome.UNCHANGED : Outcome.RELAY;
    }

    /**
     * The token bucket, refilled in proportion to the time actually elapsed. {@code BURST} is all that
     * can be banked, and a clock that runs backwards grants nothing, because {@code elapsed} cannot go
     * negative.
     */
    private static void refill(Session session, long nowNanos) {
        // For example, 0.5 s after a moment with 3 tokens gives 3 + 0.5 * 4 = 5, never more than
        // BURST.
        double elapsed = Math.max(0L, nowNanos - session.tokensAtNanos) / 1_000_000_000.0D;
        session.tokens = Math.min(BURST, session.tokens + elapsed * PER_SECOND);
        session.tokensAtNanos = nowNanos;
    }

    public ImmersivePose current(UUID player) {
        Session session = sessions.get(player);
        return session == null ? ImmersivePose.OFF : session.pose;
    }

    /** Everyone who is posing, keyed by id. A fresh map: the caller may keep, sort, or consume it. */
    public Map<UUID, ImmersivePose> active() {
        Map<UUID, ImmersivePose> posing = new LinkedHashMap<>();
        for (Map.Entry<UUID, Session> session : sessions.entrySet()) {
            // Follows the HashMap's iteration order, which is unspecified.
            if (session.getValue().pose.active()) posing.put(session.getKey(), session.getValue().pose);
        }
        return posing;
    }

    /** Whether anyone is posing at all. */
    public boolean anyActive() {
        for (Session session : sessions.values()) {
            if (session.pose.active()) return true;
        }
        return false;
    }

    /** Ends a pose outright, keeping the session. Returns whether there was a pose to end. */
    public boolean end(UUID player) {
        Session session = sessions.get(player);
        if (session == null || !session.pose.active()) return false;
        // The session and its sequence are kept, so the client's next packet must still number
        // past the last accepted one.
        session.pose = ImmersivePose.OFF;
        return true;
    }

    /**
     * Revokes poses that have gone unconfirmed for {@link #EXPIRY_NANOS} or longer, and returns the
     * players whose pose was revoked.
     */
    public List<UUID> expire(long nowNanos) {
        List<UUID> expired = new ArrayList<>();
        for (Map.Entry<UUID, Session> entry : sessions.entrySet()) {
            Session session = entry.getValue();
            // A signed difference, so the check also holds across nanoTime wrap-around.
            if (!session.pose.active() || nowNanos - session.heardNanos < EXPIRY_NANOS) continue;
            session.pose = ImmersivePose.OFF;
            expired.add(entry.getKey());
        }
        return expired;
    }

    /**
     * Drops the session when its own connection closes; a different connection cannot remove it.
     * Returns whether the player was posing.
     */
    public boolean remove(UUID player, Object connection) {
        Session session = sessions.get(player);
        // Compared by identity: a late close of an old connection cannot drop the session of a
        // reconnected player.
        if (session == null || session.connection != connection) return false;
        sessions.remove(player);
        return session.pose.active();
    }

    public void clear() {
        sessions.clear();
    }

    int size() {
        return sessions.size();
    }
}
