/*
 * Keeps a server-side record of each player's custom skin, cape and model, and pushes it to
 * clients as update packets. setCustomLook stores a look and broadcasts it to every connected
 * player, or removes it and broadcasts an all-null packet when the skin is blank. On login, the
 * joining player is sent every stored look. For any look whose skin or cape points at a local
 * hash, that player also gets the animation metadata held in ServerAnimationCache. The server
 * configuration is synced after that.
 */
package com.zentaza.mod.event;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.features.networking.PacketHandler;
import com.zentaza.mod.features.networking.packet.S2CSendAnimationMetadataPacket;
import com.zentaza.mod.features.networking.packet.S2CUpdateSkinPacket;
import com.zentaza.mod.features.networking.server.ServerAnimationCache;
import com.zentaza.mod.features.networking.server.ServerConfigManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "zentaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ServerEvents {

    /**
     * One player's look, copied field for field into S2CUpdateSkinPacket; the cape may be null.
     */
    private record CustomLook(String skinIdentifier, @Nullable String capeIdentifier, String model) {
    }

    /**
     * Last look set for each player UUID. Entries stay until setCustomLook is called with a blank
     * skin, and every login reads the whole map.
     */
    private static final Map<UUID, CustomLook> activeCustomLooks = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {

            // Replays every stored entry to the joining player only, including any entry stored
            // under that player's own UUID.
            activeCustomLooks.forEach((uuid, look) -> {
                S2CUpdateSkinPacket packet = new S2CUpdateSkinPacket(
                        uuid,
                        look.skinIdentifier(),
                        look.capeIdentifier(),
                        look.model()
                );
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);

                // A cape id such as "local_cape:abc123" yields the hash "abc123". The metadata
                // packet is sent only when the server cache holds metadata for that hash.
                if (look.capeIdentifier() != null && look.capeIdentifier().startsWith("local_cape:")) {
                    String hash = look.capeIdentifier().substring("local_cape:".length());
                    AnimationMetadata metadata = ServerAnimationCache.getInstance().getMetadata(hash);
                    if (metadata != null) {
                        ZentaZa.LOGGER.info("[SERVER] Sending metadata for hash {} to new player {}",hash, player.m_7755_().getString());
                        S2CSendAnimationMetadataPacket metaPacket = new S2CSendAnimationMetadataPacket(hash, metadata);
                        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), metaPacket);
                    }
                }

                // Same lookup for skin ids with the "local_skin:" prefix. Both branches can fire
                // for one look, so a look can produce up to three packets.
                if (look.skinIdentifier() != null && look.skinIdentifier().startsWith("local_skin:")) {
                    String hash = look.skinIdentifier().substring("local_skin:".length());
                    AnimationMetadata metadata = ServerAnimationCache.getInstance().getMetadata(hash);
                    if (metadata != null) {
                        S2CSendAnimationMetadataPacket metaPacket = new S2CSendAnimationMetadataPacket(hash, metadata);
                        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), metaPacket);
                    }
                }
            });

            // Runs after the loop, so config sync follows all look and metadata packets queued for
            // this player.
            ServerConfigManager.getInstance(player.m_20194_()).syncToPlayer(player);
        }
    }

    /**
     * A null or blank skin means "clear". In that case the cape and model arguments are ignored,
     * so a cape can't be stored without a skin.
     */
    public static void setCustomLook(ServerPlayer player, String skinIdentifier, @Nullable String capeIdentifier, String model) {
        if (skinIdentifier == null || skinIdentifier.isBlank()) {
            // The clear packet goes out only if the player actually had a stored look, so repeated
            // clears send nothing.
            if (activeCustomLooks.remove(player.m_20148_()) != null) {
                ZentaZa.LOGGER.info("[SERVER] Clearing custom look for {} and broadcasting.", player.m_7755_().getString());
                S2CUpdateSkinPacket clearPacket = new S2CUpdateSkinPacket(player.m_20148_(), null, null, null);
                PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), clearPacket);
            }
            return;
        }

        CustomLook look = new CustomLook(skinIdentifier, capeIdentifier, model);
        // Replaces any earlier look for this UUID; only the latest look is replayed to later
        // joiners.
        activeCustomLooks.put(player.m_20148_(), look);

        S2CUpdateSkinPacket packet = new S2CUpdateSkinPacket(player.m_20148_(), skinIdentifier, capeIdentifier, model);
        // Sent to all connected players, including the one whose look changed.
        PacketHandler.INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
    }
}
