// Stand-in for Brigadier's ArgumentType: reads one argument from the command text.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public interface ArgumentType<T> {
    /**
     * Declares no CommandSyntaxException, which Brigadier's parse throws.
     */
    T parse(StringReader reader);
}
