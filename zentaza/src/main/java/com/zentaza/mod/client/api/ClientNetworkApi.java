/*
 * Keeps one process-wide ClientNetworkActions that the client's screens and services read through
 * actions(). Until install runs, a fallback answers every query with an empty, zero, false, null
 * or NOT_CONNECTED result and ignores updates. install swaps the whole reference, so callers
 * should fetch actions() on each use rather than hold an earlier instance.
 */
package com.zentaza.mod.client.api;

import java.util.List;
import java.util.UUID;

/**
 * Holds the installed {@link ClientNetworkActions}. Until the networking installs its own, every
 * action answers as if no server were connected.
 */
public final class ClientNetworkApi {
    /**
     * The fallback sends nothing: sequence stays 0, so skinAdminAnswersAfter(0) returns no
     * answers.
     */
    private static final ClientNetworkActions NOT_CONNECTED = new ClientNetworkActions() {
        public int skinAdminAnswerSequence() { return 0; }
        public List<SkinAdminAnswer> skinAdminAnswersAfter(int sequence) { return List.of(); }
        public SkinAdminView skinAdminView() { return null; }
        public boolean skinAdminAction(SkinAdminRequest request, List<UUID> players, String poolSkin) { return false; }
        public boolean giveLocalSkin(List<UUID> players, String localHash, String model) { return false; }
        public boolean addLocalSkinToPool(String name, String localHash, String model) { return false; }
        public void updateHiddenArmor(int hiddenBits) { }
        public ArmorHiding armorHiding() { return ArmorHiding.NOT_CONNECTED; }
        public int hiddenArmorInEffect() { return 0; }
        public boolean hidesCosmeticArmor() { return false; }
        public String nicknameShownByServer() { return null; }
        public NicknameAnswer.Outcome nicknameFixedByAdmin() { return null; }
        public NicknameDelivery updateNickname(String nickname) { return NicknameDelivery.NOT_CONNECTED; }
        public NicknameAnswer lastNicknameAnswer() { return null; }
    };

    /**
     * Volatile, so a thread calling actions() sees an instance installed on another thread without
     * locking.
     */
    private static volatile ClientNetworkActions actions = NOT_CONNECTED;

    private ClientNetworkApi() {
    }

    /** Never null. */
    public static ClientNetworkActions actions() {
        return actions;
    }

    /** Installed once by the client networking at start-up. */
    public static void install(ClientNetworkActions installed) {
        // A later call replaces the earlier instance for all following actions() calls.
        actions = installed;
    }
}
