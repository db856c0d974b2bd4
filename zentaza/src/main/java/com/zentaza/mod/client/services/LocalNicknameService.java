package com.zentaza.mod.client.services;

import com.zentaza.mod.client.api.ClientNetworkActions;
import com.zentaza.mod.client.api.ClientNetworkApi;
import com.zentaza.mod.common.data.Nickname;
import com.zentaza.mod.config.AccountSkinPreferences;
import com.zentaza.mod.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/** The nickname kept on this machine per account, and sent to the server when it changes. */
@OnlyIn(Dist.CLIENT)
public final class LocalNicknameService {
    private LocalNicknameService() {}

    /** The player's scoreboard name in a world, otherwise the name of the logged-in user. */
    public static String accountName() {
        Minecraft minecraft = Minecraft.getInstance();
        // In a world the scoreboard name is used, which can differ from the login name.
        return minecraft.player != null ? minecraft.player.getScoreboardName() : minecraft.getUser().getName();
    }

    public static String nickname() {
        return ClientConfig.getInstance().accountNicknames.nickname(accountKey());
    }

    /** The name shown for this account, falling back to the account name when there is no nickname. */
    public static String shownName() {
        // A name reported by the server wins over the one kept on this machine.
        String shown = ClientNetworkApi.actions().nicknameShownByServer();
        String nickname = shown != null ? shown : nickname();
        // An empty nickname means none was chosen.
        return nickname.isEmpty() ? accountName() : nickname;
    }

    /** The outcome when an administrator has fixed the nickname, or {@code null}. */
    @Nullable
    public static ClientNetworkActions.NicknameAnswer.Outcome fixedByAdmin() {
        return ClientNetworkApi.actions().nicknameFixedByAdmin();
    }

    public static boolean canChoose() {
        // Mirrors the account check in choose, which can still return null for an invalid name.
        return accountKey() != null;
    }

    /**
     * Remembers {@code chosen} and sends it to the server, or returns {@code null} when there is no account or
     * the name is not valid. The name is saved locally before it is sent.
     */
    @Nullable
    public static ClientNetworkActions.NicknameDelivery choose(String chosen) {
        String account = accountKey();
        String nickname = Nickname.normalize(chosen);
        // Nothing is stored or sent without an account or for a name that normalize rejects.
        if (account == null || nickname == null) {
            return null;
        }
        ClientConfig config = ClientConfig.getInstance();
        if (config.accountNicknames.set(account, nickname)) {
            config.save();
        }
        // The value read back from the config is sent, so the server gets exactly what was stored.
        return ClientNetworkApi.actions().updateNickname(config.accountNicknames.nickname(account));
    }

    /** What the server answered to the last nickname it received. */
    @Nullable
    public static ClientNetworkActions.NicknameAnswer lastAnswer() {
        return ClientNetworkApi.actions().lastNicknameAnswer();
    }

    @Nullable
    private static String accountKey() {
        User user = Minecraft.getInstance().getUser();
        return user == null ? null : AccountSkinPreferences.key(user.getProfileId(), user.getName());
    }
}
