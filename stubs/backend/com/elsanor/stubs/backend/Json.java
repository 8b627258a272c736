// A replacement for the app's REST backend, for tests and local runs: reading request bodies.
package com.elsanor.stubs.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values out of request bodies. The app puts java.util Maps and Lists into org.json
 * objects with put(String, Object); Android's org.json writes those with toString(), so a body
 * can hold "story":"{title=Trip, elements=[{layout_type=full}]}" or "ids":"[4, 7]" where a
 * JSON object or array is meant. Both that form and real JSON are accepted here.
 */
final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static JSONObject obj(JSONObject o, String key) {
        Object v = value(o, key);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    static JSONArray arr(JSONObject o, String key) {
        Object v = value(o, key);
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    /** The non-empty strings of an array value; a single scalar counts as a list of one. */
    static List<String> strings(JSONObject o, String key) {
        List<String> out = new ArrayList<>();
        Object v = value(o, key);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int n = 0; n < a.length(); n++) {
                String x = a.optString(n).trim();
                if (!x.isEmpty() && !x.equals("null")) {
                    out.add(x);
                }
            }
        } else if (v != null && v != JSONObject.NULL && !v.toString().trim().isEmpty()) {
            out.add(v.toString().trim());
        }
        return out;
    }

    static String str(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        return v == null || v == JSONObject.NULL || v.toString().equals("null") ? null : v.toString();
    }

    private static Object value(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        if (v instanceof String) {
            String t = ((String) v).trim();
            if (t.startsWith("{") || t.startsWith("[")) {
                try {
                    Json p = new Json(t);
                    return p.value((char) 0);
                } catch (RuntimeException e) {
                    return v;
                }
            }
        }
        return v;
    }

    // -- the toString() form: {k=v, k2=[a, b]}; strings are unquoted, so a scalar ends where the
    // next ", key=" (in a map) or ", " (in a list) or the closing bracket begins.

    private Object value(char end) throws JSONException {
        if (i < s.length() && s.charAt(i) == '{') {
            return map();
        }
        if (i < s.length() && s.charAt(i) == '[') {
            return list();
        }
        int j = i;
        while (j < s.length()) {
            char c = s.charAt(j);
            if (end == '}' && ((s.startsWith(", ", j) && keyAt(j + 2)) || (c == '}' && closes(j + 1)))) {
                break;
            }
            if (end == ']' && (s.startsWith(", ", j) || (c == ']' && closes(j + 1)))) {
                break;
            }
            j++;
        }
        String v = s.substring(i, j);
        i = j;
        return v.equals("null") ? JSONObject.NULL : v;
    }

    private JSONObject map() throws JSONException {
        JSONObject o = new JSONObject();
        i++;
        while (i < s.length() && s.charAt(i) != '}') {
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                throw new IllegalArgumentException("no '='");
            }
            String key = s.substring(i, eq).trim();
            i = eq + 1;
            Object v = value('}');
            if (v != JSONObject.NULL) {
                o.put(key, v);
            }
            if (s.startsWith(", ", i)) {
                i += 2;
            } else if (i < s.length() && s.charAt(i) != '}') {
                throw new IllegalArgumentException("bad map");
            }
        }
        i++;
        return o;
    }

    private JSONArray list() throws JSONException {
        JSONArray a = new JSONArray();
        i++;
        while (i < s.length() && s.charAt(i) != ']') {
            a.put(value(']'));
            if (s.startsWith(", ", i)) {
                i += 2;
            } else if (i < s.length() && s.charAt(i) != ']') {
                throw new IllegalArgumentException("bad list");
            }
        }
        i++;
        return a;
    }

    private boolean closes(int k) {
        return k >= s.length() || ",]}".indexOf(s.charAt(k)) >= 0;
    }

    private boolean keyAt(int k) {
        int j = k;
        while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
            j++;
        }
        return j > k && j < s.length() && s.charAt(j) == '=';
    }
}
