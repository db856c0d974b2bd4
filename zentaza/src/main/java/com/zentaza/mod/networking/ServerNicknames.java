package com.zentaza.mod.networking;

import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.payloads.NicknameResultPayload;
import com.zentaza.mod.networking.payloads.SetNicknamePayload;
import com.zentaza.mod.networking.payloads.SyncNicknamesPayload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolProfile;
import com.zentaza.mod.server.data.ServerNicknameStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's nickname service over {@link ServerNicknameStore}: players' own requests, the
 * operators' assignments, and keeping clients and the tab list up to date.
 *
 * <p>A player shows their assigned name if an operator gave one, otherwise their own nickname
 * while the server allows nicknames. Clients with the nickname capability are sent the names
 * shown, at most {@link #MAX_ENTRIES_PER_PAYLOAD} per payload.</p>
 */
public final class ServerNicknames {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerNicknames.class);

    /** The most entries one {@link SyncNicknamesPayload} carries. */
    static final int MAX_ENTRIES_PER_PAYLOAD = 256;

    /** True while the tab list names for an operator are being built. */
    private static final ThreadLocal<Boolean> OPERATOR_VIEW = ThreadLocal.withInitial(() -> false);

    private ServerNicknames() {
    }

    private static ServerNicknameStore store() {
        return ServerNicknameStore.getInstance();
    }

    // Operators' changes

    /** Assigns a name shown instead of the player's own; {@code secret} keeps the account name hidden. */
    public static ServerNicknameStore.Result assign(ServerPlayer player, String nickname, String commander, boolean secret) {
        MinecraftServer server = server(player);
        ServerNicknameStore.Result result = store().assign(player.getUUID(), player.getScoreboardName(), nickname,
                accountNames(server), System.currentTimeMillis(), secret);
        if (result.changed()) {
            LOGGER.info("{} named {} {}", commander, player.getScoreboardName(), result.nickname());
            changed(server, List.of(player.getUUID()));
        }
        return result;
    }

    /** Gives each player a different name from the pool, in random order, skipping names that read
     *  like another player. Returns how many players got a name. */
    public static int assignRandom(Collection<ServerPlayer> players, List<String> pool, Random random,
            String commander, boolean secret) {
        List<String> names = new ArrayList<>(pool);
        Collections.shuffle(names, random);
        List<UUID> named = new ArrayList<>();
        int next = 0;
        for (ServerPlayer player : players) {
            while (next < names.size()) {
                ServerNicknameStore.Result result = store().assign(player.getUUID(), player.getScoreboardName(),
                        names.get(next++), accountNames(server(player)), System.currentTimeMillis(), secret);
                if (result.changed()) {
                    named.add(player.getUUID());
                    break;
                }
            }
        }
        if (!named.isEmpty()) {
            LOGGER.info("{} gave {} players random nicknames", commander, named.size());
            changed(server(players.iterator().next()), named);
        }
        return named.size();
    }

    /** Takes back the names operators gave these players. */
    public static int lift(Collection<ServerPlayer> players, String commander) {
        List<UUID> lifted = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (!store().lift(player.getUUID()).isEmpty()) {
                lifted.add(player.getUUID());
            }
        }
        if (!lifted.isEmpty()) {
            LOGGER.info("{} took back the nicknames they gave {} players", commander, lifted.size());
            changed(server(players.iterator().next()), lifted);
        }
        return lifted.size();
    }

    /** Takes back every name operators gave, online or not. */
    public static int liftAll(MinecraftServer server, String commander) {
        List<UUID> lifted = store().liftAll();
        if (!lifted.isEmpty()) {
            LOGGER.info("{} took back every nickname admins gave ({} players)", commander, lifted.size());
            changed(server, lifted);
        }
        return lifted.size();
    }

    /** Removes both the own and the assigned name of these players. */
    public static int clear(Collection<ServerPlayer> players, String commander) {
        List<UUID> cleared = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (store().clearNicknames(player.getUUID())) {
                cleared.add(player.getUUID());
            }
        }
        if (!cleared.isEmpty()) {
            LOGGER.info("{} removed the nicknames of {} players", commander, cleared.size());
            changed(server(players.iterator().next()), cleared);
        }
        return cleared.size();
    }

    /** Locks or unlocks self-service renames; players already in that state are not counted. */
    public static int setLocked(Collection<ServerPlayer> players, boolean locked, String commander) {
        List<UUID> changed = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (store().setLocked(player.getUUID(), player.getScoreboardName(), locked, System.currentTimeMillis())) {
                changed.add(player.getUUID());
                notice(player);
            }
        }
        if (!changed.isEmpty()) {
            LOGGER.info("{} {} the nicknames of {} players", commander, locked ? "locked" : "unlocked", changed.size());
        }
        return changed.size();
    }

    // Players

    /** A player joined: their account name is recorded, and names of others that now read like it
     *  are released. */
    public static void playerJoined(ServerPlayer player) {
        List<UUID> changed = new ArrayList<>();
        changed.add(player.getUUID());
        for (ServerNicknameStore.Released released : store().playerJoined(player.getUUID(),
                player.getScoreboardName(), System.currentTimeMillis())) {
            LOGGER.info("{} no longer goes by {}: it reads like the account name of {}", released.name(),
                    released.nickname(), player.getScoreboardName());
            changed.add(released.playerId());
        }
        changed(server(player), changed);
    }

    /** A player's own request to set or clear their nickname. */
    static void request(ServerPlayer player, SetNicknamePayload payload) {
        ProtocolProfile profile = ProtocolNetwork.profile(player);
        if (!ProtocolNetwork.acceptsV2(profile) || !profile.supports(ProtocolCapability.NICKNAMES)
                || !player.getUUID().equals(payload.playerId())) {
            return;
        }
        MinecraftServer server = server(player);
        ServerNicknameStore.Result result = store().request(player.getUUID(), player.getScoreboardName(),
                payload.nickname(), ServerConfig.getInstance().allowNicknames, accountNames(server),
                System.currentTimeMillis());
        send(player, new NicknameResultPayload(payload.requestId(), status(result.status()).code(),
                result.nickname(), result.retryAfterMillis()));
        if (result.changed()) {
            changed(server, List.of(player.getUUID()));
        }
    }

    /** A session became ready: the player is sent every shown name, and their own fixed state. */
    static void sessionReady(ServerPlayer player) {
        if (!canReceive(player)) return;
        List<NicknameEntry> entries = new ArrayList<>();
        for (ServerPlayer online : server(player).getPlayerList().getPlayers()) {
            String shown = displayedNickname(online.getUUID());
            if (!shown.isEmpty()) {
                entries.add(new NicknameEntry(online.getUUID(), shown));
            }
        }
        sync(player, entries);
        UUID id = player.getUUID();
        if (!store().assignedNickname(id).isEmpty() || store().isLocked(id)) {
            notice(player);
        }
    }

    // What is shown

    public static boolean isSecret(UUID playerId) {
        return store().isSecret(playerId);
    }

    /** The name shown for the player: the assigned one, else their own nickname while nicknames are
     *  allowed; {@code ""} for none. */
    public static String displayedNickname(UUID playerId) {
        String assigned = store().assignedNickname(playerId);
        if (!assigned.isEmpty()) {
            return assigned;
        }
        return ServerConfig.getInstance().allowNicknames ? store().nickname(playerId) : "";
    }

    /** Whether the tab list names being built are for an operator (who also sees account names). */
    public static boolean buildingOperatorView() {
        return OPERATOR_VIEW.get();
    }

    public static boolean isOperator(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static MinecraftServer server(ServerPlayer player) {
        return player.level().getServer();
    }

    // Telling clients

    /** The shown names of these players changed: tell every client, and the players themselves. */
    private static void changed(MinecraftServer server, List<UUID> playerIds) {
        List<NicknameEntry> entries = new ArrayList<>();
        for (UUID id : playerIds) {
            entries.add(new NicknameEntry(id, displayedNickname(id)));
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                notice(player);
            }
        }
        for (ServerPlayer recipient : server.getPlayerList().getPlayers()) {
            if (canReceive(recipient)) {
                sync(recipient, entries);
            }
        }
        refreshTabList(server);
    }

    /** Sends the entries in payloads of at most {@link #MAX_ENTRIES_PER_PAYLOAD}. */
    private static void sync(ServerPlayer recipient, List<NicknameEntry> entries) {
        for (int from = 0; from < entries.size(); from += MAX_ENTRIES_PER_PAYLOAD) {
            send(recipient, new SyncNicknamesPayload(List.copyOf(
                    entries.subList(from, Math.min(entries.size(), from + MAX_ENTRIES_PER_PAYLOAD)))));
        }
    }

    /** Tells a player, unasked, the name they now show and whether an operator fixed it. */
    private static void notice(ServerPlayer player) {
        if (!canReceive(player)) return;
        UUID id = player.getUUID();
        NicknameStatus status = !store().assignedNickname(id).isEmpty() ? NicknameStatus.ASSIGNED
                : store().isLocked(id) ? NicknameStatus.LOCKED
                : NicknameStatus.ACCEPTED;
        send(player, new NicknameResultPayload(NicknameStatus.NOTICE_REQUEST_ID, status.code(),
                displayedNickname(id), 0));
    }

    /** Sends every player the tab list names again; operators' copies also carry account names. */
    private static void refreshTabList(MinecraftServer server) {
        List<ServerPlayer> players = List.copyOf(server.getPlayerList().getPlayers());
        for (ServerPlayer recipient : players) {
            OPERATOR_VIEW.set(isOperator(recipient));
            try {
                recipient.connection.send(new ClientboundPlayerInfoUpdatePacket(
                        EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME), players));
            } finally {
                OPERATOR_VIEW.set(false);
            }
        }
    }

    private static boolean canReceive(ServerPlayer player) {
        if (!ProtocolNetwork.isReady(player)) return false;
        ProtocolProfile profile = ProtocolNetwork.profile(player);
        return ProtocolNetwork.acceptsV2(profile) && profile.supports(ProtocolCapability.NICKNAMES);
    }

    private static void send(ServerPlayer player, net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        try {
            NetworkTransport.INSTANCE.sendToPlayer(player, payload);
        } catch (RuntimeException error) {
            LOGGER.warn("Unable to send nicknames to {}", player.getScoreboardName(), error);
        }
    }

    /** The account names of the players online, which no nickname may read like. */
    private static List<String> accountNames(MinecraftServer server) {
        List<String> names = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            names.add(player.getScoreboardName());
        }
        return names;
    }

    /** The store's status and the wire status have the same constants. */
    private static NicknameStatus status(ServerNicknameStore.Status status) {
        return NicknameStatus.valueOf(status.name());
    }
}
