// Stand-in for Brigadier's string argument: here one unquoted word of letters, digits and _-.+
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {

    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(final CommandContext<?> context, final String name) {
        return context.getArgument(name, String.class);
    }

    /**
     * Parses a whole word at once; Brigadier's types parse from a string reader instead.
     */
    @Override
    public String parse(final String word) throws CommandSyntaxException {
        if (!word.matches("[0-9A-Za-z_.+-]+")) {
            throw new CommandSyntaxException("Invalid word: " + word);
        }
        return word;
    }
}
