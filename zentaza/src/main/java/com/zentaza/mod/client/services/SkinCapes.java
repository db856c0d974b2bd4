package com.zentaza.mod.client.services;

import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.KnownCapes;
import com.zentaza.mod.config.ClientConfig;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Ties a cape and an elytra to the skin they were set alongside.
 *
 * <p>A skin that has no cape assigned is worn with no cape.
 */
public final class SkinCapes {
    /** The cape id that stands for wearing no cape. */
    public static final String NO_CAPE = "known:" + KnownCapes.NONE.getId();

    private SkinCapes() {
    }

    public static boolean isNoCape(@Nullable String capeId) {
        // Null gives false.
        return NO_CAPE.equals(capeId);
    }

    /** The cape assigned to this skin, or {@code null} when there is none or it no longer exists. */
    @Nullable
    public static String assigned(String skinHash) {
        String capeId = LocalAssetManager.getInstance().getSkinCape(skinHash);
        // A stale id is hidden here but stays in storage.
        return capeId != null && exists(capeId) ? capeId : null;
    }

    /**
     * The elytra assigned to this skin. {@code null}, empty and the vanilla elytra are returned as stored; any
     * other id only while it still exists.
     */
    @Nullable
    public static String assignedElytra(String skinHash) {
        String elytraId = LocalAssetManager.getInstance().getSkinElytra(skinHash);
        // These bypass exists, which accepts only local_cape: and known: ids and would reject
        // "minecraft:elytra".
        if (elytraId == null || elytraId.isEmpty() || "minecraft:elytra".equals(elytraId)) {
            return elytraId;
        }
        return exists(elytraId) ? elytraId : null;
    }

    /** Whether this skin has a cape or an elytra assigned. */
    public static boolean hasOwnLook(String skinHash) {
        // An empty elytra id counts as assigned, since assignedElytra returns it unchanged.
        return assigned(skinHash) != null || assignedElytra(skinHash) != null;
    }

    /** Keeps the elytra for this skin, replacing any assigned before. {@code null} forgets it. */
    public static void assignElytra(String skinHash, @Nullable String elytraId) {
        LocalAssetManager.getInstance().setSkinElytra(skinHash, elytraId);
    }

    /** Keeps {@code capeId} for this skin, replacing any assigned before. {@code null} forgets it. */
    public static void assign(String skinHash, @Nullable String capeId) {
        LocalAssetManager.getInstance().setSkinCape(skinHash, capeId);
    }

    /**
     * Wears this skin's cape, or no cape when it has none, and its elytra.
     *
     * @return {@code true} when anything changed
     */
    public static boolean wear(String skinHash, @Nullable UUID player) {
        String capeId = assigned(skinHash);
        String elytraId = assignedElytra(skinHash);
        // A skin without a cape gets NO_CAPE rather than "", so the cape of the skin worn before
        // comes off. A missing elytra becomes "".
        return put(capeId != null ? capeId : NO_CAPE, elytraId != null ? elytraId : "", player);
    }

    /** Stops wearing any cape or elytra. */
    public static boolean wearNone(@Nullable UUID player) {
        // "" clears the worn cape, unlike NO_CAPE, which explicitly wears none.
        return put("", "", player);
    }

    /**
     * Assigns the worn cape and elytra to the worn skin in configs written before capes followed skins.
     * One-shot: once the flag is set, this does nothing.
     */
    public static void migrateWornCapeOnce() {
        ClientConfig config = ClientConfig.getInstance();
        if (config.capesFollowSkins) {
            return;
        }
        String skinHash = config.activeSkinHash;
        // Nothing resolved yet: try again later without setting the flag.
        if (skinHash.isEmpty() || LocalAssetManager.getInstance().getMetadata(skinHash) == null) {
            return;
        }
        // NO_CAPE is not migrated, because a skin without a cape is already worn with none.
        if (assigned(skinHash) == null && !config.activeCapeHash.isEmpty() && !isNoCape(config.activeCapeHash)
                && exists(config.activeCapeHash)) {
            assign(skinHash, config.activeCapeHash);
        }
        // Unlike the cape, the elytra is migrated without an existence check.
        if (assignedElytra(skinHash) == null && !config.activeElytraId.isEmpty()) {
            assignElytra(skinHash, config.activeElytraId);
        }
        // Set even when nothing was assigned, so the migration runs only once.
        config.capesFollowSkins = true;
        config.save();
    }

    /**
     * Puts both items on at once and saves them once, skipping whichever is already worn.
     *
     * @return {@code true} when anything was written
     */
    private static boolean put(String capeId, String elytraId, @Nullable UUID player) {
        ClientConfig config = ClientConfig.getInstance();
        boolean changed = false;
        // Compared with what is worn, so an unchanged item triggers no apply or save.
        if (!capeId.equals(config.activeCapeHash)) {
            config.activeCapeHash = capeId;
            changed = true;
            // Only real capes are looked up. Empty and no-cape ids have nothing to draw.
            if (!capeId.isEmpty() && !isNoCape(capeId)) {
                CapeService.getInstance().getCapeLocation(null, capeId);
            }
            // Without a player only the config changes.
            if (player != null) {
                PlayerAppearanceService.getInstance().applyCape(player, capeId);
            }
        }
        if (!elytraId.equals(config.activeElytraId)) {
            config.activeElytraId = elytraId;
            changed = true;
            if (!elytraId.isEmpty() && !"minecraft:elytra".equals(elytraId)) {
                CapeService.getInstance().getCapeLocation(null, elytraId);
            }
            if (player != null) {
                PlayerAppearanceService.getInstance().applyElytra(player, elytraId);
            }
        }
        // One save covers both items.
        if (changed) {
            config.save();
        }
        return changed;
    }

    /** Whether the referenced item is still present and would draw. */
    private static boolean exists(String capeId) {
        // Any id without one of these two prefixes counts as missing.
        if (capeId.startsWith("local_cape:")) {
            AssetMetadata asset = LocalAssetManager.getInstance()
                    .getMetadata(capeId.substring("local_cape:".length()));
            return asset != null && asset.isCape();
        }
        if (capeId.startsWith("known:")) {
            KnownCapes known = KnownCapes.getById(capeId.substring("known:".length()));
            // The known no-cape entry does not count as an existing cape.
            return known != null && !known.isNoCape();
        }
        return false;
    }
}
