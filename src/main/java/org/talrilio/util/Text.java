package org.talrilio.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** MiniMessage formatting helpers backed by Adventure. */
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private Text() {}

    public static Component parse(final String input) {
        // A null input parses as empty text.
        return MINI.deserialize(input == null ? "" : input);
    }

    /**
     * Parse a message carrying <name> placeholders built from alternating
     * key/value pairs. Values are inserted as unparsed text, so player names
     * and details can never inject formatting tags.
     */
    public static Component parse(final String input, final Object... placeholders) {
        // With no pairs, no resolver is built and the plain parse is used.
        if (placeholders.length == 0) {
            return parse(input);
        }
        List<TagResolver> resolvers = new ArrayList<>(placeholders.length / 2);
        // Keys and values come in pairs, and a trailing key with no value is ignored.
        for (int index = 0; index + 1 < placeholders.length; index += 2) {
            resolvers.add(Placeholder.unparsed(String.valueOf(placeholders[index]),
                    String.valueOf(placeholders[index + 1])));
        }
        return MINI.deserialize(input == null ? "" : input,
                TagResolver.resolver(resolvers));
    }

    public static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Replace <key> placeholders with the string values from alternating
     * key/value pairs.
     */
    public static String fill(final String input, final Object... placeholders) {
        String result = input == null ? "" : input;
        for (int index = 0; index + 1 < placeholders.length; index += 2) {
            // Pairs are applied in order, and each key is replaced everywhere. A value that
            // contains a later key is itself replaced. For example, fill("<a>", "a", "<b>", "b",
            // "x") gives "x".
            result = result.replace("<" + placeholders[index] + ">",
                    String.valueOf(placeholders[index + 1]));
        }
        return result;
    }

    public static String round(final double value, final int digits) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the server locale is. For
        // example, round(3.14159, 2) gives "3.14".
        return String.format(Locale.ROOT, "%." + digits + "f", value);
    }
}
