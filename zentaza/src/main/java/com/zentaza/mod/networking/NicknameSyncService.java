package com.zentaza.mod.networking;

import com.zentaza.mod.client.api.ClientNetworkActions;
import com.zentaza.mod.config.AccountSkinPreferences;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.payloads.SetNicknamePayload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolProfile;
import com.zentaza.mod.networking.protocol.ProtocolSessions;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side coordination of the nickname protocol domain.
 *
 * <p>Holds the desired nickname for the current session and sends it
 * to the server only after protocol negotiation completed and the
 * server supports nicknames. Keeps the nickname the server announced
 * as display state; server-initiated answers (the reserved request
 * id 0) are adopted silently. After a cooldown answer, a retry is
 * scheduled from the server's {@code retryAfterMillis}.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class NicknameSyncService {

    /** Margin added to server-advised cooldown retries. */
    private static final long RETRY_MARGIN_MILLIS = 250;

    private static final NicknameSyncService INSTANCE = new NicknameSyncService();

    private static final String AWAITING_ACKNOWLEDGEMENT = "awaiting-protocol-ack";

    @Nullable
    private Object connection;
    @Nullable
    private UUID playerId;
    @Nullable
    private String desired;
    /** Nickname the server has announced this session (display state). */
    @Nullable
    private String confirmed;
    /** Whether the current connection completed protocol negotiation. */
    private boolean negotiated;
    /**
     * Starts at 1 because 0 is the reserved notice id and also means no pending request.
     */
    private int nextRequestId = 1;
    /** Pending mutation request id; 0 = none in flight. */
    private int pendingRequestId;
    /**
     * 0 means no retry is scheduled. Otherwise it holds the epoch millis from which tick() may
     * resend.
     */
    private long retryAtMillis;
    /**
     * Sequence number of recorded answers, so the first is 1. Notices never advance it.
     */
    private int answers;
    @Nullable
    private ClientNetworkActions.NicknameAnswer lastAnswer;
    /** Administrator-fixed nickname state of the account. */
    @Nullable
    private ClientNetworkActions.NicknameAnswer.Outcome fixedBy;

    private NicknameSyncService() {
    }

    public static NicknameSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * Resets all domain state for a new connection.
     *
     * @param replay when true, no account nickname is taken as the
     *               desired nickname for this session
     */
    public synchronized void beginSession(UUID localPlayerId, Object sessionIdentity, boolean replay) {
        // Clears first so nothing from the previous connection survives. The connection is then
        // matched by reference.
        clearSession();
        this.connection = sessionIdentity;
        this.playerId = localPlayerId;
        // A null desired value makes update() report NOT_CONNECTED, so a replay session never
        // sends.
        this.desired = replay ? null : accountNickname();
    }

    /**
     * Called when this connection's protocol negotiation completes.
     * Only then does nickname delivery start.
     */
    synchronized void onProtocolAcknowledged(Object negotiatedConnection) {
        // Ignores a repeated acknowledgement, because negotiated is already true, and ignores
        // acknowledgements from any other connection.
        if (negotiatedConnection == null || negotiatedConnection != connection || negotiated) {
            return;
        }
        negotiated = true;
        if (desired != null && supportsNicknames()) {
            send(desired);
        }
    }

    /**
     * Updates the desired nickname after a local config change.
     * Sends immediately only when the protocol hook already ran;
     * otherwise the desired value waits for
     * {@link #onProtocolAcknowledged(Object)}.
     */
    public synchronized ClientNetworkActions.NicknameDelivery update(String nickname) {
        Object current = currentConnection();
        // Also covers sessions with no desired value, whether from a replay or a missing account
        // nickname.
        if (current == null || current != connection || desired == null) {
            return ClientNetworkActions.NicknameDelivery.NOT_CONNECTED;
        }
        // Stored before the checks, so a later acknowledgement or retry sends the newest value.
        desired = nickname;
        if (!negotiated) {
            ProtocolProfile profile = ProtocolSessions.getInstance().clientProfile(connection);
            // PENDING only while the profile is local-only and waiting for acknowledgement. Any
            // other un-negotiated state is UNSUPPORTED.
            return profile.mode() == ProtocolProfile.Mode.LOCAL_ONLY
                    && AWAITING_ACKNOWLEDGEMENT.equals(profile.reason())
                    ? ClientNetworkActions.NicknameDelivery.PENDING
                    : ClientNetworkActions.NicknameDelivery.UNSUPPORTED;
        }
        if (!supportsNicknames()) {
            return ClientNetworkActions.NicknameDelivery.UNSUPPORTED;
        }
        // A server override that forbids nicknames stops the send here.
        ServerConfig serverConfig = ClientConfig.getInstance().getServerOverride();
        if (serverConfig != null && !serverConfig.allowNicknames) {
            return ClientNetworkActions.NicknameDelivery.DISABLED;
        }
        // During a cooldown window the new nickname is sent
        // automatically by tick() once the server-advised retry
        // moment is reached.
        if (retryAtMillis == 0) {
            send(nickname);
        }
        // Also returned when the send is deferred to the cooldown retry.
        return ClientNetworkActions.NicknameDelivery.SENT;
    }

    /**
     * Handles a server answer to a mutation request. A request id
     * of {@link NicknameStatus#NOTICE_REQUEST_ID} marks a
     * server-initiated answer: the payload nickname is adopted as
     * display state silently and no feedback is recorded. Other
     * answers must match the request id of the currently pending
     * mutation, so a delayed earlier answer cannot overwrite state
     * belonging to a newer mutation.
     */
    synchronized void onAnswer(Object answeringConnection, int requestId, NicknameStatus status, String nickname,
                               long retryAfterMillis) {
        // Answers from an earlier connection are dropped by reference comparison.
        if (answeringConnection != connection) {
            return;
        }
        // Notices skip request matching. They leave the pending id, retry time and lastAnswer
        // untouched.
        if (requestId == NicknameStatus.NOTICE_REQUEST_ID) {
            confirmed = nickname;
            fixedBy = fixedBy(status);
            return;
        }
        if (requestId != pendingRequestId) {
            return;
        }
        // Cleared before mapping, so exactly one answer settles each request.
        pendingRequestId = 0;
        confirmed = nickname;
        fixedBy = fixedBy(status);
        if (status == NicknameStatus.COOLDOWN) {
            // Clamped to 0..60000. For example, 90000 becomes 60000 and the retry lands at now +
            // 60250; -5 becomes 0, giving now + 250.
            long wait = Math.max(0, Math.min(retryAfterMillis, 60_000));
            retryAtMillis = System.currentTimeMillis() + wait + RETRY_MARGIN_MILLIS;
        }
        // Exhaustive with no default, so adding a NicknameStatus constant without a case fails to
        // compile.
        ClientNetworkActions.NicknameAnswer.Outcome result = switch (status) {
            case ACCEPTED -> ClientNetworkActions.NicknameAnswer.Outcome.ACCEPTED;
            case UNCHANGED -> ClientNetworkActions.NicknameAnswer.Outcome.UNCHANGED;
            case INVALID -> ClientNetworkActions.NicknameAnswer.Outcome.INVALID;
            case TAKEN -> ClientNetworkActions.NicknameAnswer.Outcome.TAKEN;
            case COOLDOWN -> ClientNetworkActions.NicknameAnswer.Outcome.COOLDOWN;
            case DISABLED -> ClientNetworkActions.NicknameAnswer.Outcome.DISABLED;
            case LOCKED -> ClientNetworkActions.NicknameAnswer.Outcome.LOCKED;
            case ASSIGNED -> ClientNetworkActions.NicknameAnswer.Outcome.ASSIGNED;
        };
        lastAnswer = new ClientNetworkActions.NicknameAnswer(++answers, result, nickname, retryAfterMillis);
    }

    /** Most recent mutation outcome; null before the first answer. */
    @Nullable
    public synchronized ClientNetworkActions.NicknameAnswer lastAnswer() {
        return lastAnswer;
    }

    /**
     * The administrator-fixed state of the account:
     * {@link ClientNetworkActions.NicknameAnswer.Outcome#ASSIGNED} or
     * {@link ClientNetworkActions.NicknameAnswer.Outcome#LOCKED}.
     * Null while unfixed, before any answer, or when the current
     * connection is not negotiated or lacks nickname support.
     */
    @Nullable
    public synchronized ClientNetworkActions.NicknameAnswer.Outcome fixedByAdmin() {
        // fixedBy is still kept for the session but is hidden once the connection changes or loses
        // support.
        if (!negotiated || currentConnection() != connection || !supportsNicknames()) {
            return null;
        }
        return fixedBy;
    }

    @Nullable
    private static ClientNetworkActions.NicknameAnswer.Outcome fixedBy(NicknameStatus status) {
        // Any other status yields null, which clears an earlier fixed state when the caller
        // assigns it.
        return switch (status) {
            case LOCKED -> ClientNetworkActions.NicknameAnswer.Outcome.LOCKED;
            case ASSIGNED -> ClientNetworkActions.NicknameAnswer.Outcome.ASSIGNED;
            default -> null;
        };
    }

    /**
     * Adopts the server's own announcement of the local player's
     * nickname as display state.
     */
    synchronized void onOwnNickname(Object announcingConnection, String nickname) {
        if (announcingConnection != connection) {
            return;
        }
        confirmed = nickname;
    }

    /**
     * Nickname the server announced for display. Null when the
     * current connection is not negotiated or lacks nickname
     * support, or when nothing was announced.
     */
    @Nullable
    public synchronized String shownByServer() {
        if (!negotiated || currentConnection() != connection || !supportsNicknames()) {
            return null;
        }
        return confirmed;
    }

    public synchronized void tick() {
        if (retryAtMillis == 0 || System.currentTimeMillis() < retryAtMillis) {
            return;
        }
        // Reset before the checks, so each cooldown answer produces at most one retry attempt.
        retryAtMillis = 0;
        // Skips the retry when the server already shows the desired nickname.
        if (desired != null && negotiated && !desired.equals(confirmed) && currentConnection() == connection
                && supportsNicknames()) {
            send(desired);
        }
    }

    /** Wipes all domain state, cancelling pending delivery and retries. */
    public synchronized void clearSession() {
        connection = null;
        playerId = null;
        desired = null;
        confirmed = null;
        negotiated = false;
        pendingRequestId = 0;
        retryAtMillis = 0;
        lastAnswer = null;
        fixedBy = null;
    }

    /** Whether the negotiated protocol profile of the connection supports nicknames. */
    private boolean supportsNicknames() {
        if (connection == null) {
            return false;
        }
        var profile = ProtocolSessions.getInstance().clientProfile(connection);
        return profile.negotiated() && profile.supports(ProtocolCapability.NICKNAMES);
    }

    /**
     * Sends a request through the shared transport facade; nothing is
     * sent if the server cannot receive the payload.
     */
    private void send(String nickname) {
        // An unknown player or an invalid nickname sends nothing and leaves pendingRequestId
        // unchanged.
        if (playerId == null || !NetworkSecurity.isValidNickname(nickname)) {
            return;
        }
        // The id is consumed even if the transport then refuses. After Integer.MAX_VALUE the
        // counter overflows negative and restarts at 1, so 0 is never issued.
        int requestId = nextRequestId++;
        if (nextRequestId <= 0) {
            nextRequestId = 1;
        }
        if (!NetworkTransport.INSTANCE.canServerReceive(SetNicknamePayload.TYPE)) {
            return;
        }
        NetworkTransport.INSTANCE.sendToServer(new SetNicknamePayload(
                playerId, requestId, nickname));
        // Set only after an actual send. A newer send replaces it, so answers to older requests
        // are ignored.
        pendingRequestId = requestId;
    }

    @Nullable
    private static Object currentConnection() {
        Minecraft minecraft = Minecraft.getInstance();
        // Null-checked because this can run before the client instance exists.
        return minecraft == null ? null : minecraft.getConnection();
    }

    /** Account nickname preference of the local user. */
    private static String accountNickname() {
        User user = Minecraft.getInstance().getUser();
        String account = user == null ? null : AccountSkinPreferences.key(user.getProfileId(), user.getName());
        return ClientConfig.getInstance().accountNicknames.nickname(account);
    }
}
