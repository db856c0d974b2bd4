package com.zentaza.mod.client.gui.fan;

import com.zentaza.mod.client.compat.CpmLook;
import com.zentaza.mod.client.compat.CpmModelWorkflow;
import com.zentaza.mod.client.services.CooldownService;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.client.services.SkinCapes;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.config.ServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * What the fan works on: the skins you've starred, and putting one of them on — plain skins
 * through the appearance service, models through CPM.
 */
@OnlyIn(Dist.CLIENT)
final class FavouriteSkins {

    /** When the fan last changed the skin, for the server's cooldown. */
    private static long lastChangeMillis;

    private FavouriteSkins() {
    }

    static List<AssetMetadata> list() {
        LocalAssetManager assets = LocalAssetManager.getInstance();
        List<AssetMetadata> favourites = new ArrayList<>();
        // Order follows the asset manager's list of skins.
        for (AssetMetadata metadata : assets.getAllSkins()) {
            if (assets.isFavorite(metadata.hash())) {
                favourites.add(metadata);
            }
        }
        return favourites;
    }

    /**
     * The figure's proportions: the override if there is one, the file's own model when left to
     * auto, and {@code classic} when nothing says slim.
     */
    static String modelType(AssetMetadata metadata) {
        LocalAssetManager assets = LocalAssetManager.getInstance();
        String chosen = assets.getSkinModelPreference(metadata.hash());
        // With no override, or one set to auto, the file's own model decides.
        if (chosen == null || "auto".equalsIgnoreCase(chosen)) {
            chosen = metadata.skinModel();
        }
        // Case is ignored. Anything other than slim counts as classic.
        return chosen != null && "slim".equals(chosen.toLowerCase(Locale.ROOT))
                ? "slim" : "classic";
    }

    /** Whether this is the skin you're wearing, so the fan can mark it. */
    static boolean isWorn(AssetMetadata metadata) {
        ClientConfig config = ClientConfig.getInstance();
        if (metadata.isCpmModel()) {
            // A model counts as worn only while CPM's look belongs to a ZentaZa model.
            return metadata.hash().equals(config.activeCpmModelHash)
                    && CpmLook.owner() == CpmLook.Owner.QUICK_SKIN_MODEL;
        }
        // A plain skin counts as worn only when no model is active and CPM is not holding back the
        // ZentaZa skin.
        return metadata.hash().equals(config.activeSkinHash)
                && config.activeCpmModelHash.isEmpty()
                && !CpmLook.owner().withholdsZentaZaSkin();
    }

    /**
     * How many seconds remain before the skin may change: zero in singleplayer or when no cooldown
     * holds it back.
     */
    static long cooldownSeconds(Minecraft minecraft) {
        if (minecraft.hasSingleplayerServer()) {
            return 0;
        }
        CooldownService cooldown = CooldownService.getInstance();
        if (cooldown.isCooldownActive()) {
            // At least 1, so an active cooldown is never reported as zero.
            return Math.max(1L, cooldown.getRemainingCooldownSeconds());
        }
        ServerConfig server = ClientConfig.getInstance().getServerOverride();
        // A zero lastChangeMillis means the fan has made no change since the last reset.
        if (server != null && server.skinChangeCooldownSeconds > 0 && lastChangeMillis > 0) {
            // Rounded up. For example, a 30 s cooldown with 12.4 s gone leaves 17 600 ms, reported
            // as 18.
            long remaining = server.skinChangeCooldownSeconds * 1000L - (System.currentTimeMillis() - lastChangeMillis);
            if (remaining > 0) {
                return Math.max(1L, (remaining + 999) / 1000);
            }
        }
        return 0;
    }

    /**
     * How putting a skin on went.
     */
    enum Result { WORN, ALREADY_WORN, COOLDOWN, FAILED }

    /**
     * Puts a skin on and reports how it went. Models go through CPM alone; skins go through the
     * appearance service, along with the skin's cape.
     */
    static Result wear(Minecraft minecraft, AssetMetadata metadata) {
        if (minecraft.player == null) {
            return Result.FAILED;
        }
        // Checked before the cooldown, so choosing the current skin reports ALREADY_WORN even
        // while a cooldown holds.
        if (isWorn(metadata)) {
            return Result.ALREADY_WORN;
        }
        if (cooldownSeconds(minecraft) > 0) {
            return Result.COOLDOWN;
        }
        UUID self = minecraft.player.getUUID();
        PlayerAppearanceService appearance = PlayerAppearanceService.getInstance();
        if (metadata.isCpmModel()) {
            // On failure, the cape, the skin and the change time are left as they were.
            if (!CpmModelWorkflow.activateModel(metadata)) {
                return Result.FAILED;
            }
            // A model wears no cape, and any skin of our own is cleared.
            SkinCapes.wearNone(self);
            if (appearance.hasOwnActiveSkin(self)) {
                // An empty id clears our own skin.
                appearance.applySkin(self, "", null);
            }
        } else {
            CpmModelWorkflow.activateSkin(metadata.hash());
            appearance.applySkin(self, "local_skin:" + metadata.hash(), modelType(metadata));
            SkinCapes.wear(metadata.hash(), self);
        }
        // Only a change reported as worn starts the local cooldown.
        lastChangeMillis = System.currentTimeMillis();
        return Result.WORN;
    }

    static void reset() {
        // Drops the local cooldown.
        lastChangeMillis = 0;
    }
}
