// A replacement for the app's REST backend, for tests and local runs: reading request bodies.
package com.elsanor.stubs.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads values out of request bodies, which are plain JSON: a value of another kind than the one meant is a bad request. */
final class Json {

    private Json() {
    }

    static JSONObject obj(JSONObject o, String key) {
        return value(o, key, JSONObject.class, "object");
    }

    static JSONArray arr(JSONObject o, String key) {
        return value(o, key, JSONArray.class, "array");
    }

    /** The non-empty strings of an array value. */
    static List<String> strings(JSONObject o, String key) {
        List<String> out = new ArrayList<>();
        JSONArray a = arr(o, key);
        for (int n = 0; a != null && n < a.length(); n++) {
            String x = a.optString(n).trim();
            if (!x.isEmpty() && !x.equals("null")) {
                out.add(x);
            }
        }
        return out;
    }

    static String str(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        return v == null || v == JSONObject.NULL || v.toString().equals("null") ? null : v.toString();
    }

    private static <T> T value(JSONObject o, String key, Class<T> type, String kind) {
        Object v = o == null ? null : o.opt(key);
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        if (!type.isInstance(v)) {
            throw new Routes.Fail(400, "\"" + key + "\" must be a JSON " + kind + ".");
        }
        return type.cast(v);
    }
}
