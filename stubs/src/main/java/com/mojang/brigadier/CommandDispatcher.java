// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree, parses a
// typed line (without the slash) down the branches the source may use, runs the branch reached,
// and suggests completions for the word being typed.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    /** How far a line parsed: the last node read, its parent and start, the arguments, any error. */
    private record Parse<S>(CommandNode<S> node, CommandNode<S> parent, int start, int cursor,
                            Map<String, Object> arguments, CommandSyntaxException error) {
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(input, source);
        if (parse.cursor() < input.length()) {
            if (parse.error() != null) throw parse.error();
            throw new CommandSyntaxException(parse.node() == root
                    ? "Unknown or incomplete command, see below for error"
                    : "Incorrect argument for command", input, parse.cursor() + (parse.node() == root ? 0 : 1));
        }
        if (parse.node().getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.cursor());
        }
        return parse.node().getCommand().run(new CommandContext<>(source, input, parse.arguments()));
    }

    /** Completions for the word at the end of the line, from the branches the source may use. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Takes the raw line and source and parses them again, where Brigadier's
        // getCompletionSuggestions takes the ParseResults of an earlier parse.
        Parse<S> parse = parse(input, source);
        CommandNode<S> from;
        int start;
        if (parse.cursor() == input.length() && parse.parent() != null) {
            from = parse.parent();
            start = parse.start();
        } else {
            from = parse.node();
            start = from == root ? parse.cursor() : parse.cursor() + 1;
        }
        if (start > input.length()) return Suggestions.empty();
        CommandContext<S> context = new CommandContext<>(source, input, parse.arguments());
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                // Waits for each provider in turn, so the future returned below is already
                // complete, while Brigadier combines the providers' futures without waiting on
                // them.
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // a provider that cannot suggest here offers nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(start, all));
    }

    private Parse<S> parse(String input, S source) {
        return descend(root, null, 0, new StringReader(input), source, new LinkedHashMap<>());
    }

    /** Tries every usable child after {@code node} (read up to the reader) and keeps the furthest parse. */
    private Parse<S> descend(CommandNode<S> node, CommandNode<S> parent, int start, StringReader reader,
                             S source, Map<String, Object> arguments) {
        Parse<S> best = new Parse<>(node, parent, start, reader.getCursor(), arguments, null);
        int childStart = reader.getCursor();
        if (node != root) {
            if (!reader.canRead(2)) return best;
            childStart++;
        } else if (!reader.canRead()) {
            return best;
        }
        StringReader at = new StringReader(reader);
        at.setCursor(childStart);
        for (CommandNode<S> child : node.relevantChildren(at)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(at);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            Parse<S> candidate;
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            input(r), r.getCursor());
                }
                candidate = descend(child, node, childStart, r, source, args);
            } catch (CommandSyntaxException e) {
                candidate = new Parse<>(node, parent, start, reader.getCursor(), arguments, e);
            }
            if (candidate.cursor() > best.cursor() || candidate.cursor() == best.cursor() && best.error() == null
                    && candidate.error() != null) {
                best = candidate;
            }
        }
        return best;
    }

    private static String input(StringReader reader) {
        return reader.getString();
    }
}
