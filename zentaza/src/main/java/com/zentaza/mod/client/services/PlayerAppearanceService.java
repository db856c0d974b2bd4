package com.zentaza.mod.client.services;

import com.zentaza.mod.client.api.RemoteAppearanceTarget;
import com.zentaza.mod.client.concurrent.ClientIoExecutor;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.PlayerAppearance;
import com.zentaza.mod.common.data.TextureQuality;
import com.zentaza.mod.common.util.HashUtil;
import com.zentaza.mod.common.util.SkinModelDetector;
import com.zentaza.mod.networking.NetworkSecurity;
import com.zentaza.mod.networking.NetworkTransport;
import com.zentaza.mod.networking.payloads.TextureChunkV2Payload;
import com.zentaza.mod.networking.payloads.TextureRequestPayload;
import com.zentaza.mod.networking.payloads.UpdateAppearanceElytraPayload;
import com.zentaza.mod.networking.protocol.ProtocolProfile;
import com.zentaza.mod.networking.protocol.ProtocolSessions;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The skin, cape, elytra and model each player wears on this client. The local player's own
 * changes go to the server, the skin's, cape's and elytra's textures uploaded first; the looks of
 * others come from the server, and textures this client lacks are asked of it.
 *
 * <p>Ids: {@code local_skin:<content id>}, {@code local_cape:<content id>}, {@code known:<id>};
 * {@code ""} wears none.
 */
@OnlyIn(Dist.CLIENT)
public final class PlayerAppearanceService implements RemoteAppearanceTarget {
    private static final PlayerAppearanceService INSTANCE = new PlayerAppearanceService();
    private static final String SKIN = "local_skin:";
    private static final String CAPE = "local_cape:";

    /**
     * One player's look. The own skin is the one the player chose; an assigned skin, given by
     * an operator, is shown over it until lifted.
     */
    private record Look(String skinId, String capeId, String elytraId, String model, String assignedSkinId,
            String assignedModel) {
        static final Look NONE = new Look("", "", "", "classic", "", "");

        String shownSkin() {
            return assignedSkinId.isEmpty() ? skinId : assignedSkinId;
        }

        String shownModel() {
            return assignedSkinId.isEmpty() ? model : assignedModel;
        }
    }

    private final Map<UUID, Look> looks = new HashMap<>();
    /** Content ids uploaded, and asked for, on this session's connection. */
    private final Set<String> uploaded = new HashSet<>();
    private final Set<String> requested = new HashSet<>();
    /** Textures arriving from the server, by content id. */
    private final Map<String, Incoming> incoming = new HashMap<>();
    /** Counts the local player's changes, so only the newest is sent when uploads finish late. */
    private int change;

    private static final class Incoming {
        final byte[][] chunks;
        int received;

        Incoming(int total) {
            chunks = new byte[total][];
        }
    }

    private PlayerAppearanceService() {
    }

    public static PlayerAppearanceService getInstance() {
        return INSTANCE;
    }

    // The looks

    /** Wears a skin; {@code ""} takes the own skin off. A null or "auto" model is the skin's own. */
    public void applySkin(UUID player, String skinId, @Nullable String model) {
        update(player, look -> new Look(skinId, look.capeId(), look.elytraId(), resolveModel(skinId, model),
                look.assignedSkinId(), look.assignedModel()));
    }

    /** Wears a skin and a cape at once; null wears none of either. */
    public void applyLook(UUID player, @Nullable String skinId, @Nullable String capeId, @Nullable String model) {
        String skin = skinId == null ? "" : skinId;
        update(player, look -> new Look(skin, capeId == null ? "" : capeId, look.elytraId(), resolveModel(skin, model),
                look.assignedSkinId(), look.assignedModel()));
    }

    public void applyCape(UUID player, String capeId) {
        update(player, look -> new Look(look.skinId(), capeId, look.elytraId(), look.model(), look.assignedSkinId(),
                look.assignedModel()));
    }

    public void applyElytra(UUID player, String elytraId) {
        update(player, look -> new Look(look.skinId(), look.capeId(), elytraId, look.model(), look.assignedSkinId(),
                look.assignedModel()));
    }

    /** Whether the player wears a skin they chose, not counting one an operator assigned. */
    public synchronized boolean hasOwnActiveSkin(UUID player) {
        Look look = looks.get(player);
        return look != null && !look.skinId().isEmpty();
    }

    /** Whether the player is shown with a skin of this mod. */
    public synchronized boolean hasActiveSkin(UUID player) {
        Look look = looks.get(player);
        return look != null && !look.shownSkin().isEmpty();
    }

