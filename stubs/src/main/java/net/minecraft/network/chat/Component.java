// Stand-in for the host (Minecraft), written from the mod's calls: a chat text, literal or translated (French
// from assets/<ns>/lang/fr_fr.json on the classpath, else the key with its arguments), with appended parts.
// Styles are accepted and ignored.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.ChatFormatting;

public final class Component {
    private static final Map<String, Map<String, String>> LANG = new HashMap<>();

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, null);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public Component append(Component part) {
        siblings.add(part);
        return this;
    }

    public Component withStyle(ChatFormatting style) {
        return this;
    }

    /** The plain text, with its appended parts. */
    public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : translate());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public String toString() { return getString(); }

    private String translate() {
        String[] shown = new String[args.length];
        for (int i = 0; i < args.length; i++)
            shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        String pattern = lookup(key);
        // For an unknown key the game shows just the key; here its arguments follow in
        // parentheses, as in key(1, 2).
        if (pattern == null) return args.length == 0 ? key : key + "(" + String.join(", ", shown) + ")";
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            int j = i + 1;
            int index = -1;
            int digits = j;
            while (digits < pattern.length() && Character.isDigit(pattern.charAt(digits))) digits++;
            if (digits > j && digits + 1 < pattern.length() && pattern.charAt(digits) == '$' && pattern.charAt(digits + 1) == 's') {
                index = Integer.parseInt(pattern.substring(j, digits)) - 1;
                i = digits + 1;
            } else if (pattern.charAt(j) == 's') {
                index = next++;
                i = j;
            } else if (pattern.charAt(j) == '%') {
                out.append('%');
                i = j;
                continue;
            } else {
                out.append(c);
                continue;
            }
            // An argument index out of range gives empty text here; the game instead shows the
            // whole pattern unformatted.
            out.append(index >= 0 && index < shown.length ? shown[index] : "");
        }
        return out.toString();
    }

    /** The French text of a key, looked for in the lang file of each namespace the key names. */
    private static String lookup(String key) {
        // Each dot-separated part of the key is tried as a namespace, then minecraft; the game
        // merges every language file into one table.
        List<String> spaces = new ArrayList<>(List.of(key.split("\\.")));
        spaces.add("minecraft");
        for (String ns : spaces) {
            String s = lang(ns).get(key);
            if (s != null) return s;
        }
        return null;
    }

    private static synchronized Map<String, String> lang(String ns) {
        return LANG.computeIfAbsent(ns, n -> {
            Map<String, String> m = new HashMap<>();
            if (!n.matches("[a-z0-9_.-]+")) return m;
            InputStream in = Component.class.getClassLoader().getResourceAsStream("assets/" + n + "/lang/fr_fr.json");
            if (in == null) return m;
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
                    m.put(e.getKey(), e.getValue().getAsString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return m;
        });
    }
}
