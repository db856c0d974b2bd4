/*
 * Swaps nicknames into player names. displayName replaces a name only when it renders as the plain
 * scoreboard name, taking the nickname from the bound client lookup on the client side and from
 * ServerNicknames on the server. withAccountName calls getDisplayName and reads a per-thread flag,
 * which displayName sets, to learn whether a nickname was shown. tabListName builds a
 * team-formatted nickname when no tab name is set yet.
 */
package com.zentaza.mod.runtime;

import com.zentaza.mod.networking.ServerNicknames;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;

import org.jetbrains.annotations.Nullable;

/** Shows nicknames in place of players' account names. */
public final class NicknameDisplay {
	/**
	 * Defaults to a lookup that returns null for every id, so no nickname shows on the client
	 * until a lookup is bound.
	 */
	private static volatile Function<UUID, String> clientNicknames = id -> null;
	private static final ThreadLocal<Boolean> SHOWED_NICKNAME = ThreadLocal.withInitial(() -> false);

	private NicknameDisplay() {
	}

	public static void bindClientNicknames(Function<UUID, String> lookup) {
		clientNicknames = Objects.requireNonNull(lookup, "lookup");
	}

	/** The rendered name with the nickname swapped in, when the name is the plain account name. */
	public static Component displayName(Player player, Component name) {
		String nickname = nickname(player);
		if (nickname == null || !name.getString().equals(player.getScoreboardName())) {
			return name;
		}
		SHOWED_NICKNAME.set(true);
		return Component.literal(nickname);
	}

	public static Component withAccountName(ServerPlayer player) {
		// The flag is cleared before and after the call, so only a displayName run inside this
		// getDisplayName can set it, and no value carries over to the next call on this thread.
		SHOWED_NICKNAME.set(false);
		Component name = player.getDisplayName();
		boolean nicknamed = SHOWED_NICKNAME.get();
		SHOWED_NICKNAME.set(false);
		// The grey " (accountname)" suffix is added only when a nickname actually replaced the
		// name and the player is not secret.
		return nicknamed && !ServerNicknames.isSecret(player.getUUID()) ? name.copy().append(accountName(player)) : name;
	}

	public static @Nullable Component tabListName(ServerPlayer player, @Nullable Component current) {
		if (current != null) {
			return current;
		}
		String nickname = ServerNicknames.displayedNickname(player.getUUID());
		// An empty nickname means none is shown, and returning null leaves the default tab name in
		// place.
		if (nickname.isEmpty()) {
			return null;
		}
		MutableComponent name = PlayerTeam.formatNameForTeam(player.getTeam(), Component.literal(nickname));
		// Only while an operator view is being built, and only for players who are not secret,
		// does the tab entry also carry the account name.
		if (ServerNicknames.buildingOperatorView() && !ServerNicknames.isSecret(player.getUUID())) {
			return Component.empty().append(name).append(accountName(player));
		}
		return name;
	}

	private static @Nullable String nickname(Player player) {
		String nickname = player.level().isClientSide()
				? clientNicknames.apply(player.getUUID())
				: ServerNicknames.displayedNickname(player.getUUID());
		return nickname == null || nickname.isEmpty() ? null : nickname;
	}

	private static Component accountName(Player player) {
		return Component.literal(" (" + player.getScoreboardName() + ")").withStyle(ChatFormatting.GRAY);
	}
}
