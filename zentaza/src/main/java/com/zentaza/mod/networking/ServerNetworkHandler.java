package com.zentaza.mod.networking;

import com.zentaza.mod.common.data.PlayerAppearance;
import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.payloads.CooldownUpdatePayload;
import com.zentaza.mod.networking.payloads.ServerConfigPayload;
import com.zentaza.mod.networking.payloads.SyncAppearanceElytraPayload;
import com.zentaza.mod.networking.payloads.TextureChunkV2Payload;
import com.zentaza.mod.networking.payloads.TextureRequestPayload;
import com.zentaza.mod.networking.payloads.UpdateAppearanceElytraPayload;
import com.zentaza.mod.networking.protocol.ProtocolProfile;
import com.zentaza.mod.server.data.ServerCooldownManager;
import com.zentaza.mod.server.data.ServerPlayerAppearanceRepository;
import com.zentaza.mod.server.storage.ServerAppearanceStorage;
import com.zentaza.mod.server.storage.ServerTextureCache;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's appearance, configuration and texture traffic: every player's look (as others see
 * it) goes to the clients with the mod, a player's own changes are taken in (with the skin-change
 * cooldown), textures are uploaded in chunks, and textures asked for are sent back a few chunks a
 * tick.
 */
public final class ServerNetworkHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerNetworkHandler.class);

    /** The largest texture chunk sent to a client, in bytes. */
    private static final int RESPONSE_CHUNK_BYTES = 30720;
    /** How many texture chunks go out per tick, over all players. */
    private static final int RESPONSE_CHUNKS_PER_TICK = 8;
    /** How many textures one player may have waiting to be sent. */
    private static final int MAX_WAITING_RESPONSES = 64;

    /** A texture being sent to a player, from the chunk {@code next} on. */
    private static final class Response {
        final Object connection;
        final String contentId;
        final String textureType;
        final byte[] data;
        int next;

        Response(Object connection, String contentId, String textureType, byte[] data) {
            this.connection = connection;
            this.contentId = contentId;
            this.textureType = textureType;
            this.data = data;
        }

        int total() {
            return (data.length + RESPONSE_CHUNK_BYTES - 1) / RESPONSE_CHUNK_BYTES;
        }
    }

    /** The textures waiting to be sent, per player, oldest first. */
    private static final Map<UUID, Deque<Response>> RESPONSES = new LinkedHashMap<>();
    /** The running server, whose players are told when a look changes; null while none runs. */
    private static MinecraftServer running;

    private ServerNetworkHandler() {
    }

    // Appearances

    /** Sends a player the looks of everyone else online. */
    public static void sendAllAppearancesToPlayer(ServerPlayer player) {
        for (ServerPlayer other : ServerNicknames.server(player).getPlayerList().getPlayers()) {
            if (other != player) {
                SyncAppearanceElytraPayload look = look(other.getUUID());
                if (look != null) {
                    send(player, look);
                }
            }
        }
    }

    /** Sends a player's look to every other client with the mod. */
    public static void sendAppearanceToAllPlayers(ServerPlayer player) {
        broadcast(ServerNicknames.server(player), player.getUUID());
    }

    /** The look others see of a player changed (an operator gave or took back a skin). */
    static void appearanceShownChanged(UUID playerId) {
        if (running != null) {
            broadcast(running, playerId);
        }
    }

    /** Sends the server's feature switches, which the client obeys here. */
    public static void sendServerConfigToPlayer(ServerPlayer player) {
        ServerConfig config = ServerConfig.getInstance();
        send(player, new ServerConfigPayload(config.skinChangeCooldownSeconds, config.allowNicknames,
                config.allowHiddenArmor, config.allowImmersivePoses));
    }

    /** A player's own new look. Only their own; a skin change waits out the cooldown. */
    static void appearanceUpdate(ServerPlayer player, UpdateAppearanceElytraPayload update) {
        UUID id = player.getUUID();
        if (!id.equals(update.playerId())) {
            return;
        }
        PlayerAppearance before = ServerPlayerAppearanceRepository.getInstance().getAppearance(id);
        boolean skinChanged = before == null || !before.getSkinId().equals(update.skinId());
        // The host of a singleplayer world holds no cooldown, as its client doesn't; players who
        // join it over LAN do.
        int cooldown = ServerNicknames.server(player).isSingleplayerOwner(player.getGameProfile()) ? 0
                : ServerConfig.getInstance().skinChangeCooldownSeconds;
        ServerCooldownManager cooldowns = ServerCooldownManager.getInstance();
        if (skinChanged && cooldown > 0 && cooldowns.isPlayerOnCooldown(id)) {
            // Refused: the client is told when it may change again, and shown its look as it stands.
            sendCooldown(player, cooldowns.getCooldownEndTime(id));
            if (before != null && ProtocolNetwork.canReceive(player)) {
                send(player, new SyncAppearanceElytraPayload(id, before.getSkinId(), before.getCapeId(),
                        before.getElytraId(), before.getModel()));
            }
            return;
        }
        PlayerAppearance appearance = new PlayerAppearance(id, update.skinId(), update.capeId(),
                update.elytraId(), update.model());
        ServerPlayerAppearanceRepository.getInstance().updateAppearance(id, appearance);
        ServerAppearanceStorage.getInstance().savePlayerAppearance(id, appearance);
        if (skinChanged && cooldown > 0) {
            sendCooldown(player, cooldowns.startCooldown(id, cooldown));
        }
        broadcast(ServerNicknames.server(player), id);
    }

    // Textures

    /** One chunk of a texture a player uploads; a finished upload may let their waiting skin
     *  requests run. */
    static void textureChunk(ServerPlayer player, TextureChunkV2Payload chunk) {
        ProtocolProfile profile = ProtocolNetwork.profile(player);
        if (!ProtocolNetwork.acceptsV2(profile) || chunk.chunk().length > profile.maximumChunkBytes()) {
            return;
        }
        ServerTextureCache.UploadResult result = ServerTextureCache.getInstance().acceptChunk(player.getUUID(),
                chunk.contentId(), chunk.textureType(), chunk.index(), chunk.total(), chunk.chunk());
        if (result == ServerTextureCache.UploadResult.STORED) {
            ServerSkinAssignments.uploadFinished(player);
        } else if (result == ServerTextureCache.UploadResult.REJECTED) {
            LOGGER.debug("Refused a texture upload from {}", player.getScoreboardName());
        }
    }

    /** A client asks for a texture the server holds; it is queued and sent from the tick. */
    static void textureRequest(ServerPlayer player, TextureRequestPayload request) {
        if (!NetworkSecurity.isValidStrongContentId(request.contentId())) {
            return;
        }
        byte[] data = ServerTextureCache.getInstance().getTexture(request.contentId());
        Deque<Response> waiting = RESPONSES.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>());
        if (data == null || data.length == 0 || waiting.size() >= MAX_WAITING_RESPONSES) {
            return;
        }
        waiting.addLast(new Response(player.connection, request.contentId(), request.textureType(), data));
    }

    /** Sends the next texture chunks, a few per tick, to players still on the connection that asked. */
    public static void tickTextureResponses(MinecraftServer server) {
        int budget = RESPONSE_CHUNKS_PER_TICK;
        Iterator<Map.Entry<UUID, Deque<Response>>> players = RESPONSES.entrySet().iterator();
        while (players.hasNext() && budget > 0) {
            Map.Entry<UUID, Deque<Response>> entry = players.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Deque<Response> waiting = entry.getValue();
            while (!waiting.isEmpty() && budget > 0) {
                Response response = waiting.peekFirst();
                if (player == null || player.connection != response.connection) {
                    waiting.clear();
                    break;
                }
                int from = response.next * RESPONSE_CHUNK_BYTES;
                send(player, new TextureChunkV2Payload(response.contentId, response.textureType, response.next,
                        response.total(), Arrays.copyOfRange(response.data, from,
                                Math.min(response.data.length, from + RESPONSE_CHUNK_BYTES))));
                budget--;
                if (++response.next >= response.total()) {
                    waiting.removeFirst();
                }
            }
            if (waiting.isEmpty()) {
                players.remove();
            }
        }
    }

    static void playerLeft(UUID playerId) {
        RESPONSES.remove(playerId);
        ServerTextureCache.getInstance().cancelUploads(playerId);
    }

    static void serverStarted(MinecraftServer server) {
        running = server;
    }

    static void clear() {
        RESPONSES.clear();
        running = null;
    }

    // Implementation

    /** The look others see of the player, or null when the server knows none. */
    private static SyncAppearanceElytraPayload look(UUID playerId) {
        PlayerAppearance shown = ServerSkinAssignments.shownToOthers(playerId,
                ServerPlayerAppearanceRepository.getInstance().getAppearance(playerId));
        return shown == null ? null : new SyncAppearanceElytraPayload(playerId, shown.getSkinId(),
                shown.getCapeId(), shown.getElytraId(), shown.getModel());
    }

    private static void broadcast(MinecraftServer server, UUID playerId) {
        SyncAppearanceElytraPayload look = look(playerId);
        if (look == null) {
            return;
        }
        for (ServerPlayer recipient : server.getPlayerList().getPlayers()) {
            if (!recipient.getUUID().equals(playerId) && ProtocolNetwork.canReceive(recipient)) {
                send(recipient, look);
            }
        }
    }

    private static void sendCooldown(ServerPlayer player, long endTime) {
        if (endTime > 0 && ProtocolNetwork.canReceiveCooldown(player)) {
            send(player, new CooldownUpdatePayload(endTime));
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        try {
            NetworkTransport.INSTANCE.sendToPlayer(player, payload);
        } catch (RuntimeException error) {
            LOGGER.warn("Unable to send {} to {}", payload.type().id(), player.getScoreboardName(), error);
        }
    }
}
