package com.zentaza.mod.client.compat;

import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.platform.PlatformHelper;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Who owns the look Customizable Player Models (CPM) shows on the local player. CPM is reached
 * through reflection only, so without it (or with a version whose members differ) the mod's own
 * skin is the look.
 */
@OnlyIn(Dist.CLIENT)
public final class CpmLook {
    /** CPM's mod id, as the library checks it. */
    private static final String CPM = "cpm";
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();

    /** Who owns the look. */
    public enum Owner {
        /** CPM is missing or shows no model: the mod's skin is the look. */
        NONE(false),
        /** A model of the mod's library, put on through CPM. */
        QUICK_SKIN_MODEL(true),
        /** A model the player chose in CPM itself. */
        CPM_MODEL(true);

        private final boolean withholds;

        Owner(boolean withholds) {
            this.withholds = withholds;
        }

        /** Whether CPM's model hides the skin this mod would show. */
        public boolean withholdsZentaZaSkin() {
            return withholds;
        }
    }

    private CpmLook() {
    }

    /** Who owns the local player's look now. */
    public static Owner owner() {
        if (!PlatformHelper.isModLoaded(CPM)) return Owner.NONE;
        Object definition;
        try {
            definition = localModelDefinition();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            if (FAILURE_LOGGED.compareAndSet(false, true)) {
                ZentaZaInfo.LOGGER.warn("Cannot read which model Customizable Player Models shows; the skin stays the look", error);
            }
            return Owner.NONE;
        }
        if (definition == null) return Owner.NONE;
        // A model of the library is the one the mod recorded as worn; any other is CPM's own.
        return ClientConfig.getInstance().activeCpmModelHash.isEmpty() ? Owner.CPM_MODEL : Owner.QUICK_SKIN_MODEL;
    }

    /** The model definition CPM loaded for the local player, or null when it shows none. */
    private static Object localModelDefinition() throws ReflectiveOperationException {
        Class<?> accessType = Class.forName("com.tom.cpm.shared.MinecraftClientAccess");
        Object access = accessType.getMethod("get").invoke(null);
        if (access == null) return null;
        Object profile = accessType.getMethod("getPlayerIDObject").invoke(access);
        Object loader = accessType.getMethod("getDefinitionLoader").invoke(access);
        if (profile == null || loader == null) return null;
        Object key = loader.getClass().getField("PLAYER_UNIQUE").get(null);
        Object player = loader.getClass().getMethod("loadPlayer", Object.class, String.class).invoke(loader, profile, key);
        return player == null ? null : player.getClass().getMethod("getModelDefinition").invoke(player);
    }
}
