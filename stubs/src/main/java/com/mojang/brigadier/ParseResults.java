// Stand-in for Brigadier's ParseResults: the parsed context, the reader and the parse error, if any.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Carries one error, where Brigadier keeps a map of errors per node.
 */
public record ParseResults<S>(CommandContext<S> getContext, StringReader getReader, CommandSyntaxException error) {
}
