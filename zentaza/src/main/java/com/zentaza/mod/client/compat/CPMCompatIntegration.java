package com.zentaza.mod.client.compat;

import com.zentaza.mod.platform.PlatformHelper;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Whether Customizable Player Models (CPM) is there, and which players it draws as its models. CPM
 * is reached through reflection only, so without it nothing here throws and no player wears a model.
 */
@OnlyIn(Dist.CLIENT)
public final class CPMCompatIntegration {
    /** CPM's mod id, as the library checks it. */
    private static final String CPM = "cpm";
    private static final String CLIENT_ACCESS = "com.tom.cpm.shared.MinecraftClientAccess";
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();

    /** Null until first asked; the answer does not change while the game runs. */
    private static volatile Boolean available;

    private CPMCompatIntegration() {
    }

    /** Whether CPM is loaded and its classes can be reached. */
    public static boolean isAvailable() {
        Boolean known = available;
        if (known == null) {
            boolean found = false;
            if (PlatformHelper.isModLoaded(CPM)) {
                try {
                    // Looked up without initialising, so probing runs none of CPM's static code.
                    Class.forName("com.tom.cpm.shared.MinecraftCommonAccess", false, CPMCompatIntegration.class.getClassLoader());
                    found = true;
                } catch (ClassNotFoundException | LinkageError absent) {
                    ZentaZaInfo.LOGGER.warn("Customizable Player Models is loaded, but its classes cannot be reached", absent);
                }
            }
            known = found;
            available = known;
        }
        return known;
    }

    /** Whether CPM draws this player as one of its models rather than with a skin. */
    public static boolean isWearingCpmModel(UUID playerId) {
        if (playerId == null || !isAvailable()) return false;
        try {
            Class<?> accessType = Class.forName(CLIENT_ACCESS);
            Object access = accessType.getMethod("get").invoke(null);
            if (access == null) return false;
            Object profile = profile(accessType, access, playerId);
            Object loader = accessType.getMethod("getDefinitionLoader").invoke(access);
            if (profile == null || loader == null) return false;
            Object key = loader.getClass().getField("PLAYER_UNIQUE").get(null);
            Object player = loader.getClass().getMethod("loadPlayer", Object.class, String.class).invoke(loader, profile, key);
            return player != null && player.getClass().getMethod("getModelDefinition").invoke(player) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            if (FAILURE_LOGGED.compareAndSet(false, true)) {
                ZentaZaInfo.LOGGER.warn("Cannot read which players Customizable Player Models draws as models; they are posed as usual", error);
            }
            return false;
        }
    }

    /** CPM's own profile object for the local player; the profile the tab list holds for others. */
    private static Object profile(Class<?> accessType, Object access, UUID playerId) throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        if (playerId.equals(minecraft.getUser().getProfileId())) {
            return accessType.getMethod("getPlayerIDObject").invoke(access);
        }
        var connection = minecraft.getConnection();
        var info = connection == null ? null : connection.getPlayerInfo(playerId);
        return info == null ? null : info.getProfile();
    }
}
