// Stand-in for Mojang's Brigadier: only what modroster and the stand-in server call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** Holds the root literals; runs and completes input split into words on single spaces. */
public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /** Adds a root literal. A later root with the same name replaces the earlier one. */
    public void register(LiteralArgumentBuilder<S> command) {
        // Brigadier instead merges a root of the same name into the existing node, so both sets of
        // children stay usable.
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new LinkedHashMap<>();
        ArgumentBuilder<S, ?> node = walk(Arrays.asList(input.split(" ", -1)), source, args);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN);
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int lastSpace = input.lastIndexOf(' ');
        int start = lastSpace + 1;
        String partial = input.substring(start).toLowerCase(Locale.ROOT);
        List<String> complete = lastSpace < 0 ? List.of() : Arrays.asList(input.substring(0, lastSpace).split(" ", -1));
        Map<String, Object> args = new LinkedHashMap<>();
        ArgumentBuilder<S, ?> node;
        try {
            node = walk(complete, source, args);
        } catch (CommandSyntaxException e) {
            return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }

        List<CompletableFuture<Suggestions>> parts = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : childrenOf(node)) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(partial)) {
                    parts.add(CompletableFuture.completedFuture(new Suggestions(List.of(literal.getLiteral()))));
                }
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                @SuppressWarnings("unchecked") // child came from this dispatcher's tree, so its source type is S
                SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                if (provider == null) {
                    continue;
                }
                try {
                    parts.add(provider.getSuggestions(new CommandContext<>(source, args),
                            new SuggestionsBuilder(input, start)).exceptionally(e -> new Suggestions(List.of())));
                } catch (CommandSyntaxException e) {
                    // A provider that cannot suggest anything here just adds nothing.
                }
            }
        }
        // Duplicate texts are dropped and first-seen order is kept, while Brigadier sorts merged
        // suggestions case-insensitively.
        return CompletableFuture.allOf(parts.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
            Set<String> texts = new LinkedHashSet<>();
            for (CompletableFuture<Suggestions> part : parts) {
                texts.addAll(part.join().getList());
            }
            return new Suggestions(new ArrayList<>(texts));
        });
    }

    /**
     * Follows the tokens down from the roots, putting parsed argument values into args. Returns the
     * node reached, or null for the root itself when there are no tokens.
     */
    private ArgumentBuilder<S, ?> walk(List<String> tokens, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = null;
        for (String token : tokens) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : childrenOf(node)) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(token)
                        && child.canUse(source)) {
                    next = child;
                    break;
                }
            }
            CommandSyntaxException argumentError = null;
            if (next == null) {
                for (ArgumentBuilder<S, ?> child : childrenOf(node)) {
                    if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.canUse(source)) {
                        try {
                            Object value = argument.getType().parse(token);
                            args.put(argument.getName(), value);
                            next = child;
                            break;
                        } catch (CommandSyntaxException e) {
                            if (argumentError == null) {
                                argumentError = e;
                            }
                        }
                    }
                }
            }
            if (next == null) {
                throw argumentError != null ? argumentError : new CommandSyntaxException(UNKNOWN);
            }
            node = next;
        }
        return node;
    }

    private List<ArgumentBuilder<S, ?>> childrenOf(ArgumentBuilder<S, ?> node) {
        return node == null ? new ArrayList<>(roots.values()) : node.getChildren();
    }
}
