/*
 * Shares one Gson instance that writes null fields explicitly and indents its output, used by the
 * session storage for reading and writing.
 */
package org.braretec.downAuth.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Centralised Gson instance.
 */
public final class JsonUtils {
    private JsonUtils() {}

    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .create();

    public static Gson gson() {
        return GSON;
    }
}
