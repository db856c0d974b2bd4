/*
 * Bridges to the 3D skin layers mod through reflection, so the client can ask it to rebuild or
 * drop a player's layer meshes without a compile-time dependency. init must run first. It checks
 * the mod list, resolves the mod's classes and three methods into static fields, and only then
 * does isAvailable report true. refreshPlayerLayers and clearPlayerMeshes return early unless
 * isAvailable is true. They then find the Player by UUID and invoke the cached methods, logging
 * rather than throwing when anything fails.
 */
package com.zentaza.mod.features.compat;

import com.zentaza.mod.ZentaZa;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public class SkinLayers3DCompatibility {

    private static final String SKINLAYERS_MODID = "skinlayers3d";
    private static boolean isLoaded = false;
    private static boolean initialized = false;
    private static Class<?> skinLayersModBaseClass;
    private static Class<?> playerSettingsClass;
    private static Method refreshLayersMethod;
    private static Method clearMeshesMethod;
    private static Method setCurrentSkinMethod;

    public static void init() {
        // The flag is set before any lookup, so init does its work once per session even when
        // reflection fails; a later call will not retry.
        if (initialized) return;
        initialized = true;

        isLoaded = ModList.get().isLoaded(SKINLAYERS_MODID);

        if (isLoaded) {
            ZentaZa.LOGGER.info("3d-Skin-Layers detected, initializing compatibility layer...");

            try {
                skinLayersModBaseClass = Class.forName("dev.tr7zw.skinlayers.SkinLayersModBase");
                playerSettingsClass = Class.forName("dev.tr7zw.skinlayers.accessor.PlayerSettings");

                refreshLayersMethod = skinLayersModBaseClass.getDeclaredMethod("refreshLayers", Player.class);
                refreshLayersMethod.setAccessible(true);

                clearMeshesMethod = playerSettingsClass.getDeclaredMethod("clearMeshes");
                setCurrentSkinMethod = playerSettingsClass.getDeclaredMethod("setCurrentSkin", ResourceLocation.class);

                ZentaZa.LOGGER.info("3d-Skin-Layers compatibility layer initialized successfully!");
            } catch (Exception e) {
                ZentaZa.LOGGER.error("Failed to initialize 3d-Skin-Layers compatibility: {}", e.getMessage());
                // Any missing class or method turns the bridge off, so callers see isAvailable
                // false instead of reaching the Method fields when they are null.
                isLoaded = false;
            }
        } else {
            ZentaZa.LOGGER.debug("3d-Skin-Layers not detected, skipping compatibility layer.");
        }
    }

    public static boolean isAvailable() {
        return isLoaded && initialized;
    }

    public static void refreshPlayerLayers(UUID playerUuid) {
        if (!isAvailable()) return;

        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;

            Player player = mc.f_91073_.m_46003_(playerUuid);
            if (player == null) return;

            // refreshLayers is invoked with a null receiver, so it is called as a static method
            // that takes the Player.
            refreshLayersMethod.invoke(null, player);
            ZentaZa.LOGGER.debug("Refreshed 3d-Skin-Layers for player: {}", playerUuid);

        } catch (Exception e) {
            ZentaZa.LOGGER.error("Failed to refresh 3d-Skin-Layers for player {}: {}", playerUuid, e.getMessage());
        }
    }

    public static void refreshLocalPlayerLayers() {
        Minecraft mc = Minecraft.m_91087_();
        // Only the UUID is passed on; the availability check happens inside refreshPlayerLayers.
        if (mc.m_91094_() != null) {
            refreshPlayerLayers(mc.m_91094_().m_240411_());
        }
    }

    public static void clearPlayerMeshes(UUID playerUuid) {
        if (!isAvailable()) return;

        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;

            Player player = mc.f_91073_.m_46003_(playerUuid);
            if (player == null) return;

            // The reflected settings type is checked against the Player object itself; players
            // that are not instances of it are skipped without logging.
            if (playerSettingsClass.isInstance(player)) {
                Object playerSettings = playerSettingsClass.cast(player);
                clearMeshesMethod.invoke(playerSettings);
                // The cast makes null a single argument; a bare null would be taken as the varargs
                // array itself instead of one null parameter.
                setCurrentSkinMethod.invoke(playerSettings, (ResourceLocation) null);

                ZentaZa.LOGGER.debug("Cleared 3d-Skin-Layers meshes for player: {}", playerUuid);
            }

        } catch (Exception e) {
            ZentaZa.LOGGER.error("Failed to clear 3d-Skin-Layers meshes for player {}: {}", playerUuid, e.getMessage());
        }
    }
}
