package com.zentaza.mod.client.services;

import com.zentaza.mod.client.api.ClientNetworkActions;
import com.zentaza.mod.client.api.ClientNetworkApi;
import com.zentaza.mod.config.AccountSkinPreferences;
import com.zentaza.mod.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The client end of the choice of which armor pieces this account hides, and what the server reports about
 * armor hiding.
 */
@OnlyIn(Dist.CLIENT)
public final class LocalHiddenArmor {
    /** One armor bit per piece. */
    public static final int FEET = 1;
    public static final int LEGS = 2;
    public static final int CHEST = 4;
    public static final int HEAD = 8;
    private static final int ALL = FEET | LEGS | CHEST | HEAD;
    /** Each piece's cosmetic under its own bit, four bits above the real piece. */
    public static final int COSMETICS = ALL << 4;

    /** The flag for the cosmetic of a given real piece. */
    public static int cosmetic(int piece) {
        // Bits above a real piece are dropped first. Example: cosmetic(CHEST) is 64, and
        // cosmetic(16 | HEAD) is 128.
        return (piece & ALL) << 4;
    }

    /** The worn piece a flag refers to, whether it is given as the real piece or as its cosmetic. */
    public static int slot(int piece) {
        // Folds the cosmetic half onto the real half. Example: slot(64) is 4, slot(4) is 4 and
        // slot(68) is 4.
        return (piece | (piece >> 4)) & ALL;
    }

    /** Whether these bits are only the cosmetic half of the flags. */
    public static boolean isCosmetic(int piece) {
        // Zero is not cosmetic, and neither is a mix with real bits. Example: 65 gives false.
        return piece != 0 && (piece & COSMETICS) == piece;
    }

    private LocalHiddenArmor() {
    }

    /** The pieces this account has chosen to hide. */
    public static int hidden() {
        return ClientConfig.getInstance().accountHiddenArmor.hidden(accountKey());
    }

    /**
     * XOR flips only the given bits, so toggling the same piece twice restores the old value. The
     * argument may hold several bits.
     */
    public static void toggle(int piece) {
        set(hidden() ^ piece);
    }

    /** Stores what this account hides and tells the server. */
    public static void set(int hidden) {
        String account = accountKey();
        if (account == null) {
            return;
        }
        ClientConfig config = ClientConfig.getInstance();
        // Only the piece and cosmetic bits are kept.
        int session = hidden & (ALL | COSMETICS);
        if (config.accountHiddenArmor.set(account, session)) {
            config.save();
        }
        // Sent even when the stored value did not change.
        ClientNetworkApi.actions().updateHiddenArmor(session);
    }

    /** What this client may do about armor hiding. */
    public static ClientNetworkActions.ArmorHiding hiding() {
        return ClientNetworkApi.actions().armorHiding();
    }

    /** What the server says this body hides. */
    public static int inEffect() {
        return ClientNetworkApi.actions().hiddenArmorInEffect();
    }

    /** Whether the server hides cosmetic armor. */
    public static boolean hidesCosmetics() {
        return ClientNetworkApi.actions().hidesCosmeticArmor();
    }

    @Nullable
    private static String accountKey() {
        User user = Minecraft.getInstance().getUser();
        return user == null ? null : AccountSkinPreferences.key(user.getProfileId(), user.getName());
    }
}
