package com.zentaza.mod.client.api;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * What the client's screens and services ask of the networking, so they never touch a payload.
 * The networking installs its implementation in {@link ClientNetworkApi}.
 */
public interface ClientNetworkActions {
    int skinAdminAnswerSequence();

    List<SkinAdminAnswer> skinAdminAnswersAfter(int sequence);

    @Nullable
    SkinAdminView skinAdminView();

    boolean skinAdminAction(SkinAdminRequest request, List<UUID> players, String poolSkin);

    boolean giveLocalSkin(List<UUID> players, String localHash, String model);

    boolean addLocalSkinToPool(String name, String localHash, String model);

    void updateHiddenArmor(int hiddenBits);

    ArmorHiding armorHiding();

    int hiddenArmorInEffect();

    boolean hidesCosmeticArmor();

    @Nullable
    String nicknameShownByServer();

    @Nullable
    NicknameAnswer.Outcome nicknameFixedByAdmin();

    NicknameDelivery updateNickname(String nickname);

    @Nullable
    NicknameAnswer lastNicknameAnswer();

    /** What an operator asks of the server's skin administration. */
    enum SkinAdminRequest { RANDOM, SHUFFLE, RESET, REMOVE_FROM_POOL, GIVE_POOL_SKIN }

    /** The server's answer to one administration request, numbered in arrival order. */
    record SkinAdminAnswer(int sequence, Kind kind, Outcome outcome, int count) {
        public enum Kind { GIVE, RANDOM, SHUFFLE, RESTORE, ADD_TO_POOL, REMOVE_FROM_POOL }

        public enum Outcome {
            DONE, NOT_ALLOWED, MISSING_TEXTURE, POOL_EMPTY, POOL_FULL, NAME_TAKEN, NO_ROOM, INVALID, NOTHING, NO_ANSWER
        }
    }

    /** The server's skin pool and the players who wear an assigned skin. */
    record SkinAdminView(List<PoolSkin> pool, Set<UUID> assigned) {
        /** contentId is the texture's id without the "local_skin:" prefix. */
        public record PoolSkin(String name, String contentId, String model) {
        }
    }

    enum ArmorHiding { NOT_CONNECTED, UNSUPPORTED, NOT_ALLOWED, ACTIVE }

    /** The server's answer to the last nickname sent. */
    record NicknameAnswer(int sequence, Outcome outcome, String nickname, long retryAfterMillis) {
        public enum Outcome { ACCEPTED, UNCHANGED, INVALID, TAKEN, COOLDOWN, DISABLED, LOCKED, ASSIGNED }
    }

    enum NicknameDelivery { NOT_CONNECTED, PENDING, UNSUPPORTED, DISABLED, SENT }
}
