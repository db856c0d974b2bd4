package com.zentaza.mod.networking;

import com.zentaza.mod.client.api.ClientNetworkActions;
import com.zentaza.mod.client.api.ClientNetworkApi;
import com.zentaza.mod.client.compat.CpmModelWorkflow;
import com.zentaza.mod.client.services.CooldownService;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.common.data.PlayerAppearance;
import com.zentaza.mod.common.data.PlayerNicknameRepository;
import com.zentaza.mod.common.data.RemoteImmersivePoses;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.payloads.AssignedSkinPayload;
import com.zentaza.mod.networking.payloads.CooldownUpdatePayload;
import com.zentaza.mod.networking.payloads.NicknameResultPayload;
import com.zentaza.mod.networking.payloads.ProtocolAckPayload;
import com.zentaza.mod.networking.payloads.ProtocolHelloPayload;
import com.zentaza.mod.networking.payloads.ServerConfigPayload;
import com.zentaza.mod.networking.payloads.SkinAdminResultPayload;
import com.zentaza.mod.networking.payloads.SkinAdminStatePayload;
import com.zentaza.mod.networking.payloads.SyncAppearanceElytraPayload;
import com.zentaza.mod.networking.payloads.SyncImmersivePosePayload;
import com.zentaza.mod.networking.payloads.SyncNicknamesPayload;
import com.zentaza.mod.networking.payloads.TextureChunkV2Payload;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolProfile;
import com.zentaza.mod.networking.protocol.ProtocolSessions;

