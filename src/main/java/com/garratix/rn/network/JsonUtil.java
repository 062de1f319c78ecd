/*
 * Serializes a string-keyed map to a JSON string with a fresh Gson instance.
 */
package com.garratix.rn.network;

import com.google.gson.Gson;

import java.util.Map;

class JsonUtil {
    public static String toJson(Map<String, Object> map) {
        return new Gson().toJson(map);
    }
}
