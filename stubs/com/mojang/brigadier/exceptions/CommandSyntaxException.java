// Stand-in for Brigadier's syntax error: a line the tree cannot take.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(final String message) {
        super(message);
    }
}
