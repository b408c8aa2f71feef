// Stand-in for Brigadier's dispatcher: walks a typed line through the node tree, honouring each
// node's requirement, to run it or to list suggestions for its last word.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CommandDispatcher<S> {

    /**
     * The root here is an empty-named literal; Brigadier uses a distinct root node type.
     */
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(final String input, final S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        // Each node takes exactly one space-separated word; Brigadier reads the line with a string
        // reader, where types such as greedy strings take several words.
        for (String word : input.trim().split(" +")) {
            node = step(node, word, context);
            if (node == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /** Suggestions for the last, possibly empty, word of a partial line. */
    public List<String> suggest(final String input, final S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        for (int index = 0; index < words.length - 1 && node != null; index++) {
            node = step(node, words[index], context);
        }
        List<String> result = new ArrayList<>();
        if (node == null) {
            return result;
        }
        String last = words[words.length - 1];
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S>) {
                result.add(child.getName());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                result.addAll(argument.getCustomSuggestions()
                        .getSuggestions(context, new SuggestionsBuilder()).join().getList());
            }
        }
        result.removeIf(text -> !text.toLowerCase(Locale.ROOT).startsWith(last.toLowerCase(Locale.ROOT)));
        return result;
    }

    /** Literals first, then arguments whose type accepts the word. */
    private CommandNode<S> step(final CommandNode<S> node, final String word, final CommandContext<S> context) {
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> && child.getName().equals(word) && child.canUse(context.getSource())) {
                return child;
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(context.getSource())) {
                try {
                    context.put(argument.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException ignored) {
                    // try the next argument node
                }
            }
        }
        return null;
    }
}
