/*
 * Reapplies a player's saved look along one of two paths. When the session is adopted, only the
 * worn skin is reapplied, and only if the player has no active skin of their own. Otherwise the
 * skin and cape are applied together, then a neutral look if CPM withholds the skin and nothing
 * was applied, then the elytra. The skin comes from the active hash, or from the player's own skin
 * when neither a skin nor a CPM model is active.
 */
package com.zentaza.mod.client.services;

import com.zentaza.mod.client.compat.CpmLook;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.config.AccountSkinSession;
import com.zentaza.mod.config.ClientConfig;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Restores a player's saved appearance: the worn skin, cape and elytra. */
@OnlyIn(Dist.CLIENT)
public final class SavedAppearanceRestorer {
    private SavedAppearanceRestorer() {
    }

    /**
     * Reapplies the player's saved appearance. When the CPM look takes the place of the skin and nothing is
     * applied yet, the neutral look is applied instead.
     */
    public static void restore(UUID targetPlayerId) {
        if (AccountSkinSession.getInstance()
                .adopted(targetPlayerId, Minecraft.getInstance().getConnection())) {
            // Adopted session: only reapply the worn skin when the player has no active skin of their own.
            PlayerAppearanceService appearances = PlayerAppearanceService.getInstance();
            String wornSkinHash = ClientConfig.getInstance().activeSkinHash;
            // Nothing is applied when the player already wears their own skin or no skin is worn.
            if (appearances.hasOwnActiveSkin(targetPlayerId) || wornSkinHash.isEmpty()) {
                return;
            }
            appearances.applySkin(targetPlayerId, "local_skin:" + wornSkinHash,
                    LocalAssetManager.getInstance().getSkinModelPreference(wornSkinHash));
            return;
        }

        ClientConfig config = ClientConfig.getInstance();
        LocalAssetManager assetManager = LocalAssetManager.getInstance();
        String skinId = null;
        String capeId = null;
        String skinModel = null;

        if (!config.activeSkinHash.isEmpty()) {
            AssetMetadata asset = assetManager.getMetadata(config.activeSkinHash);
            if (asset != null) {
                // The id is built from the metadata's hash, so a hash with no metadata gives no
                // skin id.
                skinId = "local_skin:" + asset.hash();
                skinModel = assetManager.getSkinModelPreference(config.activeSkinHash);
            }
        } else if (!config.playerOwnSkinHash.isEmpty() && config.activeCpmModelHash.isEmpty()) {
            AssetMetadata asset = assetManager.getMetadata(config.playerOwnSkinHash);
            if (asset != null) {
                // Storing the player's own skin as active means the next restore takes the first
                // branch.
                config.activeSkinHash = config.playerOwnSkinHash;
                config.save();
                skinId = "local_skin:" + asset.hash();
                skinModel = assetManager.getSkinModelPreference(config.playerOwnSkinHash);
                // Only this fallback resolves an "auto" preference to the asset's own model.
                if ("auto".equals(skinModel)) {
                    skinModel = asset.skinModel();
                }
            }
        }

        if (!config.activeCapeHash.isEmpty()) {
            capeId = config.activeCapeHash;
        }

        if (skinId != null || capeId != null) {
            PlayerAppearanceService.getInstance().applyLook(targetPlayerId, skinId, capeId, skinModel);
        }

        // This is read after the fallback may have set activeSkinHash, so a restored own skin
        // makes the second clause false.
        boolean cpmWithholdsTheSkin = CpmLook.owner().withholdsZentaZaSkin()
                || (config.activeSkinHash.isEmpty() && !config.activeCpmModelHash.isEmpty());
        // The null check follows applyLook, so the neutral look is used only when nothing was
        // applied above.
        if (cpmWithholdsTheSkin && PlayerAppearanceService.getInstance().getAppearance(targetPlayerId) == null) {
            PlayerAppearanceService.getInstance().applyLook(targetPlayerId, null, null, null);
        }

        if (!config.activeElytraId.isEmpty()) {
            PlayerAppearanceService.getInstance().applyElytra(targetPlayerId, config.activeElytraId);
        }
    }
}
