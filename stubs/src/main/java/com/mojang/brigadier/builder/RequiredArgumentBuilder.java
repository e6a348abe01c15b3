// Stand-in for Brigadier's RequiredArgumentBuilder: a named argument of some type, with its suggestions.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * An argument that consumes no text fails to match here, whereas Brigadier's node keeps whatever
 * its type returns. Suggestions here wait on the provider's future and drop its
 * CommandSyntaxException instead of returning that future.
 */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;
    private SuggestionProvider<S> suggestionsProvider;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) {
        this.suggestionsProvider = provider;
        return this;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public boolean parse(StringReader reader, CommandContext<S> context) {
        int start = reader.getCursor();
        T value = this.type.parse(reader);
        if (reader.getCursor() == start) {
            return false;
        }
        context.withArgument(this.name, value);
        return true;
    }

    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (this.suggestionsProvider != null) {
            try {
                this.suggestionsProvider.getSuggestions(context, builder).join();
            } catch (CommandSyntaxException ignored) {
                // No suggestions from a provider that cannot answer.
            }
        }
    }
}
