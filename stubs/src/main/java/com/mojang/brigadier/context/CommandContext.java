// Stand-in for Brigadier's CommandContext: the source, the parsed arguments and the command to run.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;

/**
 * A value of the wrong type throws ClassCastException here, whereas Brigadier's getArgument throws
 * IllegalArgumentException.
 */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments = new HashMap<>();
    private ArgumentBuilder<S, ?> node;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return this.source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = this.arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        return type.cast(value);
    }

    public void withArgument(String name, Object value) {
        this.arguments.put(name, value);
    }

    /** The last node the input reached. */
    public ArgumentBuilder<S, ?> getNode() {
        return this.node;
    }

    public void setNode(ArgumentBuilder<S, ?> node) {
        this.node = node;
    }
}