    /** The texture of the skin the player is shown with; null while it is not here. */
    @Nullable
    public Identifier getSkinLocation(UUID player) {
        String skin;
        synchronized (this) {
            Look look = looks.get(player);
            skin = look == null ? "" : look.shownSkin();
        }
        if (!skin.startsWith(SKIN)) return null;
        String hash = skin.substring(SKIN.length());
        Identifier location = LocalAssetManager.getInstance().getTextureLocation(hash, TextureQuality.FULL);
        if (location == null) requestTexture(hash, "skin");
        return location;
    }

    /** The look the player is shown with, or null when nothing was applied to them. */
    @Nullable
    public synchronized PlayerAppearance getAppearance(UUID player) {
        Look look = looks.get(player);
        return look == null ? null
                : new PlayerAppearance(player, look.shownSkin(), look.capeId(), look.elytraId(), look.shownModel());
    }

    // What the networking hands in

    /** Another player's look as the server sends it: skin, cape and model. */
    @Override
    public void applyLookFromNetwork(UUID playerId, String skinId, String capeId, String model) {
        synchronized (this) {
            Look look = looks.getOrDefault(playerId, Look.NONE);
            looks.put(playerId, new Look(skinId, capeId, look.elytraId(), model.isEmpty() ? "classic" : model,
                    look.assignedSkinId(), look.assignedModel()));
        }
        if (skinId.startsWith(SKIN)) requestIfMissing(skinId.substring(SKIN.length()), "skin");
        if (capeId.startsWith(CAPE)) requestIfMissing(capeId.substring(CAPE.length()), "cape");
    }

    @Override
    public void applyElytraFromNetwork(UUID playerId, String elytraId) {
        synchronized (this) {
            Look look = looks.getOrDefault(playerId, Look.NONE);
            looks.put(playerId, new Look(look.skinId(), look.capeId(), elytraId, look.model(), look.assignedSkinId(),
                    look.assignedModel()));
        }
        if (elytraId.startsWith(CAPE)) requestIfMissing(elytraId.substring(CAPE.length()), "cape");
    }

    /** The textures are read again, with the transparency setting now in force. */
    @Override
    public void reloadSkinsForTransparencyChange() {
        LocalAssetManager.getInstance().clearTextures();
    }

    /** An operator's skin for this player, shown over their own; {@code ""} lifts it. */
    @Override
    public void applyAssignedSkin(UUID playerId, String skinId, String model) {
        synchronized (this) {
            Look look = looks.getOrDefault(playerId, Look.NONE);
            looks.put(playerId, new Look(look.skinId(), look.capeId(), look.elytraId(), look.model(), skinId,
                    skinId.isEmpty() ? "" : resolveModel(skinId, model)));
        }
        if (skinId.startsWith(SKIN)) requestIfMissing(skinId.substring(SKIN.length()), "skin");
    }

    /** The look the player chose, without an assigned skin; null when nothing was applied. */
    @Override
    @Nullable
    public synchronized PlayerAppearance ownAppearance(UUID playerId) {
        Look look = looks.get(playerId);
        return look == null ? null
                : new PlayerAppearance(playerId, look.skinId(), look.capeId(), look.elytraId(), look.model());
    }

    // Textures from the server

    /** Asks the server once per session for a texture this client lacks. */
    public void requestTexture(String contentId, String textureType) {
        if (!NetworkSecurity.isValidStrongContentId(contentId) || Minecraft.getInstance().getConnection() == null) return;
        synchronized (this) {
            if (!requested.add(contentId)) return;
        }
        if (NetworkTransport.INSTANCE.canServerReceive(TextureRequestPayload.TYPE)) {
            NetworkTransport.INSTANCE.sendToServer(new TextureRequestPayload(contentId, textureType));
        }
    }

    /** One chunk of a texture the server sends; the whole texture goes into the library's store. */
    public void acceptTextureChunk(String contentId, int index, int total, byte[] chunk) {
        byte[] whole = null;
        synchronized (this) {
            if (!requested.contains(contentId) || total < 1 || index < 0 || index >= total) return;
            Incoming texture = incoming.computeIfAbsent(contentId, id -> new Incoming(total));
            if (texture.chunks.length != total || texture.chunks[index] != null) return;
            texture.chunks[index] = chunk;
            if (++texture.received == total) {
                incoming.remove(contentId);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (byte[] part : texture.chunks) out.writeBytes(part);
                whole = out.toByteArray();
            }
        }
        if (whole != null) LocalAssetManager.getInstance().storeReceivedTexture(contentId, whole);
    }

    /** Forgets every look and what was sent or asked, when the session ends. */
    public synchronized void clearSession() {
        looks.clear();
        uploaded.clear();
        requested.clear();
        incoming.clear();
    }

    // Sending the local player's look

    private interface Change {
        Look apply(Look look);
    }

