/*
 * Hands out one shared Gson instance with default settings.
 */
package com.brirolor.code.utils;

import com.google.gson.Gson;

public class GsonUtil {

    private static final Gson GSON = new Gson();

    private GsonUtil() {}

    public static Gson getGson() {
        return GSON;
    }
}
