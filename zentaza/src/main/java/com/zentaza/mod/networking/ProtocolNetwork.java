package com.zentaza.mod.networking;

import com.zentaza.mod.networking.payloads.ArmorVisibilityPayload;
import com.zentaza.mod.networking.payloads.AssignedSkinPayload;
import com.zentaza.mod.networking.payloads.CooldownUpdatePayload;
import com.zentaza.mod.networking.payloads.ImmersivePosePayload;
import com.zentaza.mod.networking.payloads.NicknameResultPayload;
import com.zentaza.mod.networking.payloads.ProtocolAckPayload;
import com.zentaza.mod.networking.payloads.ProtocolHelloPayload;
import com.zentaza.mod.networking.payloads.ServerConfigPayload;
import com.zentaza.mod.networking.payloads.SetNicknamePayload;
import com.zentaza.mod.networking.payloads.SkinAdminPayload;
import com.zentaza.mod.networking.payloads.SkinAdminResultPayload;
import com.zentaza.mod.networking.payloads.SkinAdminStatePayload;
import com.zentaza.mod.networking.payloads.SyncAppearanceElytraPayload;
import com.zentaza.mod.networking.payloads.SyncImmersivePosePayload;
import com.zentaza.mod.networking.payloads.SyncNicknamesPayload;
import com.zentaza.mod.networking.payloads.TextureChunkV2Payload;
import com.zentaza.mod.networking.payloads.TextureRequestPayload;
import com.zentaza.mod.networking.payloads.UpdateAppearanceElytraPayload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolProfile;
import com.zentaza.mod.server.storage.ServerTextureCache;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the mod's payloads and the server's receivers, and keeps the protocol profile of every
 * player's connection.
 *
 * <p>The handshake: a client with the mod sends {@link ProtocolHelloPayload} with its version and
 * capabilities; the server answers with {@link ProtocolAckPayload} carrying the capabilities both
 * sides support and its upload limits, records the negotiated profile and then tells each feature
 * that the session is ready. Until then a connection is {@link ProtocolProfile.Mode#LOCAL_ONLY}.</p>
 */
public final class ProtocolNetwork {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolNetwork.class);

    /** The protocol version this side speaks ("v2"). */
    public static final int PROTOCOL_VERSION = 2;
    /** The largest upload chunk the server accepts, in bytes. */
    static final int MAXIMUM_CHUNK_BYTES = 30720;

    /** The profile of every classified connection, by connection identity. */
    private static final Map<Object, ProtocolProfile> PROFILES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /** The payload types the server sends, so a client's channels can be checked. */
    private static final List<CustomPacketPayload.Type<?>> CLIENTBOUND = new ArrayList<>();
    private static boolean registered;

    private ProtocolNetwork() {
    }

    /** Registers every payload type and the server's receivers; runs once. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        clientbound(ProtocolAckPayload.TYPE, ProtocolAckPayload.CODEC);
        clientbound(NicknameResultPayload.TYPE, NicknameResultPayload.CODEC);
        clientbound(SyncNicknamesPayload.TYPE, SyncNicknamesPayload.CODEC);
        clientbound(SyncImmersivePosePayload.TYPE, SyncImmersivePosePayload.CODEC);
        clientbound(AssignedSkinPayload.TYPE, AssignedSkinPayload.CODEC);
        clientbound(SkinAdminStatePayload.TYPE, SkinAdminStatePayload.CODEC);
        clientbound(SkinAdminResultPayload.TYPE, SkinAdminResultPayload.CODEC);
        clientbound(SyncAppearanceElytraPayload.TYPE, SyncAppearanceElytraPayload.CODEC);
        clientbound(CooldownUpdatePayload.TYPE, CooldownUpdatePayload.CODEC);
        clientbound(ServerConfigPayload.TYPE, ServerConfigPayload.CODEC);
        clientbound(TextureChunkV2Payload.TYPE, TextureChunkV2Payload.CODEC);

        serverbound(ProtocolHelloPayload.TYPE, ProtocolHelloPayload.CODEC, ProtocolNetwork::hello);
        serverbound(SetNicknamePayload.TYPE, SetNicknamePayload.CODEC, ServerNicknames::request);
        serverbound(ArmorVisibilityPayload.TYPE, ArmorVisibilityPayload.CODEC, (player, payload) -> {
            if (ServerHiddenArmor.admits(player, payload.playerId())
                    && ServerHiddenArmor.admitsMask(player, payload.hidden())) {
                ServerHiddenArmor.request(player, payload.hidden());
            }
        });
        serverbound(ImmersivePosePayload.TYPE, ImmersivePosePayload.CODEC, (player, payload) -> {
            if (ServerImmersivePoses.admits(player, payload.playerId())) {
                ServerImmersivePoses.request(player, payload.sequence(), payload.pose());
            }
        });
        serverbound(SkinAdminPayload.TYPE, SkinAdminPayload.CODEC, (player, payload) -> {
            SkinAdminAction action = SkinAdminAction.fromCode(payload.action());
            if (action != null && ServerSkinAssignments.admits(player)) {
                ServerSkinAssignments.request(player, new ServerSkinAssignments.Request(payload.requestId(),
                        action, payload.players(), payload.skinId(), payload.model(), payload.name()));
            }
        });
        serverbound(TextureChunkV2Payload.TYPE, TextureChunkV2Payload.CODEC, ServerNetworkHandler::textureChunk);
        serverbound(TextureRequestPayload.TYPE, TextureRequestPayload.CODEC, ServerNetworkHandler::textureRequest);
        serverbound(UpdateAppearanceElytraPayload.TYPE, UpdateAppearanceElytraPayload.CODEC,
                ServerNetworkHandler::appearanceUpdate);
    }

    private static <T extends CustomPacketPayload> void clientbound(CustomPacketPayload.Type<T> type,
            StreamCodec<ByteBuf, T> codec) {
        NetworkManager.registerS2CPayloadType(type, codec);
        CLIENTBOUND.add(type);
    }

    /** A receiver that runs on the server thread, for payloads a player sent. */
    private static <T extends CustomPacketPayload> void serverbound(CustomPacketPayload.Type<T> type,
            StreamCodec<ByteBuf, T> codec, BiConsumer<ServerPlayer, T> receiver) {
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, type, codec, (payload, context) -> context.queue(() -> {
            if (context.getPlayer() instanceof ServerPlayer player) {
                receiver.accept(player, payload);
            }
        }));
    }

    // The handshake

    /** Classifies a joining player's connection, keeping a profile already negotiated on it. */
    public static void classifyServerPeer(ServerPlayer player) {
        ProtocolProfile current = PROFILES.get(player.connection);
        if (current != null && current.negotiated()) return;
        String reason;
        if (NetworkTransport.INSTANCE.canPlayerReceive(player, ProtocolAckPayload.TYPE)) {
            reason = "awaiting-protocol-hello";
        } else if (advertisesZentaZaChannels(player)) {
            reason = "older-protocol";
        } else {
            reason = "no-zentaza-channels";
        }
        PROFILES.put(player.connection, ProtocolProfile.localOnly(reason));
    }

    /** The client's hello: agree on the capabilities both sides support and answer with them. */
    private static void hello(ServerPlayer player, ProtocolHelloPayload hello) {
        // A connection negotiates once; a repeated hello changes nothing.
        if (profile(player).negotiated()) return;
        ProtocolProfile profile;
        if (hello.version() >= PROTOCOL_VERSION) {
            Set<ProtocolCapability> agreed = EnumSet.noneOf(ProtocolCapability.class);
            agreed.addAll(hello.capabilities());
            profile = new ProtocolProfile(ProtocolProfile.Mode.NEGOTIATED, null, PROTOCOL_VERSION, agreed,
                    ServerTextureCache.getInstance().uploadLimitBytes(), MAXIMUM_CHUNK_BYTES);
        } else {
            profile = ProtocolProfile.localOnly("unsupported-protocol-version");
        }
        PROFILES.put(player.connection, profile);
        NetworkTransport.INSTANCE.sendToPlayer(player, new ProtocolAckPayload(profile.version(),
                profile.capabilities(), profile.maximumUploadBytes(), profile.maximumChunkBytes()));
        if (!profile.negotiated()) return;
        LOGGER.debug("{} negotiated protocol v{} with {}", player.getScoreboardName(), profile.version(),
                profile.capabilities());
        ServerNicknames.sessionReady(player);
        ServerSkinAssignments.sessionReady(player);
        ServerImmersivePoses.sessionReady(player);
    }

    // What a connection may carry

    /** The profile of the player's connection; LOCAL_ONLY when it was never classified. */
    public static ProtocolProfile profile(ServerPlayer player) {
        ProtocolProfile profile = PROFILES.get(player.connection);
        return profile != null ? profile : ProtocolProfile.localOnly("unclassified");
    }

    /** Whether the player's session completed the handshake. */
    public static boolean isReady(ServerPlayer player) {
        return profile(player).negotiated();
    }

    /** Whether the profile is a negotiated session of protocol v2 or later. */
    public static boolean acceptsV2(@Nullable ProtocolProfile profile) {
        return profile != null && profile.negotiated() && profile.version() >= PROTOCOL_VERSION;
    }

    /** Whether the player's client runs the mod: it registered the appearance channel. */
    public static boolean canReceive(ServerPlayer player) {
        return NetworkTransport.INSTANCE.canPlayerReceive(player, SyncAppearanceElytraPayload.TYPE);
    }

    /** Whether the player's client understands the skin-change cooldown. */
    public static boolean canReceiveCooldown(ServerPlayer player) {
        return NetworkTransport.INSTANCE.canPlayerReceive(player, CooldownUpdatePayload.TYPE);
    }

    /** Whether the player's client registered any of the mod's channels. */
    public static boolean advertisesZentaZaChannels(ServerPlayer player) {
        for (CustomPacketPayload.Type<?> type : CLIENTBOUND) {
            if (NetworkTransport.INSTANCE.canPlayerReceive(player, type)) return true;
        }
        return false;
    }

    // Lifecycle, for the server runtime

    /** A server starts: its players are the ones told about changed looks. */
    public static void start(MinecraftServer server) {
        ServerNetworkHandler.serverStarted(server);
    }

    /** Runs the features' per-tick work. */
    public static void tick(MinecraftServer server) {
        ServerSkinAssignments.tick(server);
        ServerImmersivePoses.tick(server);
    }

    /** A player left: each feature drops what it held for that connection. */
    public static void playerLeft(UUID playerId, Object connection) {
        ServerSkinAssignments.playerLeft(playerId, connection);
        ServerHiddenArmor.playerLeft(playerId, connection);
        ServerImmersivePoses.playerLeft(playerId, connection);
        ServerNetworkHandler.playerLeft(playerId);
        PROFILES.remove(connection);
    }

    /** Drops every connection's state, for the next server. */
    public static void clear() {
        ServerHiddenArmor.clear();
        ServerImmersivePoses.clear();
        ServerNetworkHandler.clear();
        PROFILES.clear();
    }
}
