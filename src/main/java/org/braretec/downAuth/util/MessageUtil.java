/*
 * Turns text using '&' colour and format codes into Adventure components through one shared legacy
 * serializer.
 */
package org.braretec.downAuth.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Utility for converting '&' style colour codes to Component. */
public final class MessageUtil {

    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    private MessageUtil() {}

    public static Component colorize(String s) {
        // Null input yields an empty component instead of failing.
        if (s == null) return Component.empty();
        return SERIALIZER.deserialize(s);
    }
}
