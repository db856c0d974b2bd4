/*
 * Builds the admin-only /zentaza command tree and turns each command into a call on the nickname
 * and skin stores, then into a chat report. register attaches the nickname and skin subtrees
 * twice: once as they are, and once under "silent", where every handler gets a command source with
 * its output suppressed. Handlers return the Brigadier result count, which is 0 on any failure.
 * The nickname commands share report and the skin commands share skinReport, which picks a failure
 * line, a one-player line or a many-player line. The skin pool lives in ServerSkinAssignmentStore
 * and is changed through ServerSkinAssignments, and the nickname list file is read again on every
 * random draw.
 */
package com.zentaza.mod.networking;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.zentaza.mod.common.data.Nickname;
import com.zentaza.mod.platform.PlatformHelper;
import com.zentaza.mod.server.data.NicknamePool;
import com.zentaza.mod.server.data.ServerNicknameStore;
import com.zentaza.mod.server.data.ServerSkinAssignmentStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * The server commands, {@code /zentaza ...}; every one of them needs gamemaster
 * permission. The translation keys for every command are:
 *
 * <ul>
 *   <li>{@code /zentaza nickname set <player> <nickname>}
 *       — zentaza.command.nickname.set ("%s now goes by %s")</li>
 *   <li>{@code /zentaza nickname reset [<players>]}
 *       — zentaza.command.nickname.reset.single / .multiple / .none, .all</li>
 *   <li>{@code /zentaza nickname clear <players>}
 *       — zentaza.command.nickname.clear.single / .multiple / .none</li>
 *   <li>{@code /zentaza nickname lock <players>}
 *       — zentaza.command.nickname.lock.single / .multiple / .none</li>
 *   <li>{@code /zentaza nickname unlock <players>}
 *       — zentaza.command.nickname.unlock.single / .multiple / .none</li>
 *   <li>{@code /zentaza nickname random <players>}
 *       — zentaza.command.nickname.set, .random.multiple, .random.empty,
 *       .random.short</li>
 *   <li>{@code /zentaza skin set <players> <name>}
 *       — zentaza.command.skin.set.single / .multiple (+ .unknown when the pool has no
 *       such skin)</li>
 *   <li>{@code /zentaza skin copy <players> <from>}
 *       — zentaza.command.skin.copy.single / .multiple (+ .none when the player shows
 *       no skin)</li>
 *   <li>{@code /zentaza skin random <players>}
 *       — zentaza.command.skin.random.single / .multiple</li>
 *   <li>{@code /zentaza skin shuffle <players>}
 *       — zentaza.command.skin.shuffle.single / .multiple (+ .none when fewer than
 *       two of them can give a skin)</li>
 *   <li>{@code /zentaza skin reset [<players>]}
 *       — zentaza.command.skin.reset.single / .multiple (+ .none), .all</li>
 *   <li>{@code /zentaza skin pool list} — zentaza.command.skin.pool.list
 *       (+ .empty)</li>
 *   <li>{@code /zentaza skin pool add <name> <from>}
 *       — zentaza.command.skin.pool.added, .copy.none (+ .invalid_name, .taken, .full)</li>
 *   <li>{@code /zentaza skin pool remove <name>} — zentaza.command.skin.pool.removed
 *       (+ zentaza.command.skin.unknown)</li>
 *   <li>{@code /zentaza skin pool reload} — zentaza.command.skin.pool.reloaded
 *       (+ .reload_failed)</li>
 * </ul>
 *
 * <p>All of them have an English fallback. {@code /zentaza silent ...} runs the
 * nickname and skin commands with the command feedback suppressed.</p>
 *
 * <p>{@code nickname random <players>} draws names from the pool file
 * ({@link #poolFile()}); when no free name is left, the report spells out how many
 * players were short (.random.short). The pool is read each time the command runs.</p>
 */
public final class ZentaZaCommands {

    /**
     * Holds only static members, so the constructor is private and nothing creates an instance.
     */
    private ZentaZaCommands() {}

    @SuppressWarnings("MethodLength")
    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext context,
            Commands.CommandSelection selection
    ) {
        // The requires check sits on the root literal, so Brigadier hides and refuses every child
        // node, silent ones included, for sources without gamemaster permission. The pool subtree
        // is hung only on the non-silent skin node, so "silent skin pool ..." does not parse. Each
        // nicknameCommands or skinCommands call builds a new builder tree, because the silent flag
        // is captured in its lambdas.
        dispatcher.register(Commands.literal("zentaza")
                .requires(ZentaZaCommands::isAdmin)
                .then(nicknameCommands(false))
                .then(skinCommands(false)
                        .then(Commands.literal("pool")
                                .then(Commands.literal("list")
                                        .executes(c -> listPool(c.getSource())))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .then(Commands.argument(
                                                                "from", EntityArgument.player()
                                                        )
                                                        .executes(c -> addToPool(
                                                                c.getSource(),
                                                                StringArgumentType.getString(
                                                                        c, "name"
                                                                ),
                                                                EntityArgument.getPlayer(c, "from")
                                                        )))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument(
                                                        "skin", StringArgumentType.word()
                                                )
                                                .suggests(ZentaZaCommands::suggestPoolSkins)
                                                .executes(c -> removeFromPool(
                                                        c.getSource(),
                                                        StringArgumentType.getString(c, "skin")
                                                ))))
                                .then(Commands.literal("reload")
                                        .executes(c -> reloadPool(c.getSource())))))
                .then(Commands.literal("silent")
                        .then(nicknameCommands(true))
                        .then(skinCommands(true))));
    }

    /**
     * Builds the "nickname" literal for one silent setting. Every executor wraps its source
     * through source(c, silent), and the flag also goes to the set and random handlers as their
     * secret argument.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack>
            nicknameCommands(boolean silent) {
        // The nickname argument is a greedy string, so it takes the rest of the input, spaces
        // included, and has to stay the last argument of "set". Under "reset", the literal alone
        // runs resetAllNicknames, and adding a players selector runs resetNicknames on just those
        // players.
        return Commands.literal("nickname")
                .then(Commands.literal("set")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument(
                                                "nickname", StringArgumentType.greedyString()
                                        )
                                        .executes(c -> setNickname(
                                                source(c, silent),
                                                EntityArgument.getPlayer(c, "player"),
                                                StringArgumentType.getString(c, "nickname"),
                                                silent
                                        )))))
                .then(Commands.literal("random")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> randomNicknames(
                                        source(c, silent),
                                        players(c),
                                        silent
                                ))))
                .then(Commands.literal("reset")
                        .executes(c -> resetAllNicknames(source(c, silent)))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> resetNicknames(source(c, silent), players(c)))))
                .then(Commands.literal("clear")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> clearNicknames(source(c, silent), players(c)))))
                .then(Commands.literal("lock")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> lockNicknames(source(c, silent), players(c), true))))
                .then(Commands.literal("unlock")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> lockNicknames(
                                        source(c, silent), players(c), false
                                ))));
    }

    /**
     * Builds the "skin" literal for one silent setting, in the same way as nicknameCommands. The
     * pool commands are not part of it, because register adds them to the non-silent copy only.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack>
            skinCommands(boolean silent) {
        // The skin name is a single word with pool suggestions, and "copy" takes exactly one
        // source player through EntityArgument.player(). A bare "reset" clears every admin-given
        // skin on the server, and "reset <players>" clears only the selected players.
        return Commands.literal("skin")
                .then(Commands.literal("set")
                        .then(Commands.argument("players", EntityArgument.players())
                                .then(Commands.argument("skin", StringArgumentType.word())
                                        .suggests(ZentaZaCommands::suggestPoolSkins)
                                        .executes(c -> setSkin(
                                                source(c, silent),
                                                players(c),
                                                StringArgumentType.getString(c, "skin")
                                        )))))
                .then(Commands.literal("copy")
                        .then(Commands.argument("players", EntityArgument.players())
                                .then(Commands.argument("from", EntityArgument.player())
                                        .executes(c -> copySkin(
                                                source(c, silent),
                                                players(c),
                                                EntityArgument.getPlayer(c, "from")
                                        )))))
                .then(Commands.literal("random")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> randomSkins(source(c, silent), players(c)))))
                .then(Commands.literal("shuffle")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> shuffleSkins(source(c, silent), players(c)))))
                .then(Commands.literal("reset")
                        .executes(c -> resetAllSkins(source(c, silent)))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> resetSkins(source(c, silent), players(c)))));
    }

    /**
     * Gives each handler the source it reports to. In the silent branch this is a copy of the
     * stack made by withSuppressedOutput, so the handlers stay the same and only their feedback is
     * muted.
     */
    private static CommandSourceStack source(
            CommandContext<CommandSourceStack> context, boolean silent
    ) {
        return silent ? context.getSource().withSuppressedOutput() : context.getSource();
    }

    /**
     * Every {@code /zentaza} command requires gamemaster permission.
     */
    static boolean isAdmin(CommandSourceStack source) {
        // Used as the requires predicate on the root node, and it is package-visible so other code
        // can apply the same check.
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * Every multi-player command names its selector argument "players", so this one helper reads
     * the argument for all of them.
     */
    private static Collection<ServerPlayer> players(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        return EntityArgument.getPlayers(context, "players");
    }

    /**
     * Normalizes the typed name, refuses an empty result or the player's own account name, then
     * assigns it through ServerNicknames and turns the returned status into one chat line. It
     * returns 1 only on ACCEPTED. The secret flag is true when the command came in through the
     * silent branch.
     */
    private static int setNickname(
            CommandSourceStack source, ServerPlayer player, String typed, boolean secret
    ) {
        // Normalization can reject the input by giving back null, so the null check has to come
        // first. An input that normalizes to an empty string is refused with the same invalid-name
        // line.
        String nickname = Nickname.normalize(typed);
        if (nickname == null || nickname.isEmpty()) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.nickname.invalid",
                    "That is not a valid nickname: letters, digits, spaces and _ - . ' , "
                            + "only, at most 32 characters"
            ));
            return 0;
        }
        // The check uses the normalized form and String.equals, so it matches the account name
        // only in exactly the same case.
        if (nickname.equals(player.getScoreboardName())) {
            // The account name is refused as a nickname; reset is the way back to the
            // player's own nickname.
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.nickname.account_name",
                    "%s is that player's account name; to show their own nickname again,"
                            + " use reset",
                    nickname
            ));
            return 0;
        }
        // The success line shows result.nickname() rather than the local value, so it shows
        // whatever form the store reports back for the assigned name.
        ServerNicknameStore.Result result = ServerNicknames.assign(
                player, nickname, source.getTextName(), secret
        );
        switch (result.status()) {
            case ACCEPTED -> {
                source.sendSuccess(
                        () -> Component.translatableWithFallback(
                                "zentaza.command.nickname.set",
                                "%s now goes by %s",
                                player.getScoreboardName(),
                                result.nickname()
                        ), true
                );
                return 1;
            }
            // The UNCHANGED and TAKEN branches send their failure line and then fall out of the
            // switch to the shared return 0 after it.
            case UNCHANGED -> {
                source.sendFailure(Component.translatableWithFallback(
                        "zentaza.command.nickname.unchanged",
                        "%s already goes by %s",
                        player.getScoreboardName(),
                        result.nickname()
                ));
            }
            case TAKEN -> {
                source.sendFailure(Component.translatableWithFallback(
                        "zentaza.command.nickname.taken",
                        "%s reads like the name or nickname of another player",
                        nickname
                ));
            }
            // Any other status, including statuses this switch does not name, gets the generic
            // invalid-name line.
            default -> {
                source.sendFailure(Component.translatableWithFallback(
                        "zentaza.command.nickname.invalid",
                        "That is not a valid nickname: letters, digits, spaces and _ - . ' , "
                                + "only, at most 32 characters"
                ));
            }
        }
        return 0;
    }

    /**
     * Draws a random nickname for each selected player from the list file and reports how many got
     * one and how many did not. Both the success line and the shortfall line can appear for one
     * command. It returns the number of players named, so the command counts as failed only when
     * nobody got a name.
     */
    private static int randomNicknames(
            CommandSourceStack source, Collection<ServerPlayer> players, boolean secret
    ) {
        // The path is resolved again on each call, and the same path object is used both for
        // loading and for the file name shown in the messages.
        var file = poolFile();
        // An empty pool has nothing to give.
        List<String> pool = com.zentaza.mod.server.data.NicknamePool.load(file);
        if (pool.isEmpty()) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.nickname.random.empty",
                    "The nickname list %s has no valid names",
                    file.toString()
            ));
            return 0;
        }
        // assignRandom returns how many players actually received a name.
        // ThreadLocalRandom.current() is taken on the thread running the command.
        int named = ServerNicknames.assignRandom(
                players, pool, ThreadLocalRandom.current(), source.getTextName(), secret
        );
        // The shortfall is whatever the draw could not cover. For example, 5 selected players and
        // 3 named gives unnamed = 2, so the success line reads "Gave 3 players random nicknames"
        // and a second line reports that 2 players got no nickname.
        int unnamed = players.size() - named;
        if (named > 0) {
            if (players.size() == 1) {
                // A single player gets the set command's success line, with the name
                // that was drawn.
                ServerPlayer player = players.iterator().next();
                // The drawn name is not returned by assignRandom, so the single-player line reads
                // it back from the store by UUID after the assignment.
                String nickname = ServerNicknameStore.getInstance()
                        .assignedNickname(player.getUUID());
                source.sendSuccess(
                        () -> Component.translatableWithFallback(
                                "zentaza.command.nickname.set",
                                "%s now goes by %s",
                                player.getScoreboardName(),
                                nickname
                        ), true
                );
            } else {
                source.sendSuccess(
                        () -> Component.translatableWithFallback(
                                "zentaza.command.nickname.random.multiple",
                                "Gave %s players random nicknames",
                                named
                        ), true
                );
            }
        }
        // This check does not depend on named, so a draw that names nobody still reports the full
        // count as short.
        if (unnamed > 0) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.nickname.random.short",
                    "%s players got no nickname: no free name is left in %s",
                    unnamed,
                    file.toString()
            ));
        }
        return named;
    }

    /**
     * Removes admin-given nicknames from the selected players. The number removed decides which of
     * the reset.single, reset.multiple or reset.none lines report sends.
     */
    private static int resetNicknames(CommandSourceStack source, Collection<ServerPlayer> players) {
        int lifted = ServerNicknames.lift(players, source.getTextName());
        return report(
                source,
                players,
                lifted,
                "zentaza.command.nickname.reset",
                "%s shows their own nickname again",
                "%s players show their own nicknames again",
                "No admin gave these players a nickname"
        );
    }

    /**
     * Clears admin-given nicknames across the whole server that runs the command, not only the
     * online selection. It returns how many players were changed, so it returns 0 when there was
     * nothing to take back.
     */
    private static int resetAllNicknames(CommandSourceStack source) {
        int lifted = ServerNicknames.liftAll(source.getServer(), source.getTextName());
        if (lifted == 0) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.nickname.reset.none",
                    "No admin gave these players a nickname"
            ));
            return 0;
        }
        source.sendSuccess(
                () -> Component.translatableWithFallback(
                        "zentaza.command.nickname.reset.all",
                        "Took back every nickname admins gave (%s players)",
                        lifted
                ), true
        );
        return lifted;
    }

    /**
     * Removes the selected players' nicknames through ServerNicknames.clear and reports with the
     * clear.* keys. The none line is used when the returned count is 0.
     */
    private static int clearNicknames(CommandSourceStack source, Collection<ServerPlayer> players) {
        int cleared = ServerNicknames.clear(players, source.getTextName());
        return report(
                source,
                players,
                cleared,
                "zentaza.command.nickname.clear",
                "Removed the nicknames of %s",
                "Removed the nicknames of %s players",
                "These players have no nickname"
        );
    }

    /**
     * Lock and unlock share this handler: the flag goes to setLocked and also picks the lock.* or
     * unlock.* key family with its matching fallback texts.
     */
    private static int lockNicknames(
            CommandSourceStack source, Collection<ServerPlayer> players, boolean locked
    ) {
        int changed = ServerNicknames.setLocked(players, locked, source.getTextName());
        // The changed count covers only players whose lock state actually flipped, so locking
        // players who are all locked already gives 0 and the none line.
        return locked
                ? report(
                        source,
                        players,
                        changed,
                        "zentaza.command.nickname.lock",
                        "Locked the nickname of %s",
                        "Locked the nicknames of %s players",
                        "Their nicknames were locked already"
                )
                : report(
                        source,
                        players,
                        changed,
                        "zentaza.command.nickname.unlock",
                        "Unlocked the nickname of %s",
                        "Unlocked the nicknames of %s players",
                        "Their nicknames were not locked"
                );
    }

    /**
     * Sends one of three lines under a shared key prefix: key.none when nothing changed,
     * key.single with the player's name when exactly one player was selected, and otherwise
     * key.multiple with the changed count. For example, 4 selected and 3 changed gives "…multiple"
     * with 3. It returns changed unchanged as the command result.
     */
    private static int report(
            CommandSourceStack source,
            Collection<ServerPlayer> players,
            int changed,
            String key,
            String single,
            String multiple,
            String none
    ) {
        // The check on changed comes before the single-player branch, so one selected player who
        // was not changed gets the none line and not their name.
        if (changed == 0) {
            source.sendFailure(Component.translatableWithFallback(key + ".none", none));
        } else if (players.size() == 1) {
            // The name is read before the lambda is built, so the feedback supplier captures a
            // plain string.
            String name = players.iterator().next().getScoreboardName();
            source.sendSuccess(
                    () -> Component.translatableWithFallback(key + ".single", single, name), true
            );
        } else {
            source.sendSuccess(
                    () -> Component.translatableWithFallback(key + ".multiple", multiple, changed),
                    true
            );
        }
        return changed;
    }

    /**
     * The nickname list is a plain file in the platform config directory, looked up again on each
     * call so a config directory change is picked up.
     */
    private static Path poolFile() {
        return PlatformHelper.getConfigDirectory().resolve("zentaza-nicknames.txt");
    }

    // --- skins: the pool, the shows, taking back -------------------------------------

    private static CompletableFuture<Suggestions> suggestPoolSkins(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder
    ) {
        // Suggestions are built from the current pool on each request, so skins added or removed a
        // moment ago show up at once. SharedSuggestionProvider.suggest keeps only names that match
        // what has been typed so far.
        List<String> names = new ArrayList<>();
        for (PoolSkinEntry skin : ServerSkinAssignmentStore.getInstance().pool()) {
            names.add(skin.name());
        }
        return SharedSuggestionProvider.suggest(names, builder);
    }

    /**
     * Looks up a pool skin by its name and hands its id and model to ServerSkinAssignments.assign
     * for all selected players. A name missing from the pool stops the command before any
     * assignment is made.
     */
    private static int setSkin(
            CommandSourceStack source, Collection<ServerPlayer> players, String name
    ) {
        // A null result means no pool skin has this name, and this is the only failure handled
        // before assign is called.
        PoolSkinEntry skin = ServerSkinAssignmentStore.getInstance().poolSkin(name);
        if (skin == null) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.skin.unknown",
                    "The skin pool has no skin called %s",
                    name
            ));
            return 0;
        }
        ServerSkinAssignments.Outcome outcome = ServerSkinAssignments.assign(
                players, skin.skinId(), skin.model(), source.getTextName()
        );
        // The pool skin's name is passed as the detail argument, so both the single and the
        // multiple lines end with the skin name.
        return skinReport(
                source, players, outcome,
                "zentaza.command.skin.set",
                "%s now wears %s", "%s players now wear %s", skin.name()
        );
    }

    /**
     * Copies the skin that the source player currently shows onto every selected player. shownSkin
     * returns a two-element array: index 0 is passed where a skin id goes and index 1 where a
     * model goes, the same order setSkin uses with skinId() and model().
     */
    private static int copySkin(
            CommandSourceStack source, Collection<ServerPlayer> players, ServerPlayer from
    ) {
        // A null array means the source player shows no skin that can be copied, so nothing is
        // assigned and the command returns 0.
        String[] skin = ServerSkinAssignments.shownSkin(from.getUUID());
        if (skin == null) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.skin.copy.none",
                    "%s has no Quick Skin skin to copy",
                    from.getScoreboardName()
            ));
            return 0;
        }
        ServerSkinAssignments.Outcome outcome = ServerSkinAssignments.assign(
                players, skin[0], skin[1], source.getTextName()
        );
        return skinReport(
                source, players, outcome,
                "zentaza.command.skin.copy",
                "%s now wears the skin of %s", "%s players now wear the skin of %s",
                from.getScoreboardName()
        );
    }

    /**
     * Gives each selected player a random pool skin. The detail is null because no single skin
     * name applies, so skinReport builds the lines with the player name or the count alone.
     */
    private static int randomSkins(CommandSourceStack source, Collection<ServerPlayer> players) {
        ServerSkinAssignments.Outcome outcome = ServerSkinAssignments.assignRandom(
                players, ThreadLocalRandom.current(), source.getTextName()
        );
        return skinReport(
                source, players, outcome,
                "zentaza.command.skin.random",
                "%s now wears a random skin from the pool",
                "Gave %s players random skins from the pool",
                null
        );
    }

    /**
     * Shuffles skins among the selected players. The NOTHING status gets its own explanation here,
     * because skinReport would otherwise map it to the generic "Nothing changed" line.
     */
    private static int shuffleSkins(CommandSourceStack source, Collection<ServerPlayer> players) {
        ServerSkinAssignments.Outcome outcome = ServerSkinAssignments.shuffle(
                players, ThreadLocalRandom.current(), source.getTextName()
        );
        if (outcome.status() == SkinAdminStatus.NOTHING) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.skin.shuffle.none",
                    "Swapping needs at least two of these players with a Quick Skin skin"
                            + " of their own"
            ));
            return 0;
        }
        // Both fallbacks are the same sentence with a count slot, and with one selected player
        // skinReport puts that player's name into the slot.
        return skinReport(
                source, players, outcome,
                "zentaza.command.skin.shuffle",
                "Swapped the skins of %s players", "Swapped the skins of %s players",
                null
        );
    }

    /**
     * Takes admin-given skins back from the selected players. As with shuffle, NOTHING is caught
     * first so the reply names the real reason and not the generic line.
     */
    private static int resetSkins(CommandSourceStack source, Collection<ServerPlayer> players) {
        ServerSkinAssignments.Outcome outcome = ServerSkinAssignments.lift(
                players, source.getTextName()
        );
        if (outcome.status() == SkinAdminStatus.NOTHING) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.skin.reset.none",
                    "No admin gave these players a skin"
            ));
            return 0;
        }
        return skinReport(
                source, players, outcome,
                "zentaza.command.skin.reset",
                "%s wears their own skin again", "%s players wear their own skins again",
                null
        );
    }

    /**
     * Takes back every admin-given skin on the server. It returns outcome.count(), while the
     * per-selection commands go through skinReport, whose result is never below 1 on success.
     */
    private static int resetAllSkins(CommandSourceStack source) {
        ServerSkinAssignments.Outcome outcome = ServerSkinAssignments.liftAll(
                source.getServer(), source.getTextName()
        );
        if (outcome.status() == SkinAdminStatus.NOTHING) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.skin.reset.none",
                    "No admin gave these players a skin"
            ));
            return 0;
        }
        // Any status other than NOTHING reaches this success line, including failure statuses,
        // which are reported here with the count the outcome holds.
        source.sendSuccess(
                () -> Component.translatableWithFallback(
                        "zentaza.command.skin.reset.all",
                        "Took back every skin admins gave (%s players)",
                        outcome.count()
                ), true
        );
        return outcome.count();
    }

    // --- the pool itself --------------------------------------------------------------

    private static int listPool(CommandSourceStack source) {
        // The pool is read once into a local list, so the size in the message, the joined names
        // and the returned count all come from the same snapshot.
        List<PoolSkinEntry> pool = ServerSkinAssignmentStore.getInstance().pool();
        if (pool.isEmpty()) {
            source.sendFailure(poolEmpty());
            return 0;
        }
        List<String> names = new ArrayList<>();
        for (PoolSkinEntry skin : pool) {
            names.add(skin.name());
        }
        // Passing false keeps the listing with the caller and does not broadcast it to other
        // operators, unlike the commands that change state, which pass true.
        source.sendSuccess(
                () -> Component.translatableWithFallback(
                        "zentaza.command.skin.pool.list",
                        "Skin pool (%s): %s",
                        pool.size(),
                        String.join(", ", names)
                ), false
        );
        return pool.size();
    }

    /**
     * Adds the skin that a player currently shows to the pool under a new name. The name is
     * checked first, then the source skin is read, then the store reports whether the add worked
     * or why it was refused.
     */
    private static int addToPool(CommandSourceStack source, String name, ServerPlayer from) {
        if (!PoolSkinEntry.isValidName(name)) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.skin.pool.invalid_name",
                    "A pool skin's name uses letters, digits, _ - and . only, at most 32"
                            + " characters"
            ));
            return 0;
        }
        // This uses the same two-element id and model array as copySkin, and it is refused the
        // same way, with the copy.none line, when the player shows no skin.
        String[] skin = ServerSkinAssignments.shownSkin(from.getUUID());
        if (skin == null) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.skin.copy.none",
                    "%s has no Quick Skin skin to copy",
                    from.getScoreboardName()
            ));
            return 0;
        }
        ServerSkinAssignments.Outcome outcome = ServerSkinAssignments.addToPool(
                name, skin[0], skin[1], source.getTextName()
        );
        switch (outcome.status()) {
            case DONE -> {
                source.sendSuccess(
                        () -> Component.translatableWithFallback(
                                "zentaza.command.skin.pool.added",
                                "Added %s to the skin pool",
                                name
                        ), true
                );
                return 1;
            }
            case NAME_TAKEN -> {
                source.sendFailure(Component.translatableWithFallback(
                        "zentaza.command.skin.pool.taken",
                        "The skin pool already has a skin called %s, or that very skin",
                        name
                ));
                return 0;
            }
            // The capacity shown to the admin is the fixed number 64 passed as the message
            // argument, not a value read from the store.
            case POOL_FULL -> {
                source.sendFailure(Component.translatableWithFallback(
                        "zentaza.command.skin.pool.full",
                        "The skin pool is full (%s skins)",
                        64
                ));
                return 0;
            }
            // Any other status, such as NO_ROOM or MISSING_TEXTURE, is turned into text by the
            // shared failure mapping.
            default -> {
                source.sendFailure(failure(outcome.status()));
                return 0;
            }
        }
    }

    /**
     * Removes a pool skin by name. Every status except DONE is reported as an unknown skin name,
     * whatever the store's actual reason was.
     */
    private static int removeFromPool(CommandSourceStack source, String name) {
        ServerSkinAssignments.Outcome outcome = ServerSkinAssignments.removeFromPool(
                name, source.getTextName()
        );
        if (outcome.status() != SkinAdminStatus.DONE) {
            source.sendFailure(Component.translatableWithFallback(
                    "zentaza.command.skin.unknown",
                    "The skin pool has no skin called %s",
                    name
            ));
            return 0;
        }
        source.sendSuccess(
                () -> Component.translatableWithFallback(
                        "zentaza.command.skin.pool.removed",
                        "Removed %s from the skin pool",
                        name
                ), true
        );
        return 1;
    }

    /**
     * Asks ServerSkinAssignments to rebuild the pool from the skin folder, and reports through a
     * callback that receives the resulting skin count.
     */
    private static int reloadPool(CommandSourceStack source) {
        Path folder = skinFolder();
        // The reply is sent from inside the callback, on the source captured here, and not after
        // this call returns. A negative count signals that the folder could not be read, while
        // zero or more is the number of skins now in the pool.
        ServerSkinAssignments.reloadFolder(
                source.getServer(),
                folder,
                count -> {
                    if (count < 0) {
                        source.sendFailure(Component.translatableWithFallback(
                                "zentaza.command.skin.pool.reload_failed",
                                "The skin folder could not be read now; try again"
                        ));
                    } else {
                        source.sendSuccess(
                                () -> Component.translatableWithFallback(
                                        "zentaza.command.skin.pool.reloaded",
                                        "%s gave the skin pool %s skins",
                                        folder.toString(),
                                        count
                                ), true
                        );
                    }
                }
        );
        // The result is 1 whatever the callback later reports, so it only says the reload was
        // requested, not that it worked.
        return 1;
    }

    /**
     * Shared reporter for skin changes. Any status other than DONE becomes a failure line through
     * failure(), and otherwise it sends key.single with the player's name when one player was
     * selected, or key.multiple with outcome.count(). When detail is not null it is added as a
     * last format argument, such as the skin name.
     */
    private static int skinReport(
            CommandSourceStack source,
            Collection<ServerPlayer> players,
            ServerSkinAssignments.Outcome outcome,
            String key,
            String single,
            String multiple,
            String detail
    ) {
        // Checking the status first means a partly filled or empty outcome is never reported as a
        // success.
        if (outcome.status() != SkinAdminStatus.DONE) {
            source.sendFailure(failure(outcome.status()));
            return 0;
        }
        int count = outcome.count();
        // The choice between lines depends on how many players were selected, not on how many
        // changed, so one selected player always gets the single line.
        if (players.size() == 1) {
            String name = players.iterator().next().getScoreboardName();
            source.sendSuccess(
                    () -> detail == null
                            ? Component.translatableWithFallback(key + ".single", single, name)
                            : Component.translatableWithFallback(
                                    key + ".single", single, name, detail
                            ),
                    true
            );
        } else {
            source.sendSuccess(
                    () -> detail == null
                            ? Component.translatableWithFallback(
                                    key + ".multiple", multiple, count
                            )
                            : Component.translatableWithFallback(
                                    key + ".multiple", multiple, count, detail
                            ),
                    true
            );
        }
        // A DONE outcome counts as success even with a count of 0: for example, DONE with count 0
        // returns max(0, 1) = 1, and count 3 returns 3.
        return Math.max(count, 1);
    }

    /**
     * Turns a store status into the admin-facing failure text. POOL_EMPTY reuses poolEmpty so its
     * message carries the skin folder path.
     */
    private static Component failure(SkinAdminStatus status) {
        return switch (status) {
            case POOL_EMPTY -> poolEmpty();
            case NO_ROOM -> Component.translatableWithFallback(
                    "zentaza.command.skin.no_room",
                    "The server has no room to keep more skins loaded"
            );
            case MISSING_TEXTURE -> Component.translatableWithFallback(
                    "zentaza.command.skin.missing",
                    "The server no longer holds that skin"
            );
            case NOTHING -> Component.translatableWithFallback(
                    "zentaza.command.skin.nothing",
                    "Nothing changed"
            );
            // This branch catches every status not listed above, including ones the commands
            // handle elsewhere, such as NAME_TAKEN.
            default -> Component.translatableWithFallback(
                    "zentaza.command.skin.invalid",
                    "That skin cannot be given"
            );
        };
    }

    /**
     * Builds the empty-pool message. It is used both by listPool and by the POOL_EMPTY failure,
     * and it names the folder path so the admin knows where PNG files can go.
     */
    private static Component poolEmpty() {
        return Component.translatableWithFallback(
                "zentaza.command.skin.pool.empty",
                "The skin pool is empty: add skins from the Player skins panel, with"
                        + " /zentaza skin pool add, or as PNG files in %s",
                skinFolder().toString()
        );
    }

    /**
     * The skin folder sits beside the nickname file in the platform config directory and is
     * resolved again on each call, both for reloads and for the empty-pool message.
     */
    private static Path skinFolder() {
        return PlatformHelper.getConfigDirectory().resolve("zentaza-skins");
    }
}
