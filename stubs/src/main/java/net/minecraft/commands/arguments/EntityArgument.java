// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: one player or several, typed
// as a player name or a selector (@a every player, @s the source's player, @r a random player);
// resolved against the players online when the command runs, with "No player was found" when none match.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** What was typed: a player name, or a selector letter after '@'. */
    public record Selector(String text) {
        List<ServerPlayer> find(CommandSourceStack source) {
            List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
            List<ServerPlayer> found = new ArrayList<>();
            // No permission check in this stub; Minecraft refuses selectors to a source below
            // permission level 2.
            switch (text) {
                case "@a" -> found.addAll(online);
                case "@s" -> { if (source.getPlayer() != null) found.add(source.getPlayer()); }
                case "@r" -> { if (!online.isEmpty()) found.add(online.get(ThreadLocalRandom.current().nextInt(online.size()))); }
                default -> {
                    for (ServerPlayer player : online) {
                        if (player.getScoreboardName().equalsIgnoreCase(text)) found.add(player);
                    }
                }
            }
            return found;
        }
    }

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() { return new EntityArgument(true); }
    public static EntityArgument players() { return new EntityArgument(false); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return getPlayers(context, name).iterator().next();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.startsWith("@")) {
            // Only @a, @s and @r are known in this stub, with no bracketed options; Minecraft also
            // takes @p and @e, and a UUID in place of a name.
            if (!text.equals("@a") && !text.equals("@s") && !text.equals("@r")) {
                throw new CommandSyntaxException("Unknown selector type '" + text + "'", reader.getString(), start);
            }
            if (single && text.equals("@a")) {
                throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one",
                        reader.getString(), start);
            }
        } else if (text.isEmpty()) {
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return new Selector(text);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> candidates = new ArrayList<>(single ? List.of("@r", "@s") : List.of("@a", "@r", "@s"));
        if (context.getSource() instanceof SharedSuggestionProvider source) candidates.addAll(source.getOnlinePlayerNames());
        return SharedSuggestionProvider.suggest(candidates, builder);
    }
}
