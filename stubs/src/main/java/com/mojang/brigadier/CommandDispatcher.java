// Stand-in for Brigadier's CommandDispatcher: parses literals and string arguments word by word,
// hides nodes whose requirement fails, runs the reached node's command and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * This parser walks children in the order they were registered and takes the first one that
 * matches, whereas Brigadier tries a literal of the typed name before any argument. Here register
 * returns nothing, and completions come back directly rather than as a CompletableFuture as in the
 * library.
 */
public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        this.root.then(command);
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = this.root;
        CommandSyntaxException error = null;
        while (reader.canRead()) {
            if (node != this.root) {
                reader.setCursor(reader.getCursor() + 1);
            }
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                reader.setCursor(start);
                if (child.canUse(source) && child.parse(reader, context)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                reader.setCursor(start);
                error = new CommandSyntaxException("Unknown or incomplete command: " + command);
                break;
            }
            node = next;
        }
        context.setNode(node);
        return new ParseResults<>(context, reader, error);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error() != null) {
            throw parse.error();
        }
        Command<S> command = parse.getContext().getNode().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + parse.getReader().getString());
        }
        return command.run(parse.getContext());
    }

    /** Completions for the last, partly typed word of the parsed text. */
    public Suggestions getCompletionSuggestions(ParseResults<S> parse) {
        String text = parse.getReader().getString();
        int start = text.lastIndexOf(' ') + 1;
        S source = parse.getContext().getSource();
        ParseResults<S> before = this.parse(text.substring(0, Math.max(0, start - 1)), source);
        SuggestionsBuilder builder = new SuggestionsBuilder(text, start);
        if (before.error() == null) {
            for (ArgumentBuilder<S, ?> child : before.getContext().getNode().getChildren()) {
                if (child.canUse(source)) {
                    child.listSuggestions(before.getContext(), builder);
                }
            }
        }
        return builder.build();
    }
}
