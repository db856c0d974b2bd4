/*
 * Keeps the client-side state of a skin administration screen and sends its requests to the
 * server. Calls from the screen do not send anything at once: they push send closures onto the
 * outgoing queue, which tick() drains a few at a time. A local skin is first loaded off-thread and
 * cut into chunk packets, which are queued ahead of the request that uses it. Each sent request
 * waits in pending until the server answers through onAnswer or tick() times it out, and either
 * way it becomes a numbered answer that the screen polls with answerSequence and answersAfter.
 * State is tied to the connection that produced it, and clearSession resets it.
 */
package com.zentaza.mod.networking;

import com.zentaza.mod.client.api.ClientNetworkActions.SkinAdminAnswer;
import com.zentaza.mod.client.api.ClientNetworkActions.SkinAdminView;
import com.zentaza.mod.client.api.RemoteAppearanceTarget;
import com.zentaza.mod.client.concurrent.ClientIoExecutor;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.common.util.HashUtil;
import com.zentaza.mod.networking.payloads.SkinAdminPayload;
import com.zentaza.mod.networking.payloads.TextureChunkV2Payload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolProfile;
import com.zentaza.mod.networking.protocol.ProtocolSessions;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public final class SkinAdminClient {
    private static final SkinAdminClient INSTANCE = new SkinAdminClient();
    /**
     * Queue entries run per tick() call; a 12-chunk upload plus its request (13 entries) takes
     * four ticks: 4, 4, 4, 1.
     */
    private static final int CHUNKS_PER_TICK = 4;
    /**
     * When the queue is this full, new requests return false, and an upload whose chunks plus
     * request would overflow it is answered MISSING_TEXTURE.
     */
    private static final int MAX_QUEUED_PACKETS = 2048;
    /**
     * Past this many unanswered requests, the oldest is dropped and reported as NO_ANSWER.
     */
    private static final int MAX_PENDING = 32;
    /**
     * Only the newest answers are kept, so a poller that falls further behind loses the older
     * ones.
     */
    private static final int MAX_ANSWERS = 16;
    private static final int MAX_UPLOADED = 64;
    /**
     * A pending request older than this is reported as NO_ANSWER by tick().
     */
    static final long ANSWER_TIMEOUT_MILLIS = 45_000L;

    /**
     * Connection that delivered the current view; view() hides the view once the live connection
     * differs.
     */
    private Object connection;
    private SkinAdminView view;
    /**
     * Rises by one per recorded answer and is not reset by clearSession, so a poller's last seen
     * value stays usable across sessions.
     */
    private int answerSequence;
    private final Deque<SkinAdminAnswer> answers = new ArrayDeque<>();
    private int nextRequestId = 1;
    /**
     * Insertion order is send order, which the timeout loop in tick() relies on to stop early.
     */
    private final Map<Integer, Pending> pending = new LinkedHashMap<>();
    /**
     * Content ids whose chunks were already queued this session, so sending the same texture again
     * queues only the request.
     */
    private final LinkedHashSet<String> uploaded = new LinkedHashSet<>();
    private String assignedSkinId = "";
    /**
     * An assignment that arrived before the local player existed; tick() retries it.
     */
    private PendingAssigned pendingAssigned;
    private final Deque<Runnable> outgoing = new ArrayDeque<>();

    private SkinAdminClient() {}

    public static SkinAdminClient getInstance() { return INSTANCE; }

    /**
     * Assignments from any connection other than the live one are ignored, and a newer assignment
     * replaces one not yet applied.
     */
    synchronized void onAssignedSkin(Object sourceConnection, String skinId, String model, RemoteAppearanceTarget target) {
        if (currentConnection() != sourceConnection) return;
        pendingAssigned = new PendingAssigned(sourceConnection, skinId, model, target);
        applyPendingAssigned();
    }

    private void applyPendingAssigned() {
        PendingAssigned assigned = pendingAssigned;
        Minecraft minecraft = Minecraft.getInstance();
        if (assigned == null || minecraft.player == null) return;
        // Cleared before the connection check, so a stale assignment is discarded rather than
        // retried.
        pendingAssigned = null;
        if (currentConnection() != assigned.connection()) return;
        String previous = assignedSkinId;
        assignedSkinId = assigned.skinId();
        assigned.target().applyAssignedSkin(minecraft.player.getUUID(), assigned.skinId(), assigned.model());
        // The player is only told when the id changes; an empty id means the assignment was
        // lifted.
        if (!assigned.skinId().equals(previous)) tell(Component.translatable(
                assigned.skinId().isEmpty() ? "zentaza.skin.assignment_lifted" : "zentaza.skin.assigned"));
    }

    private static void tell(Component message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        minecraft.player.sendSystemMessage(message);
    }

    /**
     * The view is replaced whole and this connection becomes its owner.
     */
    synchronized void onState(Object sourceConnection, List<PoolSkinEntry> pool, List<UUID> assigned) {
        List<SkinAdminView.PoolSkin> skins = new ArrayList<>(pool.size());
        for (PoolSkinEntry entry : pool) skins.add(new SkinAdminView.PoolSkin(
                entry.name(), entry.skinId().substring("local_skin:".length()), entry.model()));
        connection = sourceConnection;
        view = new SkinAdminView(List.copyOf(skins), Set.copyOf(new LinkedHashSet<>(assigned)));
    }

    synchronized void onAnswer(Object sourceConnection, int requestId, SkinAdminStatus status, int count) {
        if (sourceConnection != currentConnection()) return;
        // Unknown ids and requests already timed out or evicted are ignored, so a late answer
        // never produces a second result.
        Pending request = pending.remove(requestId);
        if (request == null) return;
        SkinAdminAnswer.Outcome outcome = switch (status) {
            case DONE -> SkinAdminAnswer.Outcome.DONE;
            case NOT_ALLOWED -> SkinAdminAnswer.Outcome.NOT_ALLOWED;
            case MISSING_TEXTURE -> SkinAdminAnswer.Outcome.MISSING_TEXTURE;
            case POOL_EMPTY -> SkinAdminAnswer.Outcome.POOL_EMPTY;
            case POOL_FULL -> SkinAdminAnswer.Outcome.POOL_FULL;
            case NAME_TAKEN -> SkinAdminAnswer.Outcome.NAME_TAKEN;
            case NO_ROOM -> SkinAdminAnswer.Outcome.NO_ROOM;
            case INVALID -> SkinAdminAnswer.Outcome.INVALID;
            case NOTHING -> SkinAdminAnswer.Outcome.NOTHING;
        };
        // Forgetting the upload makes the next attempt with this texture send its chunks again.
        if (outcome == SkinAdminAnswer.Outcome.MISSING_TEXTURE && request.uploadedContentId() != null)
            uploaded.remove(request.uploadedContentId());
        answer(request.kind(), outcome, count);
    }

    @Nullable
    public synchronized SkinAdminView view() { return connection == currentConnection() && canAdminister() ? view : null; }
    public synchronized int answerSequence() { return answerSequence; }

    /**
     * Returns kept answers newer than the given sequence, oldest first; passing 0 returns all that
     * are kept.
     */
    public synchronized List<SkinAdminAnswer> answersAfter(int sequence) {
        List<SkinAdminAnswer> newer = new ArrayList<>();
        for (SkinAdminAnswer answer : answers) if (answer.sequence() > sequence) newer.add(answer);
        return newer;
    }

    /**
     * True only means the texture load was scheduled; a missing or rejected texture arrives later
     * as a MISSING_TEXTURE answer.
     */
    public synchronized boolean giveLocalSkin(Collection<UUID> players, String localHash, String model) {
        return uploadThen(localHash, SkinAdminAnswer.Kind.GIVE, contentId ->
                send(SkinAdminAction.APPLY, SkinAdminAnswer.Kind.GIVE, contentId, players,
                        "local_skin:" + contentId, model, ""));
    }

    public synchronized boolean addLocalSkinToPool(String skinName, String localHash, String model) {
        String base = PoolSkinEntry.nameFrom(skinName, "skin");
        String name = base;
        // Append a numeric suffix until the name no longer clashes with an existing pool skin
        for (int number = 2; view != null && hasPoolSkin(view, name) && number < 100; number++) {
            String suffix = "_" + number;
            name = base.substring(0, Math.min(base.length(), 32 - suffix.length())) + suffix;
        }
        String poolName = name;
        return uploadThen(localHash, SkinAdminAnswer.Kind.ADD_TO_POOL, contentId ->
                send(SkinAdminAction.POOL_ADD, SkinAdminAnswer.Kind.ADD_TO_POOL, contentId, List.of(),
                        "local_skin:" + contentId, model, poolName));
    }

    private static boolean hasPoolSkin(SkinAdminView view, String name) {
        for (SkinAdminView.PoolSkin skin : view.pool()) if (skin.name().equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * Returns false without admin rights or when the queue is full. For APPLY, an unknown pool
     * name also returns false, and the last case-insensitive match wins if several names match.
     */
    public synchronized boolean action(SkinAdminAction action, Collection<UUID> players, String poolSkinName) {
        if (!canAdminister() || outgoing.size() >= MAX_QUEUED_PACKETS) return false;
        if (action == SkinAdminAction.APPLY) {
            SkinAdminView.PoolSkin skin = null;
            if (view != null) for (SkinAdminView.PoolSkin candidate : view.pool())
                if (candidate.name().equalsIgnoreCase(poolSkinName)) skin = candidate;
            if (skin == null) return false;
            SkinAdminView.PoolSkin chosen = skin;
            // No upload took place, so the content id passed on is null and a MISSING_TEXTURE
            // answer removes nothing from uploaded.
            outgoing.addLast(() -> send(SkinAdminAction.APPLY, SkinAdminAnswer.Kind.GIVE, null, players,
                    "local_skin:" + chosen.contentId(), chosen.model(), ""));
            return true;
        }
        SkinAdminAnswer.Kind kind = switch (action) {
            case RANDOM -> SkinAdminAnswer.Kind.RANDOM;
            case SHUFFLE -> SkinAdminAnswer.Kind.SHUFFLE;
            case RESET -> SkinAdminAnswer.Kind.RESTORE;
            case POOL_REMOVE -> SkinAdminAnswer.Kind.REMOVE_FROM_POOL;
            // Any action not listed is recorded as a GIVE answer.
            default -> SkinAdminAnswer.Kind.GIVE;
        };
        outgoing.addLast(() -> send(action, kind, null, players, "", "", poolSkinName));
        return true;
    }

    /**
     * Timeouts run even without admin rights, but the queue is only drained while canAdminister()
     * holds; otherwise it waits rather than being cleared.
     */
    public synchronized void tick() {
        if (pendingAssigned != null) applyPendingAssigned();
        if (!pending.isEmpty()) {
            long now = System.currentTimeMillis();
            Iterator<Pending> iterator = pending.values().iterator();
            while (iterator.hasNext()) {
                Pending request = iterator.next();
                // Later entries were sent later, so the first one still in time ends the scan.
                if (now - request.sentAtMillis() < ANSWER_TIMEOUT_MILLIS) break;
                iterator.remove();
                answer(request.kind(), SkinAdminAnswer.Outcome.NO_ANSWER, 0);
            }
        }
        if (outgoing.isEmpty() || !canAdminister()) return;
        for (int i = 0; i < CHUNKS_PER_TICK && !outgoing.isEmpty(); i++) {
            try {
                outgoing.removeFirst().run();
            } catch (RuntimeException error) {
                ZentaZaInfo.LOGGER.warn("Unable to send a skin admin packet", error);
                // The whole queue is dropped, including the rest of an upload, so its request is
                // never sent after only part of the chunks.
                outgoing.clear();
                return;
            }
        }
    }

    /**
     * answerSequence and nextRequestId are kept.
     */
    public synchronized void clearSession() {
        assignedSkinId = "";
        pendingAssigned = null;
        connection = null;
        view = null;
        answers.clear();
        pending.clear();
        uploaded.clear();
        outgoing.clear();
    }

    /**
     * Needs a live connection and player, a negotiated protocol with ASSIGNED_SKINS, and
     * gamemaster permission.
     */
    public boolean canAdminister() {
        Minecraft minecraft = Minecraft.getInstance();
        Object current = minecraft.getConnection();
        if (current == null || minecraft.player == null) return false;
        ProtocolProfile profile = ProtocolSessions.getInstance().clientProfile(current);
        return profile.negotiated() && profile.supports(ProtocolCapability.ASSIGNED_SKINS)
                && minecraft.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private void answer(SkinAdminAnswer.Kind kind, SkinAdminAnswer.Outcome outcome, int count) {
        // Pre-increment makes the first answer's sequence 1; the oldest answers are dropped beyond
        // MAX_ANSWERS.
        answers.addLast(new SkinAdminAnswer(++answerSequence, kind, outcome, count));
        while (answers.size() > MAX_ANSWERS) answers.removeFirst();
    }

    /**
     * Returns false only for immediate refusals. The texture is loaded on the IO executor, and the
     * result is handled on the client thread under this lock. It is silently dropped if the
     * connection changed meanwhile. The protocol limits come from the profile captured at call
     * time.
     */
    private boolean uploadThen(String localHash, SkinAdminAnswer.Kind kind, Consumer<String> request) {
        if (!canAdminister() || outgoing.size() >= MAX_QUEUED_PACKETS) return false;
        Object requestConnection = currentConnection();
        ProtocolProfile profile = ProtocolSessions.getInstance().clientProfile(requestConnection);
        ClientIoExecutor.supplyAsync(() -> LocalAssetManager.getInstance().loadCanonicalTexture(localHash, "skin"))
                .whenComplete((bytes, error) -> Minecraft.getInstance().execute(() -> {
                    synchronized (SkinAdminClient.this) {
                        if (currentConnection() != requestConnection) return;
                        if (error != null || bytes == null || bytes.length > profile.maximumUploadBytes()) {
                            answer(kind, SkinAdminAnswer.Outcome.MISSING_TEXTURE, 0);
                            return;
                        }
                        String contentId = HashUtil.computeContentId(bytes);
                        // Chunks are at most 30720 bytes, and the count rounds up: 70000 bytes
                        // gives (70000 + 30719) / 30720 = 3 chunks of 30720, 30720 and 8560. A
                        // chunk limit below 1 gives 0 chunks, which is rejected below.
                        int chunkSize = Math.min(30720, profile.maximumChunkBytes());
                        int total = chunkSize < 1 ? 0 : (bytes.length + chunkSize - 1) / chunkSize;
                        if (!NetworkSecurity.isValidStrongContentId(contentId) || total < 1
                                || total > 547
                                || outgoing.size() + total + 1 > MAX_QUEUED_PACKETS) {
                            answer(kind, SkinAdminAnswer.Outcome.MISSING_TEXTURE, 0);
                            return;
                        }
                        // The chunks are skipped for a texture already queued this session, but
                        // its request is always queued.
                        if (!uploaded.contains(contentId)) {
                            for (int index = 0; index < total; index++) {
                                int offset = index * chunkSize;
                                byte[] chunk = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + chunkSize));
                                int chunkIndex = index;
                                outgoing.addLast(() -> sendChunk(contentId, chunkIndex, total, chunk));
                            }
                            uploaded.add(contentId);
                            while (uploaded.size() > MAX_UPLOADED) uploaded.remove(uploaded.iterator().next());
                        }
                        // The request is queued after its chunks, so the FIFO drain sends every
                        // chunk before it.
                        outgoing.addLast(() -> request.accept(contentId));
                    }
                }));
        return true;
    }

    private void sendChunk(String contentId, int index, int total, byte[] chunk) {
        NetworkTransport.INSTANCE.sendToServer(new TextureChunkV2Payload(contentId, "skin", index, total, chunk));
    }

    /**
     * Players are deduplicated in order and capped at 256. If the server cannot receive the
     * payload, the request is answered NO_ANSWER at once and never enters pending.
     */
    private void send(SkinAdminAction action, SkinAdminAnswer.Kind kind, @Nullable String uploadedContentId,
            Collection<UUID> players, String skinId, String model, String name) {
        List<UUID> targets = new ArrayList<>(new LinkedHashSet<>(players));
        if (targets.size() > 256) targets = targets.subList(0, 256);
        int requestId = nextRequestId++;
        // Once the counter overflows past Integer.MAX_VALUE it restarts at 1, keeping ids
        // positive.
        if (nextRequestId <= 0) nextRequestId = 1;
        if (!NetworkTransport.INSTANCE.canServerReceive(SkinAdminPayload.TYPE)) {
            answer(kind, SkinAdminAnswer.Outcome.NO_ANSWER, 0);
            return;
        }
        NetworkTransport.INSTANCE.sendToServer(
                new SkinAdminPayload(requestId, action.code(), List.copyOf(targets), skinId, model, name));
        pending.put(requestId, new Pending(kind, uploadedContentId, System.currentTimeMillis()));
        // An evicted request is reported as NO_ANSWER, and a later server answer for it is
        // ignored.
        while (pending.size() > MAX_PENDING) {
            Iterator<Pending> oldest = pending.values().iterator();
            Pending given = oldest.next();
            oldest.remove();
            answer(given.kind(), SkinAdminAnswer.Outcome.NO_ANSWER, 0);
        }
    }

    @Nullable private static Object currentConnection() {
        Minecraft minecraft = Minecraft.getInstance();
        // Null when there is no client instance or no connection.
        return minecraft == null ? null : minecraft.getConnection();
    }

    /**
     * uploadedContentId is set only for requests that followed an upload; sentAtMillis is
     * wall-clock time used for the timeout.
     */
    private record Pending(SkinAdminAnswer.Kind kind, @Nullable String uploadedContentId, long sentAtMillis) {}
    private record PendingAssigned(Object connection, String skinId, String model, RemoteAppearanceTarget target) {}
}
