package com.zentaza.mod.networking;

import com.zentaza.mod.client.api.ClientNetworkActions;
import com.zentaza.mod.config.AccountSkinPreferences;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.payloads.ArmorVisibilityPayload;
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
 * The client end of the hidden-armor sync: tells the server which armor slots the local account hides.
 *
 * <p>The state is tied to the connection it began on: an acknowledgement from any other connection is
 * ignored, and nothing is sent until the server confirms the hidden-armor capability on the
 * <b>current</b> connection. A replay session sends nothing.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class HiddenArmorSyncService {
    /**
     * One instance for the whole client, so every session state below is shared and each public
     * method is synchronized.
     */
    private static final HiddenArmorSyncService INSTANCE = new HiddenArmorSyncService();

    /** The connection the current session began on, or null when there is no session. */
    @Nullable
    private Object connection;
    @Nullable
    private UUID playerId;
    /** What the account hides, or -1 when there is no session or it is a replay. */
    private int desired = -1;
    /** Whether the protocol was acknowledged on the current connection. */
    private boolean negotiated;

    private HiddenArmorSyncService() {
    }

    public static HiddenArmorSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a session: nothing is sent until the handshake answer arrives. A replay keeps nothing to
     * tell.
     */
    public synchronized void beginSession(UUID localPlayerId, Object sessionIdentity, boolean replay) {
        // Clearing first means a negotiated flag from an earlier connection never carries into the
        // new session.
        clearSession();
        this.connection = sessionIdentity;
        this.playerId = localPlayerId;
        // While desired is -1, update() ignores every change until the next session.
        this.desired = replay ? -1 : accountHidden();
    }

    /**
     * Called when the handshake answer arrives. Tells the server only if the answer came on the
     * session's connection, and the hidden-armor capability was confirmed on it.
     */
    synchronized void onProtocolAcknowledged(Object negotiatedConnection) {
        // Compared by identity. The negotiated check makes a repeated acknowledgement on the same
        // connection do nothing.
        if (negotiatedConnection == null || negotiatedConnection != connection || negotiated) return;
        negotiated = true;
        // Nothing is sent when no slot the server understands is hidden. For example, desired 0x30
        // without cosmetic support gives 0x30 & 0x0F = 0, so nothing is sent.
        if (desired > 0 && (desired & told()) > 0 && supportsHiddenArmor()) send(desired & told());
    }

    /** The account's preference changed; tells the server immediately when allowed. */
    public synchronized void update(int hidden) {
        // After the client moves to another connection, preferences are not tracked until
        // beginSession starts a new session.
        if (desired < 0 || currentConnection() != connection) return;
        // Kept to eight bits, the low four and high four slots that told() can pass on. For
        // example, 0x1FF becomes 0xFF.
        desired = hidden & 0xFF;
        // Before the acknowledgement, the value is only stored and onProtocolAcknowledged sends
        // it. Afterwards even 0 is sent, so un-hiding reaches the server.
        if (negotiated && supportsHiddenArmor()) send(desired & told());
    }

    /** Whether hiding armor takes effect on the current connection, and if not, why. */
    public synchronized ClientNetworkActions.ArmorHiding hiding() {
        // Checked first, so a stale or missing connection reports NOT_CONNECTED rather than
        // UNSUPPORTED.
        if (connection == null || currentConnection() != connection) return ClientNetworkActions.ArmorHiding.NOT_CONNECTED;
        if (!negotiated || !supportsHiddenArmor()) return ClientNetworkActions.ArmorHiding.UNSUPPORTED;
        ServerConfig serverConfig = ClientConfig.getInstance().getServerOverride();
        if (serverConfig != null && !serverConfig.allowHiddenArmor) return ClientNetworkActions.ArmorHiding.NOT_ALLOWED;
        return ClientNetworkActions.ArmorHiding.ACTIVE;
    }

    /** The slot bitmask currently in effect, or 0 when hiding is not active. */
    public synchronized int inEffect() {
        // Requiring desired > 0 keeps the -1 "no session" marker from being treated as a mask.
        return desired > 0 && hiding() == ClientNetworkActions.ArmorHiding.ACTIVE ? desired & told() : 0;
    }

    /** Whether cosmetic armor is hidden too: only while hiding is active and the server supports it. */
    public synchronized boolean hidesCosmetics() {
        return hiding() == ClientNetworkActions.ArmorHiding.ACTIVE
                && supports(ProtocolCapability.HIDDEN_COSMETIC_ARMOR);
    }

    public synchronized void clearSession() {
        connection = null;
        playerId = null;
        desired = -1;
        negotiated = false;
    }

    private boolean supportsHiddenArmor() {
        return supports(ProtocolCapability.HIDDEN_ARMOR);
    }

    /** The slots the server can be told about: the low four always, the high four only when it supports cosmetic armor. */
    private int told() {
        // 0xFF with cosmetic support, 0x0F without it.
        return HiddenArmor.ALL | (supports(ProtocolCapability.HIDDEN_COSMETIC_ARMOR) ? HiddenArmor.COSMETICS : HiddenArmor.NONE);
    }

    private boolean supports(ProtocolCapability capability) {
        if (connection == null) return false;
        ProtocolProfile profile = ProtocolSessions.getInstance().clientProfile(connection);
        // A profile that has not finished negotiating supports nothing.
        return profile.negotiated() && profile.supports(capability);
    }

    private void send(int hidden) {
        if (playerId == null) return;
        // If the server cannot receive the payload, the update is dropped and not queued.
        if (!NetworkTransport.INSTANCE.canServerReceive(ArmorVisibilityPayload.TYPE)) return;
        NetworkTransport.INSTANCE.sendToServer(new ArmorVisibilityPayload(playerId, hidden));
    }

    @Nullable
    private static Object currentConnection() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.getConnection();
    }

    /** The account's own slot bitmask. */
    private static int accountHidden() {
        User user = Minecraft.getInstance().getUser();
        // With no user, a null account key is passed on.
        String account = user == null ? null : AccountSkinPreferences.key(user.getProfileId(), user.getName());
        return ClientConfig.getInstance().accountHiddenArmor.hidden(account);
    }
}
