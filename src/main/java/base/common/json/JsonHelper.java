/*
 * Wraps org.json for parsing, for reading nested values by slash path and for writing, and turns
 * org.json's JSONException into IllegalArgumentException. The readers return null instead of
 * throwing when the object is null or a value is missing or has the wrong type. getObject and
 * getArray both walk the path through findNode and then check the node's type.
 */
package base.common.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** org.json helpers; a path names nested objects as "a/b". */
public class JsonHelper {
    public static JSONObject parse(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Object findNode(JSONObject json, String path) {
        if (json == null) return null;
        Object node = json;
        // Each path part must step into an object. For {"a":{"b":1}}, "a/b" gives 1, while on
        // {"a":1} the second step meets a number and the result is null.
        for (String name : path.split("/")) {
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(name);
        }
        return node;
    }

    public static JSONObject getObject(JSONObject json, String path) {
        Object node = findNode(json, path);
        return node instanceof JSONObject ? (JSONObject) node : null;
    }

    public static JSONArray getArray(JSONObject json, String path) {
        Object node = findNode(json, path);
        return node instanceof JSONArray ? (JSONArray) node : null;
    }

    public static JSONObject getChild(JSONObject json, String name, boolean create) {
        // optJSONObject also gives null for a value that is not an object, so with create a string
        // or number under that name is replaced by an empty object.
        JSONObject child = json.optJSONObject(name);
        if (child == null && create) {
            child = new JSONObject();
            put(json, name, child);
        }
        return child;
    }

    public static String getAttribute(JSONObject json, String name) {
        // isNull is true both for a missing key and for an explicit JSON null.
        if (json == null || json.isNull(name)) return null;
        return json.optString(name, null);
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void replace(JSONObject json, String key, Object value) {
        remove(json, key);
        put(json, key, value);
    }

    public static void remove(JSONObject json, String key) {
        json.remove(key);
    }

    public static String toJsonString(JSONObject json) {
        return json == null ? null : json.toString();
    }

    public static String stringify(JSONObject json) {
        return toJsonString(json);
    }
}
