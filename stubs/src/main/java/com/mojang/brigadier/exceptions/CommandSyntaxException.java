// Stand-in for the host (Brigadier), written from the mod's calls: a command line that cannot be run, with where.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }

    /** The message followed by the line up to the faulty place. */
    public CommandSyntaxException(String message, StringReader where) {
        super(message + " at position " + where.getCursor() + ": "
                + where.getString().substring(0, Math.min(where.getCursor(), where.getString().length())) + "<--[HERE]");
    }
}
