package com.zentaza.mod.networking;

import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.payloads.SyncImmersivePosePayload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolProfile;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side immersive pose sync. Only a v2 connection with the immersive pose capability may
 * request or receive one, the payload UUID must be the sender's own, visibility is the bound viewer
 * source narrowed to ready viewers in the same level, and a pose ends as soon as its subject is no
 * longer alive, playing, present or in the same level. Recipients are keyed together with their
 * connection, so a close callback from an old connection cannot erase a new one.
 */
public final class ServerImmersivePoses {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerImmersivePoses.class);

    /** One second in server ticks; the stale-request sweep runs at most this often. */
    private static final int EXPIRY_INTERVAL_TICKS = 20;

    private static final ImmersivePoseRelay RELAY = new ImmersivePoseRelay();

    /** A recipient with its connection captured when they joined that audience. */
    private record Viewer(Object connection, ServerPlayer player, Level level) {
        static Viewer of(ServerPlayer player) {
            return new Viewer(player.connection, player, player.level());
        }
    }

    /** A playing subject's audience: who currently sees that player's pose. */
    private record Place(
            Object connection,
            ServerPlayer player,
            Level level,
            ImmersivePoseAudience<UUID, Viewer> audience
    ) {}

    /**
     * This holds one place per subject UUID, and only while that subject's pose is active.
     */
    private static final Map<UUID, Place> PLACES = new HashMap<>();

    /** Who currently sees a given player; set through {@link #bindViewers}. */
    private static volatile Function<ServerPlayer, Collection<ServerPlayer>> viewers = player -> List.of();

    private ServerImmersivePoses() {
    }

    /** Sets the source that tells who currently sees a given player. */
    public static void bindViewers(Function<ServerPlayer, Collection<ServerPlayer>> source) {
        // Null is rejected. Until a source is bound, the default sees nobody, so no pose reaches
        // anyone.
        viewers = Objects.requireNonNull(source, "source");
    }

    /** Whether this player's protocol session is ready and accepts immersive poses. */
    static boolean canReceive(ServerPlayer player) {
        if (player == null || !ProtocolNetwork.isReady(player)) {
            return false;
        }
        ProtocolProfile profile = ProtocolNetwork.profile(player);
        return ProtocolNetwork.acceptsV2(profile)
                && profile.supports(ProtocolCapability.IMMERSIVE_POSES);
    }

    static boolean admits(ServerPlayer sender, UUID playerId) {
        return sender != null
                && admits(ProtocolNetwork.profile(sender), sender.getUUID(), playerId);
    }

    /** The payload UUID must be the sender's own. */
    static boolean admits(ProtocolProfile profile, UUID senderId, UUID playerId) {
        return profile != null
                && ProtocolNetwork.acceptsV2(profile)
                && profile.supports(ProtocolCapability.IMMERSIVE_POSES)
                && senderId != null
                && senderId.equals(playerId);
    }

    private static boolean allowed() {
        return ServerConfig.getInstance().allowImmersivePoses;
    }

    /** Applies an already-admitted sender's newer pose and relays it to the current audience. */
    static void request(ServerPlayer player, int nonce, ImmersivePose pose) {
        if (player == null || !allowed()) {
            return;
        }
        // The server alone decides “playing”: a dead or spectating player shows no pose.
        ImmersivePose intent = player.isAlive() && !player.isSpectator()
                ? pose
                : ImmersivePose.OFF;
        ImmersivePoseRelay.Outcome outcome = RELAY.accept(
                player.getUUID(), player.connection, nonce, intent, System.nanoTime());
        // Any outcome other than RELAY is dropped without touching audiences.
        if (outcome != ImmersivePoseRelay.Outcome.RELAY) {
            return;
        }
        LOGGER.debug("{} plays immersive pose {}", player.getScoreboardName(), intent);
        UUID subject = player.getUUID();
        Place place = PLACES.get(subject);
        if (!intent.active()) {
            if (place != null) {
                end(subject);
            }
            return;
        }
        // A different player object, connection or level means the old audience is stale. Its
        // viewers are told the pose ended before a fresh audience is started.
        if (place == null
                || place.player() != player
                || place.connection() != player.connection
                || place.level() != player.level()) {
            if (place != null) {
                tellEnded(subject, place.audience().end());
            }
            place = new Place(player.connection, player, player.level(), new ImmersivePoseAudience<>());
            PLACES.put(subject, place);
        }
        // Viewers who joined get the pose as sent; viewers who left get OFF.
        ImmersivePoseAudience.Update<Viewer> update = place.audience().change(seeing(player));
        for (Viewer viewer : update.joined()) {
            send(viewer.player(), subject, intent);
        }
        tellEnded(subject, update.left());
    }

    /** A recipient whose session just became ready is brought into the audiences that see it. */
    static void sessionReady(ServerPlayer recipient) {
        if (!canReceive(recipient) || PLACES.isEmpty()) {
            return;
        }
        follow();
    }

    // --- per-tick maintenance ------------------------------------------------------------------

    /**
     * Ends poses whose subject left, died, started spectating, changed levels or reconnected,
     * reconciles audiences against who currently sees each subject and expires stale requests.
     */
    static void tick(MinecraftServer server) {
        if (PLACES.isEmpty()) {
            return;
        }
        if (!allowed()) {
            // The keys are copied because end() removes from PLACES during the loop.
            for (UUID subject : List.copyOf(PLACES.keySet())) {
                RELAY.end(subject);
                end(subject);
            }
            return;
        }
        Iterator<Map.Entry<UUID, Place>> it = PLACES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Place> entry = it.next();
            Place place = entry.getValue();
            // getPlayer returns null for a player who has gone. The identity check then fails
            // first, so player.connection is never read on null.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == place.player()
                    && player.connection == place.connection()
                    && player.isAlive()
                    && !player.isSpectator()
                    && player.level() == place.level()) {
                continue;
            }
            // The iterator's remove is used because PLACES is changed while it is being walked.
            it.remove();
            RELAY.end(entry.getKey());
            tellEnded(entry.getKey(), place.audience().end());
        }
        // The sweep runs on ticks 0, 20, 40 and so on; ticks 21 to 39 skip it.
        if (server.getTickCount() % EXPIRY_INTERVAL_TICKS == 0) {
            for (UUID expired : RELAY.expire(System.nanoTime())) {
                end(expired);
            }
        }
        // follow() runs after the removals, so ended subjects are not reconciled again.
        follow();
    }

    private static void follow() {
        for (Map.Entry<UUID, Place> place : PLACES.entrySet()) {
            ImmersivePose pose = RELAY.current(place.getKey());
            // Audiences of inactive poses are left as they are; only active poses gain or lose
            // viewers here.
            if (!pose.active()) {
                continue;
            }
            ImmersivePoseAudience.Update<Viewer> update = place.getValue().audience()
                    .follow(seeing(place.getValue().player()));
            if (update.isEmpty()) {
                continue;
            }
            // follow from the middle: a viewer reached mid-pose joins it where it is rather
            // than replaying from the top (2 marks the pose as already under way).
            ImmersivePose underWay = pose.with(2);
            for (Viewer viewer : update.joined()) {
                send(viewer.player(), place.getKey(), underWay);
            }
            tellEnded(place.getKey(), update.left());
        }
    }

    // --- departures ----------------------------------------------------------------------------

    /**
     * Forgets a departing connection both as a subject and as a viewer. Only state owned by that
     * same connection is removed, so a stale callback from an old connection leaves the
     * replacement connection's state alone.
     */
    static void playerLeft(UUID playerId, Object connection) {
        Place place = PLACES.get(playerId);
        // The relay drops the subject only if it still belongs to this connection.
        RELAY.remove(playerId, connection);
        if (place != null && place.connection() == connection) {
            end(playerId);
        }
        for (Place subject : PLACES.values()) {
            // A viewer is forgotten only when its recorded connection is the departing one.
            subject.audience().forget(playerId, viewer -> viewer.connection() == connection);
        }
    }

    /** Drops all relay and audience state. */
    static void clear() {
        RELAY.clear();
        PLACES.clear();
    }

    // --- one subject's place -------------------------------------------------------------------

    private static void end(UUID subject) {
        Place place = PLACES.remove(subject);
        if (place != null) {
            tellEnded(subject, place.audience().end());
        }
    }

    /** The subject's current view audience as stable recipient keys. */
    private static Map<UUID, Viewer> seeing(ServerPlayer subject) {
        Collection<ServerPlayer> paired;
        try {
            paired = viewers.apply(subject);
        } catch (RuntimeException | LinkageError unavailable) {
            // The viewer source can fail; treat that as nobody seeing the subject.
            LOGGER.debug("Could not read who sees {}", subject.getScoreboardName(), unavailable);
            paired = List.of();
        }
        // Keyed by UUID, so a viewer listed twice counts once.
        Map<UUID, Viewer> seeing = new LinkedHashMap<>();
        for (ServerPlayer viewer : paired) {
            // Both the object and the UUID are compared, so a second player object with the
            // subject's UUID is also excluded.
            if (viewer != null
                    && viewer != subject
                    && !viewer.getUUID().equals(subject.getUUID())
                    && viewer.level() == subject.level()
                    && canReceive(viewer)) {
                seeing.put(viewer.getUUID(), Viewer.of(viewer));
            }
        }
        return seeing;
    }

    /** Tells every still-present recipient that {@code subject} stopped, so it collapses now. */
    private static void tellEnded(UUID subject, List<Viewer> ended) {
        for (Viewer viewer : ended) {
            // A viewer who has reconnected since joining never saw the pose on the new connection,
            // so no OFF is sent.
            if (viewer.player().connection == viewer.connection()) {
                send(viewer.player(), subject, ImmersivePose.OFF);
            }
        }
    }

    private static void send(ServerPlayer recipient, UUID subject, ImmersivePose pose) {
        try {
            NetworkTransport.INSTANCE.sendToPlayer(
                    recipient, new SyncImmersivePosePayload(subject, pose));
        } catch (RuntimeException error) {
            LOGGER.debug("Could not send an immersive pose to {}",
                    recipient.getScoreboardName(), error);
        }
    }
}
