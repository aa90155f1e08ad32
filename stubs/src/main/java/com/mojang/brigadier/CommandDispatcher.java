// Stand-in for the host (Brigadier), written from the mod's calls: the command tree; parses a line word by word
// down the tree (literal children before arguments, skipping nodes the source may not use, backtracking on a
// dead end) and runs the command of the node reached at the end of the line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    /** Parses the line (without a leading slash) and runs its command; the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new LinkedHashMap<>();
        Parse<S> p = walk(root, reader, args, source);
        if (p.error != null) throw p.error;
        return p.node.getCommand().run(new CommandContext<>(source, p.args));
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> args, CommandSyntaxException error, int cursor) {
    }

    private Parse<S> walk(CommandNode<S> node, StringReader reader, Map<String, Object> args, S source) {
        if (!reader.canRead()) {
            if (node != root && node.getCommand() != null) return new Parse<>(node, args, null, reader.getCursor());
            return fail("Unknown or incomplete command", reader);
        }
        if (node != root) {
            if (reader.peek() != ' ') return fail("Expected whitespace to end one argument", reader);
            reader.skip();
        }
        int start = reader.getCursor();
        Parse<S> best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            Parse<S> p;
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    p = fail("Incorrect argument for command", reader);
                } else {
                    Map<String, Object> more = new LinkedHashMap<>(args);
                    if (!child.isLiteral()) more.put(child.getName(), value);
                    p = walk(child, reader, more, source);
                }
            } catch (CommandSyntaxException e) {
                reader.setCursor(start);
                if (child.isLiteral()) continue; // not this word
                p = new Parse<>(null, null, e, start);
            }
            if (p.error == null) return p;
            if (best == null || p.cursor > best.cursor) best = p;
            reader.setCursor(start);
            if (child.isLiteral()) break; // a literal that matched is the only way on
        }
        return best != null ? best : fail("Unknown or incomplete command", reader);
    }

    private static <S> Parse<S> fail(String message, StringReader reader) {
        return new Parse<>(null, null, new CommandSyntaxException(message, reader), reader.getCursor());
    }
}
