package com.zentaza.mod.networking;

import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.payloads.ImmersivePosePayload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolProfile;
import com.zentaza.mod.networking.protocol.ProtocolSessions;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The client end of the immersive-pose feature: reports this player's pose to the server, so other
 * players' clients can show it.
 *
 * <p>Nothing is sent until the server has acknowledged the protocol and the immersive-poses capability
 * on the current connection, and a replay never sends. A change is sent at once, except that an
 * active pose keeping its closing state is sent at most every {@link #MIN_INTERVAL_NANOS}; a held pose
 * is resent every {@link #KEEP_ALIVE_NANOS} so the server does not expire it.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ImmersivePoseSyncService {
    /** The shortest gap between two sends of an active pose that keeps its closing state. */
    static final long MIN_INTERVAL_NANOS = 250_000_000L;

    /** How often a held pose is sent again, so it is not mistaken for a departed one. */
    static final long KEEP_ALIVE_NANOS = 5_000_000_000L;

    private static final ImmersivePoseSyncService INSTANCE = new ImmersivePoseSyncService();

    @Nullable
    private Object connection;
    @Nullable
    private UUID playerId;
    private boolean replay;
    /** Whether the protocol was acknowledged on the session's connection. */
    private boolean negotiated;
    /** What the server was LAST told, to filter what is sent. */
    private ImmersivePose told = ImmersivePose.OFF;
    private long toldAtNanos;
    private int sequence;

    private ImmersivePoseSyncService() {
    }

    public static ImmersivePoseSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a session, and proves nothing with it: the handshake answer has not arrived. A replay
     * never sends.
     */
    public synchronized void beginSession(UUID localPlayerId, Object sessionIdentity, boolean replay) {
        // This also resets sequence to 0 and told to OFF, so numbering restarts with each session.
        clearSession();
        connection = sessionIdentity;
        playerId = localPlayerId;
        this.replay = replay;
    }

    /** Live proof: the server answered on this exact connection. */
    synchronized void onProtocolAcknowledged(Object negotiatedConnection) {
        // Only an acknowledgement on this exact connection counts, and a repeat is harmless.
        if (negotiatedConnection != null && negotiatedConnection == connection) negotiated = true;
    }

    /**
     * Accepts this tick's pose and sends it if it changed what the server was told.
     *
     * <p>Sends nothing at all against a server that does not support immersive poses; filtering here
     * means it is never even encoded. When the server's config does not allow sharing poses, OFF is
     * sent instead.</p>
     */
    public synchronized void update(ImmersivePose pose) {
        if (!sends()) return;
        // A null pose or a server that disallows sharing becomes OFF, which is sent once to
        // withdraw any active pose.
        ImmersivePose wanted = pose == null || !sharesPoses() ? ImmersivePose.OFF : pose;
        long now = System.nanoTime();
        // told starts as OFF, so OFF is never the first thing sent in a session. Starting,
        // stopping and closing changes are sent at once. A mere yaw change 100 ms after the last
        // send waits until a later tick 250 ms on, which sends whatever is current then.
        if (!wanted.equals(told)) {
            // Starting, stopping and closing go out at once; other changes to an active pose are
            // throttled.
            if (wanted.active() && told.active() && wanted.closing() == told.closing()
                    && now - toldAtNanos < MIN_INTERVAL_NANOS) return;
            send(wanted, now);
        } else if (wanted.active() && now - toldAtNanos >= KEEP_ALIVE_NANOS) {
            // Resent every 5 s, well inside ImmersivePoseRelay's 15 s expiry.
            send(wanted, now);
        }
    }

    public synchronized void clearSession() {
        connection = null;
        playerId = null;
        replay = false;
        negotiated = false;
        told = ImmersivePose.OFF;
        toldAtNanos = 0L;
        sequence = 0;
    }

    /**
     * Whether poses are sent at all: not in a replay, and only on the session's current connection once
     * the server has acknowledged it and supports immersive poses.
     */
    private boolean sends() {
        // Checks the connection and flags before supports(), which needs a non-null connection.
        return connection != null && !replay && negotiated
                && currentConnection() == connection
                && supports(ProtocolCapability.IMMERSIVE_POSES);
    }

    /** Whether the server's config allows sharing poses; with no server override, poses are shared. */
    private static boolean sharesPoses() {
        ServerConfig serverConfig = ClientConfig.getInstance().getServerOverride();
        return serverConfig == null || serverConfig.allowImmersivePoses;
    }

    /** Whether the server on this connection has negotiated the given capability. */
    private boolean supports(ProtocolCapability capability) {
        ProtocolProfile profile = ProtocolSessions.getInstance().clientProfile(connection);
        return profile.negotiated() && profile.supports(capability);
    }

    private void send(ImmersivePose pose, long now) {
        if (playerId == null) return;
        // The number is claimed only once the send happens. A dropped send leaves sequence and
        // told untouched, so the next tick tries again. The relay refuses any number that does not
        // move forward.
        int next = sequence + 1;
        if (!NetworkTransport.INSTANCE.canServerReceive(ImmersivePosePayload.TYPE)) return;
        NetworkTransport.INSTANCE.sendToServer(new ImmersivePosePayload(playerId, next, pose));
        sequence = next;
        told = pose;
        toldAtNanos = now;
    }

    @Nullable
    private static Object currentConnection() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.getConnection();
    }
}
