/*
 * Keeps client-side, in-memory skin, cape and body-model overrides per player UUID and answers the
 * renderer's lookups for them. applyLook is the entry point: it settles the model, asks the server
 * for any missing local texture, writes the merged record through updateCustomSkinData, then
 * resolves the cape in processCapeById, which needs that record to exist already. Mojang skins and
 * capes are fetched asynchronously and finished on the client thread by applySkin or applyCape.
 * getSkinLocation, getCapeLocation and getModelName resolve textures at call time, so animated
 * capes return their current frame. A server transparency flag schedules a deferred reload that
 * checkAndReloadIfPending carries out.
 */
package com.zentaza.mod.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.Config;
import com.zentaza.mod.Constants;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.common.util.SkinModelDetector;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.common.data.TextureQuality;
import com.zentaza.mod.features.animation.client.AnimatedTextureManager;
import com.zentaza.mod.features.appearance.common.SkinAPI;
import com.zentaza.mod.features.compat.SkinLayers3DCompatibility;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;
import com.zentaza.mod.common.data.KnownCapes;
import com.zentaza.mod.features.networking.PacketHandler;
import com.zentaza.mod.features.networking.client.TextureChunkReceiver;
import com.zentaza.mod.features.networking.packet.C2SRequestTexturePacket;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Manages custom skin and cape overrides applied to players on the client side.
 * This is an in-memory manager that does not persist state.
 * Hybrid texture system: preview textures for UI, full textures for player models.
 */
@OnlyIn(Dist.CLIENT)
public class ClientSkinManager {
    /**
     * Single shared instance; the constructor is private, so callers go through getInstance().
     */
    private static final ClientSkinManager INSTANCE = new ClientSkinManager();
    private static final ResourceLocation VANILLA_ELYTRA_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/elytra.png");
    private static BufferedImage vanillaElytraImage = null;
    private static final float MAX_CAPE_SCALE = 32.0f;

    /**
     * Holds the skin and cape data for a player.
     */
    private record CustomSkinData(String skinId, @Nullable ResourceLocation skinLocation, @Nullable String capeId, @Nullable ResourceLocation capeLocation, String model) {}

    /**
     * One merged record per player, written through updateCustomSkinData, applySkin, applyCape and
     * setModelOverride, and removed by clearSkin or clearAll.
     */
    private final Map<UUID, CustomSkinData> customSkins = new ConcurrentHashMap<>();
    /**
     * Model names that getModelName reads before the record; setModelOverride adds an entry here
     * even when the player has no record yet.
     */
    private final Map<UUID, String> modelOverrides = new ConcurrentHashMap<>();

    // Server-enforced configuration settings
    private boolean serverDisableSkinTransparency = false;
    /**
     * Set when the server transparency flag actually changes and cleared by
     * checkAndReloadIfPending, so a change triggers one reload.
     */
    private boolean pendingServerConfigReload = false;

    private ClientSkinManager() {}

    public static ClientSkinManager getInstance() { return INSTANCE; }

