package com.zentaza.mod.networking;

import com.zentaza.mod.common.data.ContentId;
import com.zentaza.mod.common.data.PlayerAppearance;
import com.zentaza.mod.common.util.SkinModelDetector;
import com.zentaza.mod.networking.payloads.AssignedSkinPayload;
import com.zentaza.mod.networking.payloads.SkinAdminResultPayload;
import com.zentaza.mod.networking.payloads.SkinAdminStatePayload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolProfile;
import com.zentaza.mod.server.concurrent.ServerCacheIoExecutor;
import com.zentaza.mod.server.data.ServerPlayerAppearanceRepository;
import com.zentaza.mod.server.data.ServerSkinAssignmentStore;
import com.zentaza.mod.server.data.SkinPoolFolder;
import com.zentaza.mod.server.storage.ServerTextureCache;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Server side of the assigned-skins feature: carries out the requests an operator makes, stores
 *  them through {@link ServerSkinAssignmentStore}, and tells the right clients about them. */
public final class ServerSkinAssignments {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerSkinAssignments.class);

    /** The fixed name-based id the skin pool's texture pins are held under. */
    private static final UUID POOL_HOLDER = UUID.nameUUIDFromBytes(
            "zentaza:skin-pool".getBytes(StandardCharsets.UTF_8));

    /** How long, in ticks, a request waits for the upload of the skin it names. */
    static final int UPLOAD_WAIT_TICKS = 600;
    /** How many requests one operator may have waiting at once. */
    static final int MAX_WAITING = 4;
    /** The largest texture the model is detected from when a player's own model is unknown — past
     *  this the skin counts as classic. */
    private static final int MAX_DETECTED_BYTES = 256 * 1024;
    /** How often, in ticks, operators not yet synced on their current connection are sent the state. */
    private static final int STATE_POLL_TICKS = 20;

    /** Requests waiting for an operator's upload, oldest first, per operator. */
    private static final Map<UUID, Deque<PendingRequest>> PENDING = new HashMap<>();

    /** The connection each operator was last sent the pool state on. */
    private static final Map<UUID, Object> STATE_SENT = new HashMap<>();

    /**
     * Set by every change the operators should see; tick sends the state to all operators and
     * clears it.
     */
    private static boolean stateChanged;
    /**
     * Counts calls to tick; request deadlines are measured in this count, not in wall time.
     */
    private static long ticks;

    private ServerSkinAssignments() {
    }

    /** Why an operation did not happen, or how many players it changed.
     *  {@code status == DONE} carries the count on {@link #count}. */
    public record Outcome(SkinAdminStatus status, int count) {
        static Outcome of(SkinAdminStatus status) {
            return new Outcome(status, 0);
        }
    }

    /** One request, already decoded from the wire. */
    record Request(int requestId, SkinAdminAction action, List<UUID> players,
                   String skinId, String model, String name) {
    }

    /** A request taken from the wire but not yet answered, held on the connection that sent it
     *  until the tick it expires. */
    private record PendingRequest(Object connection, Request request, long deadline) {
    }

    private static ServerSkinAssignmentStore store() {
        return ServerSkinAssignmentStore.getInstance();
    }

    private static ServerTextureCache textures() {
        return ServerTextureCache.getInstance();
    }

    /** The appearance others see for {@code playerId}: their own, except that an assigned skin whose
     *  texture is still held replaces the skin and model. The cape and elytra stay the player's own. */
    @Nullable
    public static PlayerAppearance shownToOthers(UUID playerId, @Nullable PlayerAppearance own) {
        ServerSkinAssignmentStore.AssignedSkin skin = store().assigned(playerId);
        // Checked each time, so an assignment whose texture is no longer held falls back to the
        // player's own appearance.
        if (skin == null || !textures().isSkin(skin.hash())) {
            return own;
        }
        // With no own appearance, the cape and elytra are empty strings.
        return new PlayerAppearance(playerId,
                skin.skinId(),
                own != null ? own.getCapeId() : "",
                own != null ? own.getElytraId() : "",
                skin.model());
    }

    // Lifecycle

    /** Creates the pool folder if it is missing, imports the skins in it and pins the pool's
     *  available textures. */
    public static void start(Path folder) {
        ServerSkinAssignmentStore store = store();
        SkinPoolFolder.createIfMissing(folder);
        List<String> imported = SkinPoolFolder.commit(SkinPoolFolder.prepare(folder), store);
        // Pins after the commit so the newly imported skins are covered.
        int held = pinPool();
        if (held < store.pool().size()) {
            LOGGER.warn("{} of the skin pool's {} skins are not held or not within the "
                    + "server's texture budget", store.pool().size() - held,
                    store.pool().size());
        }
        if (!store.pool().isEmpty() || !store.assignedSkins().isEmpty()) {
            LOGGER.info("Quick Skin's skin pool holds {} skins ({} from {}); {} players have"
                    + " an assigned skin", store.pool().size(), imported.size(), folder,
                    store.assignedSkins().size());
        }
    }

    /** Re-reads the pool from the folder on the cache I/O threads and commits it on the game thread.
     *
     *  <p>{@code done} is given the number of skins imported, or -1 when the work could not be
     *  submitted. */
    public static void reloadFolder(MinecraftServer server, Path folder, Consumer<Integer> done) {
        boolean accepted = ServerCacheIoExecutor.getInstance().submit(() -> {
            // The folder is read on the I/O thread; only the commit, the pinning and the flag
            // change happen on the game thread.
            List<SkinPoolFolder.Found> found = SkinPoolFolder.prepare(folder);
            server.execute(() -> {
                int size = SkinPoolFolder.commit(found, store()).size();
                pinPool();
                stateChanged = true;
                done.accept(size);
            });
        });
        if (!accepted) {
            // A rejected submission never runs the lambda, so this is the only answer done
            // receives.
            done.accept(-1);
        }
    }

    /** Pins a returning player's assigned skin, or takes the assignment back when the texture is
     *  no longer held or the texture budget has no room for it. */
    public static void playerJoined(ServerPlayer player) {
        ServerSkinAssignmentStore.AssignedSkin skin = store().assigned(player.getUUID());
        if (skin == null) {
            return;
        }
        // Lifting is reached only on the two failures below; a successful pin returns early.
        if (!textures().isSkin(skin.hash())) {
            LOGGER.info("Took back the skin assigned to {}: this world no longer holds it",
                    player.getScoreboardName());
        } else if (!textures().tryReplaceSkinPins(holder(player.getUUID()), List.of(skin.hash()))) {
            LOGGER.warn("Took back the skin assigned to {}: the server's texture budget is full",
                    player.getScoreboardName());
        } else {
            return; // pinned
        }
        store().lift(player.getUUID());
        stateChanged = true;
    }

    /** Releases a leaving player's assignment pin; the assignment itself is kept. */
    public static void playerGone(UUID playerId) {
        // The assignment stays in the store, and playerJoined pins it again on the next join.
        textures().releaseAppearancePins(holder(playerId));
    }

    // The operations

    /** Gives {@code skinId} to every named player that does not already have it.
     *
     *  <p>A malformed id is answered as invalid, a texture the server does not hold as missing. */
    public static Outcome assign(Collection<ServerPlayer> targets, String skinId, String model, String commander) {
        if (!ServerSkinAssignmentStore.isValid(skinId, model)) {
            return Outcome.of(SkinAdminStatus.INVALID);
        }
        // Reached only after the validity check; cutting the prefix leaves the texture hash the
        // cache is keyed by.
        String hash = skinId.substring("local_skin:".length());
        if (!textures().isSkin(hash)) {
            return Outcome.of(SkinAdminStatus.MISSING_TEXTURE);
        }
        // Checked after the skin, so a bad skin is still reported for an empty target list.
        if (targets.isEmpty()) {
            return Outcome.of(SkinAdminStatus.NOTHING);
        }

        List<Integer> results = new ArrayList<>();
        for (ServerPlayer target : targets) {
            results.add(give(target, skinId, model));
        }
        Outcome outcome = tally(results);
        // Nothing is logged when every target already had the skin or was refused.
        if (outcome.count() > 0) {
            LOGGER.info("{} gave {} players the skin {}", commander, outcome.count(), hash);
        }
        return outcome;
    }

    /** Gives each player a skin from the shuffled pool, cycling so that two players share one only
     *  when there are more players than skins. */
    public static Outcome assignRandom(Collection<ServerPlayer> targets, Random random, String commander) {
        List<PoolSkinEntry> pool = new ArrayList<>();
        for (PoolSkinEntry skin : store().pool()) {
            // An entry whose texture is gone cannot be shown.
            if (textures().isSkin(skin.skinId().substring("local_skin:".length()))) {
                pool.add(skin);
            }
        }
        if (pool.isEmpty()) {
            return Outcome.of(SkinAdminStatus.POOL_EMPTY);
        }
        if (targets.isEmpty()) {
            return Outcome.of(SkinAdminStatus.NOTHING);
        }

        Collections.shuffle(pool, random);
        List<Integer> results = new ArrayList<>();
        int next = 0;
        for (ServerPlayer target : targets) {
            // Cycles through the shuffled pool: with 5 players and 3 skins the indices are 0, 1,
            // 2, 0, 1, so two skins are worn twice.
            PoolSkinEntry skin = pool.get(next++ % pool.size());
            results.add(give(target, skin.skinId(), skin.model()));
        }
        Outcome outcome = tally(results);
        LOGGER.info("{} gave {} players random skins from the pool", commander, outcome.count());
        return outcome;
    }

    /** Swaps the own skins of the named players that have one, in one random cycle so that nobody
     *  keeps their own skin. Players without a skin of their own are left alone. */
    public static Outcome shuffle(Collection<ServerPlayer> targets, Random random, String commander) {
        List<ServerPlayer> participants = new ArrayList<>();
        List<String[]> skins = new ArrayList<>();
        for (ServerPlayer target : targets) {
            String[] skin = ownSkin(target.getUUID());
            if (skin != null) {
                participants.add(target);
                skins.add(skin);
            }
        }
        // With fewer than two skins there is no swap that leaves nobody with their own.
        if (participants.size() < 2) {
            return Outcome.of(SkinAdminStatus.NOTHING);
        }

        // Sattolo's shuffle: a random permutation that is a single cycle, so it has no fixed point.
        int[] rotation = new int[participants.size()];
        for (int i = 0; i < rotation.length; i++) {
            rotation[i] = i;
        }
        for (int i = rotation.length - 1; i > 0; i--) {
            // j is drawn from 0..i-1, never i itself; that is what makes the result one cycle. For
            // 3 players only [1,2,0] or [2,0,1] can come out.
            int j = random.nextInt(i);
            int tmp = rotation[i];
            rotation[i] = rotation[j];
            rotation[j] = tmp;
        }

        List<Integer> results = new ArrayList<>();
        for (int i = 0; i < participants.size(); i++) {
            // Player i gets the skin of participant rotation[i], which is never i.
            String[] skin = skins.get(rotation[i]);
            results.add(give(participants.get(i), skin[0], skin[1]));
        }
        Outcome outcome = tally(results);
        LOGGER.info("{} swapped the skins of {} players", commander, outcome.count());
        return outcome;
    }

    /** Takes back the skins assigned to the named players, with their pins. */
    public static Outcome lift(Collection<ServerPlayer> targets, String commander) {
        int lifted = 0;
        for (ServerPlayer target : targets) {
            if (store().lift(target.getUUID()) != null) {
                textures().releaseAppearancePins(holder(target.getUUID()));
                shownSkinChanged(target.getUUID(), target);
                lifted++;
            }
        }
        if (lifted == 0) {
            return Outcome.of(SkinAdminStatus.NOTHING);
        }
        LOGGER.info("{} took back the skins they gave {} players", commander, lifted);
        return new Outcome(SkinAdminStatus.DONE, lifted);
    }

    /** Takes an operator's request and answers it, or holds it until the skin it names has been
     *  uploaded. */
    static void request(ServerPlayer admin, Request request) {
        if (admin == null) {
            return;
        }
        // The operator check runs before anything else, so a demoted operator's request is never
        // run or held.
        if (!ServerNicknames.isOperator(admin)) {
            // No longer an operator: whatever they had waiting is dropped too.
            PENDING.remove(admin.getUUID());
            sendResult(admin, request.requestId(), Outcome.of(SkinAdminStatus.NOT_ALLOWED));
            return;
        }
        // null means the named skin is not uploaded yet, so the request is held.
        Outcome handled = run(admin, request);
        if (handled != null) {
            sendResult(admin, request.requestId(), handled);
            return;
        }
        Deque<PendingRequest> waiting = PENDING.computeIfAbsent(admin.getUUID(), ignored -> new ArrayDeque<>());
        // Requests from an earlier connection of this operator are dropped.
        waiting.removeIf(pending -> pending.connection() != admin.connection);
        // When the queue is full the oldest requests are answered, under their own ids, to make room.
        while (waiting.size() >= MAX_WAITING) {
            // Uses while and >=, so after the add below at most MAX_WAITING are held: with 4
            // waiting, the oldest is answered and the new one becomes the fourth.
            sendResult(admin, waiting.removeFirst().request().requestId(),
                    Outcome.of(SkinAdminStatus.MISSING_TEXTURE));
        }
        // Expires 600 ticks later, 30 seconds at the usual 20 ticks per second.
        waiting.addLast(new PendingRequest(admin.connection, request, ticks + UPLOAD_WAIT_TICKS));
    }

    /** Runs one decoded request against the online players it names — or returns {@code null} when
     *  it gives out a skin whose texture the server does not hold yet.
     *
     *  <p>Players not online are dropped, so the outcome counts only the players actually reached. */
    @Nullable
    private static Outcome run(ServerPlayer admin, Request request) {
        MinecraftServer server = ServerNicknames.server(admin);
        List<ServerPlayer> targets = new ArrayList<>();
        for (UUID id : request.players()) {
            ServerPlayer found = server.getPlayerList().getPlayer(id);
            // The same player named twice is reached only once.
            if (found != null && !targets.contains(found)) {
                targets.add(found);
            }
        }

        String commander = admin.getScoreboardName();

        // Only the operations that hand out the named skin wait for its texture.
        boolean needsFile = request.action() == SkinAdminAction.APPLY
                || request.action() == SkinAdminAction.POOL_ADD;
        // An invalid skin is not held: it runs and is answered as invalid by assign or addToPool.
        if (needsFile && ServerSkinAssignmentStore.isValid(request.skinId(), request.model())
                && !textures().isSkin(request.skinId().substring("local_skin:".length()))) {
            return null;
        }

        Random random = new Random();
        return switch (request.action()) {
            case APPLY -> assign(targets, request.skinId(), request.model(), commander);
            case RANDOM -> assignRandom(targets, random, commander);
            case SHUFFLE -> shuffle(targets, random, commander);
            case RESET -> lift(targets, commander);
            case POOL_ADD -> addToPool(request.name(), request.skinId(), request.model(), commander);
            case POOL_REMOVE -> removeFromPool(request.name(), commander);
        };
    }

    /** Retries a player's waiting requests after an upload of theirs finished.
     *
     *  <p>Requests from an earlier connection are dropped unanswered; a player who is no longer an
     *  operator gets every waiting request refused. */
    static void uploadFinished(ServerPlayer player) {
        Deque<PendingRequest> waiting = PENDING.get(player.getUUID());
        if (waiting == null || waiting.isEmpty()) {
            return;
        }
        // Checked once, before any retry.
        boolean commander = ServerNicknames.isOperator(player);
        Iterator<PendingRequest> it = waiting.iterator();
        while (it.hasNext()) {
            PendingRequest held = it.next();
            // Held on an earlier connection of this player: dropped without an answer.
            if (held.connection() != player.connection) {
                it.remove();
                continue;
            }
            Outcome answer;
            if (!commander) {
                answer = Outcome.of(SkinAdminStatus.NOT_ALLOWED);
            } else {
                answer = run(player, held.request());
            }
            // null again means the texture is still missing, so the request stays for the next
            // upload or its deadline.
            if (answer != null) {
                it.remove();
                sendResult(player, held.request().requestId(), answer);
            }
        }
        // Empty queues are removed, so PENDING only holds operators with something waiting and
        // tick can skip it when empty.
        if (waiting.isEmpty()) {
            PENDING.remove(player.getUUID());
        }
    }

    /** Sends a player whose session supports the feature their assignment, and the pool state if
     *  they are an operator. */
    static void sessionReady(ServerPlayer player) {
        if (!canReceive(player)) {
            return;
        }
        if (store().assigned(player.getUUID()) != null) {
            sendAssignedSkin(player);
        }
        if (ServerNicknames.isOperator(player)) {
            sendState(player);
        }
    }

    // Cleanup and state sync

    /** Expires waiting requests and sends the pool state to operators: to all of them when it
     *  changed, otherwise every {@link #STATE_POLL_TICKS} ticks to those not yet sent it on their
     *  current connection. */
    static void tick(MinecraftServer server) {
        ticks++;

        if (!PENDING.isEmpty()) {
            Iterator<Map.Entry<UUID, Deque<PendingRequest>>> admins = PENDING.entrySet().iterator();
            while (admins.hasNext()) {
                Map.Entry<UUID, Deque<PendingRequest>> entry = admins.next();
                ServerPlayer admin = server.getPlayerList().getPlayer(entry.getKey());
                Iterator<PendingRequest> it = entry.getValue().iterator();
                while (it.hasNext()) {
                    PendingRequest pending = it.next();
                    // Offline or reconnected: dropped without an answer, since it can no longer
                    // reach the connection that sent it.
                    if (admin == null || admin.connection != pending.connection()) {
                        it.remove();
                    } else if (ticks >= pending.deadline()) {
                        it.remove();
                        sendResult(admin, pending.request().requestId(),
                                Outcome.of(SkinAdminStatus.MISSING_TEXTURE));
                    }
                }
                if (entry.getValue().isEmpty()) {
                    admins.remove();
                }
            }
        }

        // Without a change the state goes out only every 20th tick, and then only to operators not
        // yet synced.
        if (!stateChanged && ticks % STATE_POLL_TICKS != 0) {
            return;
        }
        // Read and cleared together, so one change causes one broadcast.
        boolean changed = stateChanged;
        stateChanged = false;
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            seen.add(player.getUUID());
            boolean commander = canReceive(player) && ServerNicknames.isOperator(player);
            if (!commander) {
                STATE_SENT.remove(player.getUUID());
            } else if (changed || STATE_SENT.get(player.getUUID()) != player.connection) {
                sendState(player);
            }
        }
        // Drops entries of players no longer online.
        STATE_SENT.keySet().retainAll(seen);
    }

    /** A player left: drops what was held for that connection. */
    static void playerLeft(UUID playerId, Object connection) {
        Deque<PendingRequest> waiting = PENDING.get(playerId);
        if (waiting != null) {
            waiting.removeIf(pending -> pending.connection() == connection);
            if (waiting.isEmpty()) {
                PENDING.remove(playerId);
            }
        }
        // Only the entry for this connection is removed; one already written for a newer
        // connection of the same player stays.
        if (STATE_SENT.get(playerId) == connection) {
            STATE_SENT.remove(playerId);
        }
    }

    /** Drops all server state. */
    public static void clear() {
        PENDING.clear();
        STATE_SENT.clear();
        stateChanged = false;
        // Resetting the counter is consistent only because the deadlines built on it are cleared
        // on the line before.
        ticks = 0L;
    }

    // Implementation

    /** Takes back every assignment and its pins. */
    public static Outcome liftAll(MinecraftServer server, String commander) {
        List<UUID> lifted = store().liftAll();
        if (lifted.isEmpty()) {
            return Outcome.of(SkinAdminStatus.NOTHING);
        }
        for (UUID playerId : lifted) {
            textures().releaseAppearancePins(holder(playerId));
            // The player may be offline; shownSkinChanged then only tells the handler and marks
            // the state.
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            shownSkinChanged(playerId, player);
        }
        LOGGER.info("{} took back every assigned skin ({} players)", commander, lifted.size());
        return new Outcome(SkinAdminStatus.DONE, lifted.size());
    }

    /** Adds a held skin to the pool and pins it; the entry is taken out again when the texture
     *  budget has no room for it. */
    public static Outcome addToPool(String name, String skinId, String model, String commander) {
        if (!ServerSkinAssignmentStore.isValid(skinId, model) || !PoolSkinEntry.isValidName(name)) {
            return Outcome.of(SkinAdminStatus.INVALID);
        }
        String hash = skinId.substring("local_skin:".length());
        if (!textures().isSkin(hash)) {
            return Outcome.of(SkinAdminStatus.MISSING_TEXTURE);
        }

        // A duplicate skin is answered as a taken name; any other result counts as invalid.
        switch (store().addToPool(name, skinId, model)) {
            case ADDED -> {
            }
            case NAME_TAKEN, DUPLICATE -> {
                return Outcome.of(SkinAdminStatus.NAME_TAKEN);
            }
            case FULL -> {
                return Outcome.of(SkinAdminStatus.POOL_FULL);
            }
            default -> {
                return Outcome.of(SkinAdminStatus.INVALID);
            }
        }

        // Re-pins the whole pool with the new entry and checks whether its texture fit; if not,
        // the entry is removed and the pool pinned again without it.
        pinPool();
        if (!textures().isPinned(hash)) {
            store().removeFromPool(name);
            pinPool();
            return Outcome.of(SkinAdminStatus.NO_ROOM);
        }
        LOGGER.info("{} added the skin {} to the pool", commander, name);
        stateChanged = true;
        return new Outcome(SkinAdminStatus.DONE, 1);
    }

    /** Takes a skin out of the pool. Assignments already made from it keep their skins. */
    public static Outcome removeFromPool(String name, String commander) {
        PoolSkinEntry removed = store().removeFromPool(name);
        if (removed == null) {
            return Outcome.of(SkinAdminStatus.INVALID);
        }
        pinPool();
        stateChanged = true;
        LOGGER.info("{} removed the skin {} from the pool", commander, removed.name());
        return new Outcome(SkinAdminStatus.DONE, 1);
    }

    /** A player's own local skin as {@code {skinId, model}}, under its SHA-256 content id, or
     *  {@code null} when the server holds no texture for it. An unknown model is detected from the
     *  texture. */
    @Nullable
    public static String[] ownSkin(UUID playerId) {
        PlayerAppearance appearance = ServerPlayerAppearanceRepository.getInstance().getAppearance(playerId);
        if (appearance == null || !appearance.getSkinId().startsWith("local_skin:")) {
            return null;
        }
        String hash = appearance.getSkinId().substring("local_skin:".length());
        // The appearance may carry a weaker hash; look up the strong content id for it.
        String strong = NetworkSecurity.isValidStrongContentId(hash) ? hash
                : textures().contentIdFor(hash, ContentId.Algorithm.SHA256);
        if (strong == null || !textures().isSkin(strong)) {
            return null;
        }
        String model = appearance.getModel();
        // Also true for a null model; any model other than classic or slim is detected.
        if (!"classic".equals(model) && !"slim".equals(model)) {
            int size = textures().getTextureSize(strong);
            // An unknown size, or one over 256 KiB, is not read and counts as classic.
            byte[] bytes = size > 0 && size <= MAX_DETECTED_BYTES ? textures().getTexture(strong) : null;
            model = bytes != null ? SkinModelDetector.detectSkinModel(bytes) : "classic";
        }
        return new String[]{"local_skin:" + strong, model};
    }

    /** The skin a player is shown with: the assigned one while its texture is held, otherwise
     *  {@link #ownSkin}. */
    @Nullable
    public static String[] shownSkin(UUID playerId) {
        ServerSkinAssignmentStore.AssignedSkin assigned = store().assigned(playerId);
        // Same rule as shownToOthers: an assignment counts only while its texture is held.
        return assigned != null && textures().isSkin(assigned.hash())
                ? new String[]{assigned.skinId(), assigned.model()}
                : ownSkin(playerId);
    }

    /** Counts the results of one operation: how many players changed, or {@code NO_ROOM} when none
     *  did and the budget refused at least one. */
    static Outcome tally(Collection<Integer> results) {
        // Example: [1, -1] is DONE with 1, [0, -1] is NO_ROOM, and [0, 0] is DONE with 0.
        int changed = 0;
        boolean refused = false;
        for (int result : results) {
            if (result > 0) {
                changed++;
            }
            if (result < 0) {
                refused = true;
            }
        }
        if (changed == 0 && refused) {
            return Outcome.of(SkinAdminStatus.NO_ROOM);
        }
        return new Outcome(SkinAdminStatus.DONE, changed);
    }

    /** Assigns one player. Returns 1 when the player now wears the skin, 0 when they already did, and
     *  -1 when the store or the texture budget has no room for it. */
    private static int give(ServerPlayer player, String skinId, String model) {
        UUID playerId = player.getUUID();
        ServerSkinAssignmentStore.AssignedSkin current = store().assigned(playerId);
        // Both skin and model must match; the same skin with the other model is assigned again.
        if (current != null && current.skinId().equals(skinId) && current.model().equals(model)) {
            return 0;
        }
        // Short-circuits, so the pins are not touched when the store has no room.
        if (!store().hasRoomFor(playerId)
                || !textures().tryReplaceSkinPins(holder(playerId),
                        List.of(skinId.substring("local_skin:".length())))) {
            return -1;
        }
        // Stored only after the pin succeeded.
        store().assign(playerId, skinId, model);
        shownSkinChanged(playerId, player);
        return 1;
    }

    /** A player's shown skin changed: tells the network handler, the player if online, and marks the
     *  state changed. */
    private static void shownSkinChanged(UUID playerId, @Nullable ServerPlayer player) {
        ServerNetworkHandler.appearanceShownChanged(playerId);
        if (player != null) {
            sendAssignedSkin(player);
        }
        stateChanged = true;
    }

    /** Pins the pool's held textures, replacing the previous pool pins, and returns how many fit. */
    private static int pinPool() {
        List<String> hashes = new ArrayList<>();
        for (PoolSkinEntry skin : store().pool()) {
            String hash = skin.skinId().substring("local_skin:".length());
            if (!textures().isSkin(hash)) {
                continue;
            }
            // Add, try, and drop the skin again when it does not fit.
            hashes.add(hash);
            // Each attempt passes every skin kept so far; a skin that does not fit is dropped and
            // later skins are still tried.
            if (!textures().tryReplaceSkinPins(POOL_HOLDER, hashes)) {
                hashes.remove(hashes.size() - 1);
            }
        }
        // No call above succeeded, or none was made, so the previous pool pins are released here.
        if (hashes.isEmpty()) {
            textures().releaseAppearancePins(POOL_HOLDER);
        }
        return hashes.size();
    }

    private static UUID holder(UUID playerId) {
        // Deterministic per player, so the holder pinned on join is the one released on leave or
        // lift.
        return UUID.nameUUIDFromBytes(
                ("zentaza:assigned-skin:" + playerId).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendAssignedSkin(ServerPlayer player) {
        if (!canReceive(player)) {
            return;
        }
        ServerSkinAssignmentStore.AssignedSkin skin = store().assigned(player.getUUID());
        boolean shown = skin != null && textures().isSkin(skin.hash());
        // Empty strings tell the client nothing is assigned, also when the texture is no longer
        // held.
        String skinId = shown ? skin.skinId() : "";
        String model = shown ? skin.model() : "";
        try {
            NetworkTransport.INSTANCE.sendToPlayer(player, new AssignedSkinPayload(skinId, model));
        } catch (RuntimeException error) {
            LOGGER.warn("Unable to tell {} about their assigned skin", player.getScoreboardName(), error);
        }
    }

    /** Sends the pool and the assigned players, at most the last 1024 of them. */
    private static void sendState(ServerPlayer player) {
        // Recorded before sending, so tick treats this connection as synced even if the send
        // throws.
        STATE_SENT.put(player.getUUID(), player.connection);
        List<PoolSkinEntry> pool = store().pool();
        List<UUID> assigned = new ArrayList<>(store().assignedSkins().keySet());
        if (assigned.size() > 1024) {
            // Keeps the last 1024 in the key set's iteration order: of 1500, indices 476 to 1499.
            assigned = assigned.subList(assigned.size() - 1024, assigned.size());
        }
        try {
            // subList is a view of the list above; copyOf gives the payload a list of its own.
            NetworkTransport.INSTANCE.sendToPlayer(player, new SkinAdminStatePayload(pool, List.copyOf(assigned)));
        } catch (RuntimeException error) {
            LOGGER.warn("Unable to send the skin pool to {}", player.getScoreboardName(), error);
        }
    }

    private static void sendResult(ServerPlayer admin, int requestId, Outcome outcome) {
        if (!canReceive(admin)) {
            return;
        }
        try {
            NetworkTransport.INSTANCE.sendToPlayer(admin,
                    new SkinAdminResultPayload(requestId, outcome.status().code(), outcome.count()));
        } catch (RuntimeException error) {
            LOGGER.warn("Unable to answer the skin request of {}", admin.getScoreboardName(), error);
        }
    }

    // The protocol boundary: who may receive this feature

    /** Receiving requires a ready v2 session that declared the assigned-skins capability. */
    static boolean canReceive(@Nullable ServerPlayer player) {
        // Unlike admits, this also requires the session to be ready.
        if (player == null || !ProtocolNetwork.isReady(player)) {
            return false;
        }
        ProtocolProfile profile = ProtocolNetwork.profile(player);
        return ProtocolNetwork.acceptsV2(profile) && profile.supports(ProtocolCapability.ASSIGNED_SKINS);
    }

    /** Whether a sender's session is v2 and declared the assigned-skins capability. */
    static boolean admits(@Nullable ServerPlayer sender) {
        return sender != null && admits(ProtocolNetwork.profile(sender));
    }

    /** The profile-only form of {@link #admits(ServerPlayer)}. */
    static boolean admits(@Nullable ProtocolProfile senderProfile) {
        return senderProfile != null
                && ProtocolNetwork.acceptsV2(senderProfile)
                && senderProfile.supports(ProtocolCapability.ASSIGNED_SKINS);
    }
}
