package com.model.cjx.common;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

public class JsonParser {

    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /**
     * Parses the value under key; null when the key is missing. A text value is returned as it is for
     * the String type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String key, JSONObject json, Type type) throws JSONException {
        if (!json.has(key)) {
            return null;
        }
        Object value = json.get(key);
        if (type == String.class && value instanceof String) {
            return (T) value;
        }
        return gson.fromJson(value.toString(), type);
    }
}