    private void update(UUID player, Change change) {
        int number;
        Look look;
        synchronized (this) {
            look = change.apply(looks.getOrDefault(player, Look.NONE));
            looks.put(player, look);
            number = ++this.change;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !minecraft.player.getUUID().equals(player)
                || minecraft.getConnection() == null) {
            return;
        }
        Object connection = minecraft.getConnection();
        String skinHash = look.skinId().startsWith(SKIN) ? look.skinId().substring(SKIN.length()) : null;
        String capeHash = look.capeId().startsWith(CAPE) ? look.capeId().substring(CAPE.length()) : null;
        String elytraHash = look.elytraId().startsWith(CAPE) ? look.elytraId().substring(CAPE.length()) : null;
        // The pictures are read off the game thread; the look goes out after them, on it.
        ClientIoExecutor.supplyAsync(() -> new byte[][] {
                skinHash == null ? null : LocalAssetManager.getInstance().loadCanonicalTexture(skinHash, "skin"),
                capeHash == null ? null : LocalAssetManager.getInstance().loadCanonicalTexture(capeHash, "cape"),
                elytraHash == null ? null : LocalAssetManager.getInstance().loadCanonicalTexture(elytraHash, "cape")})
                .whenComplete((pictures, error) -> minecraft.execute(() -> {
                    if (minecraft.getConnection() != connection) return;
                    synchronized (this) {
                        // A newer change sends its own look.
                        if (number != this.change) return;
                    }
                    byte[][] read = error == null ? pictures : new byte[3][];
                    String skin = upload(look.skinId(), SKIN, read[0], "skin", connection);
                    String cape = upload(look.capeId(), CAPE, read[1], "cape", connection);
                    // The elytra's picture is a cape's, and others ask for it as one.
                    String elytra = upload(look.elytraId(), CAPE, read[2], "cape", connection);
                    send(player, skin, cape, elytra, look.model());
                }));
    }

    /**
     * Uploads a picture once per session and gives the id the server knows it by: the content id
     * of the bytes sent, which a file put in the library by hand may not share with its hash.
     */
    private String upload(String id, String prefix, @Nullable byte[] picture, String type, Object connection) {
        if (picture == null) return id;
        String contentId = HashUtil.computeContentId(picture);
        ProtocolProfile profile = ProtocolSessions.getInstance().clientProfile(connection);
        int chunkSize = Math.min(30720, profile.maximumChunkBytes());
        boolean fresh;
        synchronized (this) {
            fresh = !uploaded.contains(contentId);
        }
        if (fresh && profile.negotiated() && chunkSize > 0 && picture.length <= profile.maximumUploadBytes()
                && NetworkTransport.INSTANCE.canServerReceive(TextureChunkV2Payload.TYPE)) {
            int total = (picture.length + chunkSize - 1) / chunkSize;
            for (int index = 0; index < total; index++) {
                int from = index * chunkSize;
                NetworkTransport.INSTANCE.sendToServer(new TextureChunkV2Payload(contentId, type, index, total,
                        Arrays.copyOfRange(picture, from, Math.min(picture.length, from + chunkSize))));
            }
            synchronized (this) {
                uploaded.add(contentId);
            }
        }
        return prefix + contentId;
    }

    private static void send(UUID player, String skinId, String capeId, String elytraId, String model) {
        if (!NetworkTransport.INSTANCE.canServerReceive(UpdateAppearanceElytraPayload.TYPE)) return;
        try {
            NetworkTransport.INSTANCE.sendToServer(new UpdateAppearanceElytraPayload(player, skinId, capeId, elytraId, model));
        } catch (RuntimeException e) {
            ZentaZaInfo.LOGGER.warn("Unable to send the new look to the server", e);
        }
    }

    private void requestIfMissing(String contentId, String type) {
        if (!LocalAssetManager.getInstance().hasTexture(contentId)) requestTexture(contentId, type);
    }

    /** "slim" or "classic": a chosen model, else the skin's own from the library or its pixels. */
    private static String resolveModel(String skinId, @Nullable String model) {
        if ("slim".equalsIgnoreCase(model)) return "slim";
        if (model != null && !model.isEmpty() && !"auto".equalsIgnoreCase(model)) return "classic";
        if (!skinId.startsWith(SKIN)) return "classic";
        String hash = skinId.substring(SKIN.length());
        AssetMetadata asset = LocalAssetManager.getInstance().getMetadata(hash);
        if (asset != null && asset.skinModel() != null) return "slim".equals(asset.skinModel()) ? "slim" : "classic";
        try {
            byte[] png = LocalAssetManager.getInstance().loadTexture(hash, TextureQuality.FULL);
            return png != null && "slim".equals(SkinModelDetector.detectSkinModel(png)) ? "slim" : "classic";
        } catch (IOException | RuntimeException e) {
            return "classic";
        }
    }
}