    /**
     * Forces a player's renderer to update immediately.
     * This refreshes their appearance in the world and synchronizes skin layer animations.
     */
    private void refreshPlayerRenderer(UUID playerUuid) {
        // Does nothing unless a world and its renderer are loaded and the player is found in that
        // world.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91060_ != null) {
            Player player = mc.f_91073_.m_46003_(playerUuid);
            if (player != null) {
                // Mark player's position dirty to trigger re-render
                BlockPos pos = player.m_20183_();
                // Passing the same block state as both old and new marks the player's block
                // position for re-render without changing the world.
                mc.f_91060_.m_109721_(pos, mc.f_91073_.m_8055_(pos), mc.f_91073_.m_8055_(pos));
                // Refresh skin layers compatibility synchronization (prevents desync visuals)
                SkinLayers3DCompatibility.refreshPlayerLayers(playerUuid);
            }
        }
    }

    /**
     * Central method for applying a full look (skin, cape and model) to a player.
     * Requests missing local textures from the server.
     */
    public void applyLook(UUID playerUuid, String skinId, @Nullable String capeId, @Nullable String model) {
        // A null UUID is rejected before any map access, because the concurrent maps do not accept
        // null keys.
        if (playerUuid == null) {
            ZentaZa.LOGGER.error("Cannot apply look: playerUuid is null");
            return;
        }

        // finalModel stays null when model is null, and the existing override is then left alone.
        // For "auto" or "" with "local_skin:ab", the model is detected from the stored bytes, or
        // "classic" if they are absent. For a Mojang id it becomes "", and detection happens later
        // in applySkin.
        String finalModel = model;
        // Handle "auto" detection or empty model requests
        if ("auto".equalsIgnoreCase(model) || (model != null && model.isEmpty())) {
            if (skinId.startsWith("local_skin:")) {
                String hash = skinId.substring("local_skin:".length());
                byte[] skinData = LocalAssetManager.INSTANCE.getTextureBytes(hash);
                if (skinData != null) {
                    // Detect model from the skin's texture data
                    finalModel = SkinModelDetector.detectSkinModel(skinData);
                } else {
                    finalModel = "classic";
                }
            } else {
                // "auto" is invalid for Mojang skins; default to empty. It will be detected later.
                finalModel = "";
            }
        }

        if (finalModel != null) {
            // setModelOverride turns "" into "classic", so a Mojang "auto" request briefly holds
            // "classic" in the override map until applySkin detects the real model and overwrites
            // it.
            setModelOverride(playerUuid, finalModel);
        }

        if (skinId.startsWith("local_skin:")) {
            String hash = skinId.substring("local_skin:".length());
            // The texture request is sent only while the connection handle is non-null, and a
            // pending request is registered first so the incoming chunks are expected.
            if (!LocalAssetManager.INSTANCE.hasTexture(hash)) {
                if (Minecraft.m_91087_().m_91403_() != null) {
                    TextureChunkReceiver.getInstance().registerPendingRequest(hash, "skin");
                    PacketHandler.INSTANCE.sendToServer(new C2SRequestTexturePacket(hash));
                }
            }
            // The location is resolved even if the bytes are still on their way; getSkinLocation
            // re-resolves it from the hash on every call, so a texture that arrives later is
            // picked up there.
            ResourceLocation location = LocalAssetManager.INSTANCE.getTextureLocation(hash);
            // The model comes from the override map; if that is null, updateCustomSkinData keeps
            // the previous model or falls back to "classic".
            updateCustomSkinData(playerUuid, skinId, location, capeId, modelOverrides.get(playerUuid));
            // Must come after updateCustomSkinData, because processCapeById returns early when the
            // player has no record.
            processCapeById(playerUuid, capeId);
            refreshPlayerRenderer(playerUuid);
        } else {
            // Handle Mojang skin
            updateCustomSkinData(playerUuid, skinId, null, capeId, "".equals(finalModel) ? "" : modelOverrides.get(playerUuid));
            processCapeById(playerUuid, capeId);

            // Fetch profile asynchronously, then apply on the client thread.
            SkinAPI.fetchProfile(skinId).thenAcceptAsync(profile -> {
                if (profile != null) {
                    applySkin(playerUuid, profile);
                }
            }, Minecraft.m_91087_());
        }
    }

    /**
     * Resolves a cape id into the player's existing record. Ids come in these forms: empty or
     * "__NONE__", "local_cape:<hash>", "KNOWN_CAPE:<id>", or anything else, which is treated as a
     * Mojang profile to fetch.
     */
    private void processCapeById(UUID playerUuid, @Nullable String capeId) {
        CustomSkinData data = customSkins.get(playerUuid);
        if (data == null) return;

        // Null, blank and "__NONE__" all go to the final else branch, which stores the id with no
        // new location.
        if (capeId != null && !capeId.isBlank() && !capeId.equals("__NONE__")) {
            if (capeId.startsWith("local_cape:")) {
                String hash = capeId.substring("local_cape:".length());
                if (!LocalAssetManager.INSTANCE.hasTexture(hash)) {
                    if (Minecraft.m_91087_().m_91403_() != null) {
                        TextureChunkReceiver.getInstance().registerPendingRequest(hash, "cape");
                        PacketHandler.INSTANCE.sendToServer(new C2SRequestTexturePacket(hash));
                    }
                }

                // Register animation for local capes if needed
                String animationId = "cape_" + hash;
                boolean isAnimated = false;

                // Registration happens once per animation id; if the id is already registered,
                // only isAnimated is recomputed from the metadata.
                if (!AnimatedTextureManager.hasAnimation(animationId)) {
                    var meta = LocalAssetManager.INSTANCE.getAnimationMetadata(hash);
                    // A single-frame atlas (frameCount 1) is treated as a static cape.
                    if (meta != null && meta.frameCount() > 1) {
                        isAnimated = true;

                        // Get source image from LocalAssetManager
                        BufferedImage atlasImage = LocalAssetManager.INSTANCE.getSourceImage(hash);
                        if (atlasImage != null) {
                            // The converted atlas is closed as soon as registerAnimation returns.
                            try (NativeImage nativeAtlas = LocalAssetManager.convertToNativeImage(atlasImage)) {
                                AnimatedTextureManager.registerAnimation(animationId, nativeAtlas, meta.frames(), meta.frameCount());
                            }
                        } else {
                            ZentaZa.LOGGER.error("Could not find source atlas image for animated cape hash: {}", hash);
                        }
                    }
                } else {
                    var meta = LocalAssetManager.INSTANCE.getAnimationMetadata(hash);
                    isAnimated = meta != null && meta.frameCount() > 1;
                }

                // A null cape location leaves the record's previous location in place;
                // getCapeLocation reads the current frame through getCapeLocationForId before it
                // falls back to that stored value.
                if (isAnimated) {
                    // For animated capes, don't set a static texture - let getCapeLocationForId handle it dynamically
                    updateCustomSkinData(playerUuid, data.skinId(), data.skinLocation(), capeId, null, data.model());
                } else {
                    // For static capes, use the preview texture
                    ResourceLocation capeTexture = LocalAssetManager.INSTANCE.getTextureLocation(hash, TextureQuality.PREVIEW);
                    updateCustomSkinData(playerUuid, data.skinId(), data.skinLocation(), capeId, capeTexture, data.model());
                }
            } else if (capeId.startsWith("KNOWN_CAPE:")) {
                String id = capeId.substring("KNOWN_CAPE:".length());
                KnownCapes cape = KnownCapes.getById(id);
                // An id that KnownCapes does not recognise leaves the record unchanged, including
                // its previous cape id.
                if (cape != null) {
                    // Register animation for known capes if they're animated
                    if (cape.isAnimated()) {
                        String animationId = "cape_known_" + id;
                        if (!AnimatedTextureManager.hasAnimation(animationId)) {
                            try {
                                // Load the texture to get dimensions
                                ResourceLocation capeTexture = cape.getTextureLocation();

                                // Read the actual image file to get real dimensions
                                InputStream stream = Minecraft.m_91087_().m_91098_().m_213713_(capeTexture).get().m_215507_();
                                // ImageIO.read returns null when no registered reader accepts the
                                // data, and that case is handled below.
                                BufferedImage atlasImage = ImageIO.read(stream);
                                stream.close();

                                if (atlasImage != null) {
                                    int width = atlasImage.getWidth();
                                    int height = atlasImage.getHeight();

                                    // Calculate how many frames fit (2:1 aspect ratio)
                                    int frameHeight = width / 2;
                                    int frameCount = height / frameHeight;

                                    // When frameCount is 1 or less, the cape is used as a static
                                    // texture.
                                    if (frameCount > 1) {
                                        List<AnimationMetadata.FrameData> frames = new ArrayList<>();
                                        for (int i = 0; i < frameCount; i++) {
                                            // Every frame gets the same duration value of 50 and
                                            // the frame index i, in order from top to bottom.
                                            frames.add(new AnimationMetadata.FrameData(50, i));
                                        }

                                        try (NativeImage nativeAtlas = LocalAssetManager.convertToNativeImage(atlasImage)) {
                                            AnimatedTextureManager.registerAnimation(animationId, nativeAtlas, frames, frameCount);
                                        }
                                        ZentaZa.LOGGER.info("Registered animation for KnownCape: {} ({} frames)", id, frameCount);

                                        // Don't set a static texture location for animated capes
                                        updateCustomSkinData(playerUuid, data.skinId(), data.skinLocation(), capeId, null, data.model());
                                    } else {
                                        // Single frame - use static texture
                                        updateCustomSkinData(playerUuid, data.skinId(), data.skinLocation(), capeId, cape.getTextureLocation(), data.model());
                                    }
                                } else {
                                    ZentaZa.LOGGER.error("Failed to load texture for animated KnownCape: {}", id);
                                    // If the image cannot be decoded, the whole texture is used as
                                    // a static cape rather than leaving no cape.
                                    updateCustomSkinData(playerUuid, data.skinId(), data.skinLocation(), capeId, cape.getTextureLocation(), data.model());
                                }
                            } catch (IOException e) {
                                ZentaZa.LOGGER.error("Error loading animated KnownCape texture: {}", id, e);
                                updateCustomSkinData(playerUuid, data.skinId(), data.skinLocation(), capeId, cape.getTextureLocation(), data.model());
                            }
                        } else {
                            // Animation already registered
                            updateCustomSkinData(playerUuid, data.skinId(), data.skinLocation(), capeId, null, data.model());
                        }
                    } else {
                        // Static cape
                        updateCustomSkinData(playerUuid, data.skinId(), data.skinLocation(), capeId, cape.getTextureLocation(), data.model());
                    }
                }
            } else {
                // Mojang cape
                SkinAPI.fetchProfile(capeId).thenAcceptAsync(profile -> {
                    if (profile != null) applyCape(playerUuid, profile);
                }, Minecraft.m_91087_());
            }
        } else {
            // Passing a null location keeps any earlier cape location in the record;
            // getCapeLocation still resolves "__NONE__" to the hide sentinel first.
            updateCustomSkinData(playerUuid, data.skinId(), data.skinLocation(), capeId, null, data.model());
        }
    }

    @Nullable
    public ResourceLocation getCapeLocationForId(@Nullable String capeId) {
        if (capeId == null || capeId.isEmpty()) {
            return null;
        }
        if (capeId.equals("__NONE__")) {
            return Constants.HIDE_CAPE_SENTINEL;
        }
        if (capeId.startsWith("local_cape:")) {
            String hash = capeId.substring("local_cape:".length());
            var animMeta = LocalAssetManager.INSTANCE.getAnimationMetadata(hash);
            // A frame count above 1 marks the cape as animated, which also guarantees animMeta is
            // non-null in the branch below.
            boolean isAnimated = animMeta != null && animMeta.frameCount() > 1;
            if (isAnimated) {
                String animationId = "cape_" + hash;
                // Registers the animation lazily if processCapeById has not done so; if the source
                // image is missing, the lookup below returns null and the FULL texture is used.
                if (!AnimatedTextureManager.hasAnimation(animationId)) {
                    BufferedImage atlasImage = LocalAssetManager.INSTANCE.getSourceImage(hash);
                    if (atlasImage != null) {
                        try (NativeImage nativeAtlas = LocalAssetManager.convertToNativeImage(atlasImage)) {
                            AnimatedTextureManager.registerAnimation(animationId, nativeAtlas, animMeta.frames(), animMeta.frameCount());
                        }
                    }
                }
                // Get current frame texture location every time to ensure updates
                ResourceLocation animatedTexture = AnimatedTextureManager.getCurrentFrameTexture(animationId);
                return (animatedTexture != null) ? animatedTexture : LocalAssetManager.INSTANCE.getTextureLocation(hash, TextureQuality.FULL);
            } else {
                return LocalAssetManager.INSTANCE.getTextureLocation(hash, TextureQuality.FULL);
            }
        }
        if (capeId.startsWith("KNOWN_CAPE:")) {
            String id = capeId.substring("KNOWN_CAPE:".length());
            KnownCapes cape = KnownCapes.getById(id);
            if (cape != null) {
                // Known-cape animations are not registered here, only read; until processCapeById
                // registers one, the full atlas texture is returned.
                if (cape.isAnimated()) {
                    String animationId = "cape_known_" + id;
                    // Get current frame texture location every time to ensure updates
                    ResourceLocation animatedTexture = AnimatedTextureManager.getCurrentFrameTexture(animationId);
                    return (animatedTexture != null) ? animatedTexture : cape.getTextureLocation();
                } else {
                    return cape.getTextureLocation();
                }
            }
        }
        return null;
    }

    public void applyLookLocally(String skinId, String capeId, String model) { 
        // Uses the UUID of the local user's profile, which exists before any world is joined.
        UUID localPlayerId = Minecraft.m_91087_().m_91094_().m_240411_(); 
        if (localPlayerId == null) { 
            ZentaZa.LOGGER.error("Cannot apply look locally: player UUID is null (user profile not initialized)");
            return; 
        } 
        applyLook(localPlayerId, skinId, capeId, model);
        // Extra layer refresh for the local player, on top of the per-UUID refresh done inside
        // applyLook.
        SkinLayers3DCompatibility.refreshLocalPlayerLayers();
    }

    public void applySkin(UUID playerUuid, GameProfile profile) {
        // The callback runs once per texture type in the profile, and only the SKIN entry is used
        // here; the flag is the secure-profile requirement noted below.
        Minecraft.m_91087_().m_91109_().m_118817_(profile, (type, location, texture) -> {
            if (type == MinecraftProfileTexture.Type.SKIN) {
                // computeIfPresent drops the result if the record was cleared while the fetch was
                // running.
                customSkins.computeIfPresent(playerUuid, (uuid, data) -> {
                    String finalModel = data.model();
                    // Detection runs only for a null, empty or "auto" model; any other stored
                    // model is kept as it is.
                    if (finalModel == null || finalModel.isEmpty() || "auto".equalsIgnoreCase(finalModel)) {
                        // If model type is unknown, detect it from the texture itself
                        try {
                            InputStream textureStream = Minecraft.m_91087_().m_91098_().m_213713_(location).orElse(null).m_215507_();
                            if (textureStream != null) {
                                finalModel = SkinModelDetector.detectSkinModel(textureStream);
                                ZentaZa.LOGGER.debug("Auto-detected model type '{}' for Mojang skin: {}", finalModel, profile.getName());
                                // Update the override map for consistency
                                setModelOverride(playerUuid, finalModel);
                                textureStream.close();
                            } else {
                                ZentaZa.LOGGER.warn("Could not open texture stream for model detection, defaulting to classic");
                                finalModel = "classic";
                            }
                        } catch (Exception e) {
                            ZentaZa.LOGGER.error("Error detecting model type from Mojang skin, defaulting to classic", e);
                            finalModel = "classic"; // Set a fallback
                        }
                    }
                    // Only the skin location and model change; the cape fields come from the
                    // current record.
                    return new CustomSkinData(data.skinId(), location, data.capeId(), data.capeLocation(), finalModel);
                });
                // Refresh player renderer to synchronize skin layers with the new texture
                refreshPlayerRenderer(playerUuid);
            }
        }, true); // Always require secure profile for Mojang skins
    }

    public void applyCape(UUID playerUuid, GameProfile profile) {
        Minecraft.m_91087_().m_91109_().m_118817_(profile, (type, location, texture) -> {
            if (type == MinecraftProfileTexture.Type.CAPE) {
                // Only the cape location is replaced; the cape id and every other field are kept
                // from the current record.
                customSkins.computeIfPresent(playerUuid, (uuid, data) -> new CustomSkinData(data.skinId(), data.skinLocation(), data.capeId(), location, data.model()));
                refreshPlayerRenderer(playerUuid);
            }
        }, true);
    }

    /**
     * Passes a null cape location, so any earlier cape location in the record is kept.
     */
    private void updateCustomSkinData(UUID playerUuid, String skinId, @Nullable ResourceLocation skinLocation, @Nullable String capeId, @Nullable String model) {
        updateCustomSkinData(playerUuid, skinId, skinLocation, capeId, null, model);
    }

    /**
     * Merges into the existing record. skinId and skinLocation are always replaced. A null capeId
     * keeps the old one, or becomes "" when there was none. A null model keeps the old one, or
     * becomes "classic". A null capeLocation keeps the old location.
     */
    private void updateCustomSkinData(UUID playerUuid, String skinId, @Nullable ResourceLocation skinLocation, @Nullable String capeId, @Nullable ResourceLocation capeLocation, @Nullable String model) {
        customSkins.compute(playerUuid, (uuid, data) -> {
            String oldCapeId = data != null ? data.capeId() : null;
            String finalCapeId = capeId != null ? capeId : (data != null ? data.capeId() : "");

            // When a local cape is replaced, its animation is released. For example, going from
            // "local_cape:aa" to "KNOWN_CAPE:x" removes "cape_aa". Known-cape animations are never
            // removed here.
            if (oldCapeId != null && !oldCapeId.equals(finalCapeId) && oldCapeId.startsWith("local_cape:")) {
                String hash = oldCapeId.substring("local_cape:".length());
                String animationId = "cape_" + hash;
                AnimatedTextureManager.removeAnimation(animationId);
            }

            String finalModel = model != null ? model : (data != null ? data.model() : "classic");
            ResourceLocation finalCapeLocation = capeLocation != null ? capeLocation : (data != null ? data.capeLocation() : null);
            return new CustomSkinData(skinId, skinLocation, finalCapeId, finalCapeLocation, finalModel);
        });
    }

    public void clearSkin(UUID playerUuid) {
        // The renderer is refreshed only if a record existed, but the model override is always
        // removed.
        CustomSkinData data = customSkins.remove(playerUuid);
        if (data != null) {
            if (data.capeId() != null && data.capeId().startsWith("local_cape:")) {
                String hash = data.capeId().substring("local_cape:".length());
                String animationId = "cape_" + hash;
                AnimatedTextureManager.removeAnimation(animationId);
            }
            refreshPlayerRenderer(playerUuid);
        }
        modelOverrides.remove(playerUuid);
    }

    @Nullable
    public ResourceLocation getSkinLocation(UUID playerUuid) {
        // Returns null when the player has no override, so callers keep the normal skin.
        CustomSkinData data = customSkins.get(playerUuid);
        if (data == null) return null;

        // For local skins, resolve the texture location from the hash
        if (data.skinId() != null && data.skinId().startsWith("local_skin:")) {
            String hash = data.skinId().substring("local_skin:".length());
            // Resolved on every call from the hash, so a texture that arrived after applyLook is
            // used without re-applying the look.
            return LocalAssetManager.INSTANCE.getTextureLocation(hash);
        }

        // For Mojang skins, return the cached location as-is
        return data.skinLocation();
    }

    @Nullable
    public ResourceLocation getCapeLocation(UUID playerUuid) {
        // Tries, in order: the live lookup by id, then for an animated local cape a fresh
        // registration and its current frame, then the FULL file, and finally the location stored
        // in the record.
        CustomSkinData data = customSkins.get(playerUuid);
        if (data != null && data.capeId() != null) {
            // Dynamically fetch the correct texture (static or current animation frame)
            ResourceLocation dynamicLocation = getCapeLocationForId(data.capeId());
            if (dynamicLocation != null) {
                return dynamicLocation;
            }

            // Fallback: if the dynamic lookup fails for an animated local cape,
            // register the animation and try its current frame.
            if (data.capeId().startsWith("local_cape:")) {
                String hash = data.capeId().substring("local_cape:".length());
                // Reached only when the live lookup returned null for a local cape, which happens
                // when LocalAssetManager has no FULL location for the hash.
                if (LocalAssetManager.INSTANCE.isAnimated(hash)) {
                    String animationId = "cape_" + hash;
                    var meta = LocalAssetManager.INSTANCE.getAnimationMetadata(hash);
                    if (meta != null && meta.frameCount() > 1) {
                        BufferedImage atlasImage = LocalAssetManager.INSTANCE.getSourceImage(hash);
                        if (atlasImage != null) {
                            try (NativeImage nativeAtlas = LocalAssetManager.convertToNativeImage(atlasImage)) {
                                AnimatedTextureManager.registerAnimation(animationId, nativeAtlas, meta.frames(), meta.frameCount());
                            }
                            dynamicLocation = AnimatedTextureManager.getCurrentFrameTexture(animationId);
                            if (dynamicLocation != null) return dynamicLocation;
                        }
                    }
                    // As a final safety net, return the static file location.
                    return LocalAssetManager.INSTANCE.getTextureLocation(hash, TextureQuality.FULL);
                }
            }

            // Ultimate fallback for Mojang capes or static local capes whose dynamic lookup failed.
            return data.capeLocation();
        }
        return null;
    }

    @Nullable
    public String getModelName(UUID playerUuid) {
        // An override takes priority over the record's model, and it can exist even when the
        // player has no record.
        if (modelOverrides.containsKey(playerUuid)) return modelOverrides.get(playerUuid);
        CustomSkinData data = customSkins.get(playerUuid);
        return data != null ? data.model() : null;
    }

    public void setModelOverride(UUID playerUuid, String model) {
        if (playerUuid == null) {
            ZentaZa.LOGGER.error("Cannot set model override: playerUuid is null");
            return;
        }
        // Null or blank becomes "classic", so an override entry is never empty.
        String finalModel = (model == null || model.isBlank()) ? "classic" : model;
        modelOverrides.put(playerUuid, finalModel);

        // Keeps the record's model in step with the override map, so both lookups agree.
        customSkins.computeIfPresent(playerUuid, (uuid, data) ->
                new CustomSkinData(data.skinId(), data.skinLocation(), data.capeId(), data.capeLocation(), finalModel));
        refreshPlayerRenderer(playerUuid);
    }

    public void clearAll() {
        // Releases the animations of local capes before dropping the records. Known-cape
        // animations stay registered, and renderers are not refreshed here.
        for (CustomSkinData data : customSkins.values()) {
            if (data.capeId() != null && data.capeId().startsWith("local_cape:")) {
                String hash = data.capeId().substring("local_cape:".length());
                AnimatedTextureManager.removeAnimation("cape_" + hash);
            }
        }
        customSkins.clear();
        modelOverrides.clear();
    }

    /**
     * Meant to run once a texture with this hash becomes available. It refreshes every player
     * whose skin or cape id refers to that hash, and restarts the cape animation when the cape
     * matches.
     */
    public void refreshUsersOfTexture(String textureHash) {
        String localSkinId = "local_skin:" + textureHash;
        String localCapeId = "local_cape:" + textureHash;
        for (Map.Entry<UUID, CustomSkinData> entry : customSkins.entrySet()) {
            UUID playerUuid = entry.getKey();
            CustomSkinData data = entry.getValue();
            
            boolean capeMatch = data.capeId() != null && data.capeId().equals(localCapeId);
            if (!((data.skinId() != null && data.skinId().equals(localSkinId)) || capeMatch)) continue;

            if (capeMatch) {
                String animationId = "cape_" + textureHash;
                AnimatedTextureManager.refreshAnimation(animationId);
            }
            refreshPlayerRenderer(playerUuid);
        }
    }

    public boolean hasActiveSkin(UUID playerUuid) {
        CustomSkinData data = customSkins.get(playerUuid);
        // True for any non-empty skin id, including a Mojang one whose texture has not been
        // fetched yet.
        return data != null && data.skinId() != null && !data.skinId().isEmpty();
    }

    public boolean hasModelOverride(UUID playerUuid) {
        return modelOverrides.containsKey(playerUuid);
    }

    public boolean hasActiveCape(UUID playerUuid) {
        CustomSkinData data = customSkins.get(playerUuid);
        // True for "__NONE__" as well, since that is a non-empty id even though it hides the cape.
        return data != null && data.capeId() != null && !data.capeId().isEmpty();
    }

    public void debugPlayerCapeAnimation(UUID playerUuid) {}

    private BufferedImage getVanillaElytraImage() {
        if (vanillaElytraImage == null) {
            try {
                InputStream stream = Minecraft.m_91087_().m_91098_().m_213713_(VANILLA_ELYTRA_TEXTURE).get().m_215507_();
                vanillaElytraImage = ImageIO.read(stream);
                stream.close();
            } catch (IOException e) {
                ZentaZa.LOGGER.error("Failed to load vanilla elytra texture", e);
            }
        }
        return vanillaElytraImage;
    }

    public boolean getServerDisableSkinTransparency() {
        return serverDisableSkinTransparency;
    }

    /**
     * Updates server-enforced transparency setting and schedules a reload if changed.
     * The reload is deferred until checkAndReloadIfPending() is called.
     */
    public void setServerDisableSkinTransparency(boolean disable) {
        // Only a real change schedules a reload; sending the same value again does nothing.
        boolean changed = this.serverDisableSkinTransparency != disable;
        this.serverDisableSkinTransparency = disable;

        if (changed) {
            ZentaZa.LOGGER.info("Server config updated: disableSkinTransparency = {}", disable);
            pendingServerConfigReload = true;
        }
    }

    /**
     * Checks and executes any pending reload operations.
     */
    public void checkAndReloadIfPending() {
        if (pendingServerConfigReload) {
            ZentaZa.LOGGER.info("Executing deferred server config reload (player skins only)");
            // The flag is cleared before the reload, so one change leads to one reload even if
            // this is called every tick.
            pendingServerConfigReload = false;
            reloadPlayerSkinsOnly();
        }
    }

    /**
     * Determines if skin transparency should be disabled.
     * In multiplayer/LAN: disabled if either the server or the client config disables it.
     * In local SOLO world: client config.
     */
    public boolean shouldDisableSkinTransparency() {
        Minecraft mc = Minecraft.m_91087_();

        // Check if we're in multiplayer (remote server or LAN world)
        boolean isRemoteServer = mc.m_91089_() != null;
        boolean isLANWorld = mc.m_91091_() && mc.m_91092_() != null && mc.m_91092_().m_6992_();
        boolean isMultiplayer = isRemoteServer || isLANWorld;

        // Get client's config value
        boolean clientWantsDisabled = Config.DISABLE_SKIN_TRANSPARENCY.get();

        // In multiplayer either side can disable it: server true with client false gives true. In
        // a solo world the server flag is ignored and only the client config counts.
        if (isMultiplayer) {
            // In multiplayer: if server enables it, everybody uses clean alpha channel
            // If server disabled it (false), client can still enable it for themselves (true)
            return serverDisableSkinTransparency || clientWantsDisabled;
        } else {
            // In local SOLO world: client's choice
            return clientWantsDisabled;
        }
    }

    /**
     * Reloads all player skins and capes.
     * WARNING: This clears all texture caches including GUI textures.
     * Use reloadPlayerSkinsOnly() to avoid clearing GUI textures.
     */
    public void reloadAllPlayerSkins() {
        ZentaZa.LOGGER.info("Reloading all player skins and capes");

        // Clear all texture caches to force re-processing
        LocalAssetManager.INSTANCE.clearTextureCaches();

        // Re-apply all current skins and capes
        customSkins.forEach((playerUuid, skinData) -> {
            if (skinData.skinId() != null && !skinData.skinId().isEmpty()) {
                // Re-apply the skin
                applyLook(playerUuid, skinData.skinId(), skinData.capeId(), skinData.model());
            }
        });
    }

    /**
     * Reloads player skins and capes without clearing GUI textures.
     */
    public void reloadPlayerSkinsOnly() {
        ZentaZa.LOGGER.info("Reloading player skins in world (keeping GUI textures)");

        // Clear only player skin textures
        LocalAssetManager.INSTANCE.clearPlayerSkinTextures();

        // Re-apply all current skins and capes
        customSkins.forEach((playerUuid, skinData) -> {
            if (skinData.skinId() != null && !skinData.skinId().isEmpty()) {
                // Re-apply the skin
                applyLook(playerUuid, skinData.skinId(), skinData.capeId(), skinData.model());
            }
        });
    }
}