import dev.architectury.networking.NetworkManager;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * The client half of the networking: the handshake, a receiver for every payload the server sends,
 * and the {@link ClientNetworkActions} the screens use.
 *
 * <p>A session is the connection (the client's packet listener) the local player joined on. On
 * joining, the sync services begin their sessions and a server with the mod is greeted with
 * {@link ProtocolHelloPayload}; its {@link ProtocolAckPayload} records the negotiated profile and
 * tells the services that the session is ready.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ClientNetworkHandler {
    /** The reason of a connection's profile while the server's answer to the hello is awaited. */
    private static final String AWAITING_ACKNOWLEDGEMENT = "awaiting-protocol-ack";

    private static boolean registered;
    /** The connection of the current session; null outside a world. */
    @Nullable
    private static volatile Object session;

    private ClientNetworkHandler() {
    }

    /** Registers the client's receivers and installs the actions; runs once. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        receive(ProtocolAckPayload.TYPE, ProtocolAckPayload.CODEC, ClientNetworkHandler::acknowledged);
        receive(NicknameResultPayload.TYPE, NicknameResultPayload.CODEC, (connection, answer) -> {
            NicknameStatus status = NicknameStatus.fromCode(answer.status());
            if (status != null) {
                NicknameSyncService.getInstance().onAnswer(connection, answer.requestId(), status, answer.nickname(),
                        answer.retryAfterMillis());
            }
        });
        receive(SyncNicknamesPayload.TYPE, SyncNicknamesPayload.CODEC, (connection, sync) -> {
            LocalPlayer self = Minecraft.getInstance().player;
            for (NicknameEntry entry : sync.entries()) {
                PlayerNicknameRepository.getInstance().set(entry.playerId(), entry.nickname());
                if (self != null && self.getUUID().equals(entry.playerId())) {
                    NicknameSyncService.getInstance().onOwnNickname(connection, entry.nickname());
                }
            }
        });
        receive(SyncImmersivePosePayload.TYPE, SyncImmersivePosePayload.CODEC, (connection, sync) -> {
            ImmersivePose pose = sync.pose();
            // The pose belongs to the world shown now; OFF removes it.
            RemoteImmersivePoses.getInstance().set(sync.playerId(), new RemoteImmersivePoses.Pose(pose.pose(),
                    pose.yaw(), pose.flags(), pose.swaps(), pose.swapVariant(), Minecraft.getInstance().level));
        });
        receive(AssignedSkinPayload.TYPE, AssignedSkinPayload.CODEC, (connection, assigned) -> SkinAdminClient.getInstance()
                .onAssignedSkin(connection, assigned.skinId(), assigned.model(), PlayerAppearanceService.getInstance()));
        receive(SkinAdminStatePayload.TYPE, SkinAdminStatePayload.CODEC,
                (connection, state) -> SkinAdminClient.getInstance().onState(connection, state.pool(), state.assigned()));
        receive(SkinAdminResultPayload.TYPE, SkinAdminResultPayload.CODEC, (connection, result) -> {
            SkinAdminStatus status = SkinAdminStatus.fromCode(result.status());
            if (status != null) {
                SkinAdminClient.getInstance().onAnswer(connection, result.requestId(), status, result.count());
            }
        });
        receive(SyncAppearanceElytraPayload.TYPE, SyncAppearanceElytraPayload.CODEC, (connection, look) -> {
            PlayerAppearanceService appearances = PlayerAppearanceService.getInstance();
            appearances.applyLookFromNetwork(look.playerId(), look.skinId(), look.capeId(), look.model());
            appearances.applyElytraFromNetwork(look.playerId(), look.elytraId());
            LocalPlayer self = Minecraft.getInstance().player;
            if (self != null && self.getUUID().equals(look.playerId())) {
                refused(self, look);
            }
        });
        receive(TextureChunkV2Payload.TYPE, TextureChunkV2Payload.CODEC, (connection, response) -> PlayerAppearanceService
                .getInstance().acceptTextureChunk(response.contentId(), response.index(), response.total(), response.chunk()));
        receive(CooldownUpdatePayload.TYPE, CooldownUpdatePayload.CODEC,
                (connection, cooldown) -> CooldownService.getInstance().setCooldownEnd(cooldown.endTime()));
        receive(ServerConfigPayload.TYPE, ServerConfigPayload.CODEC, (connection, sent) -> {
            ServerConfig override = new ServerConfig();
            override.skinChangeCooldownSeconds = sent.skinChangeCooldownSeconds();
            override.allowNicknames = sent.allowNicknames();
            override.allowHiddenArmor = sent.allowHiddenArmor();
            override.allowImmersivePoses = sent.allowImmersivePoses();
            ClientConfig.getInstance().setServerOverride(override);
        });
        ClientNetworkApi.install(new Actions());
    }

    /** A receiver that runs on the game thread, for payloads the server sent on the current connection. */
    private static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type,
            StreamCodec<ByteBuf, T> codec, BiConsumer<Object, T> receiver) {
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, type, codec, (payload, context) -> context.queue(() -> {
            Object connection = Minecraft.getInstance().getConnection();
            if (connection != null) {
                receiver.accept(connection, payload);
            }
        }));
    }

    /**
     * The server refused a change of the local player's look and sent the look it holds, which the
     * others see: it is the worn one again, and the time left before the next change is shown.
     */
    private static void refused(LocalPlayer self, SyncAppearanceElytraPayload look) {
        String skin = look.skinId();
        CpmModelWorkflow.activateSkin(skin.startsWith("local_skin:") ? skin.substring("local_skin:".length()) : "");
        ClientConfig config = ClientConfig.getInstance();
        config.activeCapeHash = look.capeId();
        config.activeElytraId = look.elytraId();
        config.save();
        CooldownService cooldown = CooldownService.getInstance();
        if (cooldown.isCooldownActive()) {
            self.sendOverlayMessage(Component.translatable("zentaza.fan.cooldown",
                    Math.max(1L, cooldown.getRemainingCooldownSeconds())));
        }
    }

    // The session

    /** The local player joined a world: the sync services begin their sessions, and a server with the mod is greeted. */
    public static void joined(LocalPlayer player) {
        Object connection = Minecraft.getInstance().getConnection();
        if (connection == null) return;
        session = connection;
        boolean greets = NetworkTransport.INSTANCE.canServerReceive(ProtocolHelloPayload.TYPE);
        ProtocolSessions.getInstance().setClientProfile(connection,
                ProtocolProfile.localOnly(greets ? AWAITING_ACKNOWLEDGEMENT : "no-zentaza-channels"));
        UUID id = player.getUUID();
        NicknameSyncService.getInstance().beginSession(id, connection, false);
        HiddenArmorSyncService.getInstance().beginSession(id, connection, false);
        ImmersivePoseSyncService.getInstance().beginSession(id, connection, false);
        if (greets) {
            NetworkTransport.INSTANCE.sendToServer(new ProtocolHelloPayload(ProtocolNetwork.PROTOCOL_VERSION,
                    EnumSet.allOf(ProtocolCapability.class)));
        }
    }

    /** The server's answer to the hello: the profile both sides agreed on; then each feature starts. */
    private static void acknowledged(Object connection, ProtocolAckPayload ack) {
        // A connection negotiates once, and only the session's own.
        if (connection != session || ProtocolSessions.getInstance().clientProfile(connection).negotiated()) return;
        ProtocolProfile profile = ack.version() >= ProtocolNetwork.PROTOCOL_VERSION
                ? new ProtocolProfile(ProtocolProfile.Mode.NEGOTIATED, null, ack.version(), ack.capabilities(),
                        ack.maximumUploadBytes(), ack.maximumChunkBytes())
                : ProtocolProfile.localOnly("unsupported-protocol-version");
        ProtocolSessions.getInstance().setClientProfile(connection, profile);
        if (!profile.negotiated()) return;
        NicknameSyncService.getInstance().onProtocolAcknowledged(connection);
        HiddenArmorSyncService.getInstance().onProtocolAcknowledged(connection);
        ImmersivePoseSyncService.getInstance().onProtocolAcknowledged(connection);
        // The look put on when joining went out before textures could be uploaded: it goes again,
        // its textures first.
        LocalPlayer self = Minecraft.getInstance().player;
        PlayerAppearanceService appearances = PlayerAppearanceService.getInstance();
        PlayerAppearance own = self == null ? null : appearances.ownAppearance(self.getUUID());
        if (own != null) {
            appearances.applyLook(self.getUUID(), own.getSkinId(), own.getCapeId(), own.getModel());
        }
    }

    /** The local player left the world: every session and what the server told is dropped. */
    public static void left() {
        Object connection = session;
        session = null;
        if (connection != null) {
            ProtocolSessions.getInstance().forgetClient(connection);
        }
        NicknameSyncService.getInstance().clearSession();
        HiddenArmorSyncService.getInstance().clearSession();
        ImmersivePoseSyncService.getInstance().clearSession();
        SkinAdminClient.getInstance().clearSession();
        PlayerNicknameRepository.getInstance().clear();
        RemoteImmersivePoses.getInstance().clear();
    }

    /** The per-tick work of the sync services: queued uploads, answer timeouts, nickname retries. */
    public static void tick() {
        SkinAdminClient.getInstance().tick();
        NicknameSyncService.getInstance().tick();
    }

    /** What the screens and services ask of the networking. */
    private static final class Actions implements ClientNetworkActions {
        @Override
        public int skinAdminAnswerSequence() {
            return SkinAdminClient.getInstance().answerSequence();
        }

        @Override
        public List<SkinAdminAnswer> skinAdminAnswersAfter(int sequence) {
            return SkinAdminClient.getInstance().answersAfter(sequence);
        }

        @Override
        @Nullable
        public SkinAdminView skinAdminView() {
            return SkinAdminClient.getInstance().view();
        }

        @Override
        public boolean skinAdminAction(SkinAdminRequest request, List<UUID> players, String poolSkin) {
            SkinAdminAction action = switch (request) {
                case RANDOM -> SkinAdminAction.RANDOM;
                case SHUFFLE -> SkinAdminAction.SHUFFLE;
                case RESET -> SkinAdminAction.RESET;
                case REMOVE_FROM_POOL -> SkinAdminAction.POOL_REMOVE;
                case GIVE_POOL_SKIN -> SkinAdminAction.APPLY;
            };
            return SkinAdminClient.getInstance().action(action, players, poolSkin);
        }

        @Override
        public boolean giveLocalSkin(List<UUID> players, String localHash, String model) {
            return SkinAdminClient.getInstance().giveLocalSkin(players, localHash, model);
        }

        @Override
        public boolean addLocalSkinToPool(String name, String localHash, String model) {
            return SkinAdminClient.getInstance().addLocalSkinToPool(name, localHash, model);
        }

        @Override
        public void updateHiddenArmor(int hiddenBits) {
            HiddenArmorSyncService.getInstance().update(hiddenBits);
        }

        @Override
        public ArmorHiding armorHiding() {
            return HiddenArmorSyncService.getInstance().hiding();
        }

        @Override
        public int hiddenArmorInEffect() {
            return HiddenArmorSyncService.getInstance().inEffect();
        }

        @Override
        public boolean hidesCosmeticArmor() {
            return HiddenArmorSyncService.getInstance().hidesCosmetics();
        }

        @Override
        @Nullable
        public String nicknameShownByServer() {
            return NicknameSyncService.getInstance().shownByServer();
        }

        @Override
        @Nullable
        public NicknameAnswer.Outcome nicknameFixedByAdmin() {
            return NicknameSyncService.getInstance().fixedByAdmin();
        }

        @Override
        public NicknameDelivery updateNickname(String nickname) {
            return NicknameSyncService.getInstance().update(nickname);
        }

        @Override
        @Nullable
        public NicknameAnswer lastNicknameAnswer() {
            return NicknameSyncService.getInstance().lastAnswer();
        }
    }
}
