/* Replacement of the maker's JSON library (not part of this project), handing on to Gson. */
package com.youdao.yjson;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class YJson {
    private static final Gson GSON = new Gson();

    /** The object the JSON text describes; null for null or malformed text. */
    public static <T> T getObj(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
