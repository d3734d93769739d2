/*
 * Null-safe reads and writes on org.json objects and arrays, plus conversion of a Bundle to JSON.
 * Reads go through getObjectValue, which treats a null object, null key, missing key and JSON null
 * alike as null. Typed readers then apply the caller's default. Writes funnel through putValue,
 * which rethrows JSONException as IllegalArgumentException via unchecked. Boolean reads reuse
 * BundleUtils.toBoolean for text values, after handling numbers here.
 */
package util;

import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe reads and writes of JSON values: a missing object, key or a value of another type
 * gives the default, and parse or write failures come out unchecked.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Keeps the original exception as the cause so its stack trace is not lost.
     */
    private static RuntimeException unchecked(JSONException e) {
        return new IllegalArgumentException(e.getMessage(), e);
    }

    // ---- parsing ----

    public static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    /** The JSON object of the text, or null when the text is no JSON object. */
    public static JSONObject parseObject(String text) {
        // Unlike parse, a parse failure yields null instead of an exception.
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject parseJsonObject(String text) {
        return parse(text);
    }

    /**
     * The only parser here that leaves the checked JSONException to the caller.
     */
    public static JSONObject toJsonObject(String text) throws JSONException {
        return new JSONObject(text);
    }

    public static JSONArray parseJsonArray(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    public static String serialize(JSONObject json, boolean pretty) {
        if (json == null) {
            return null;
        }
        if (!pretty) {
            return json.toString();
        }
        try {
            // The argument 2 indents each nesting level by two spaces.
            return json.toString(2);
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    // ---- reads ----

    public static Object getObjectValue(JSONObject json, String key) {
        // JSONObject.isNull is true both for an absent key and for JSONObject.NULL, so both cases
        // read as null below.
        if (json == null || key == null || json.isNull(key)) {
            return null;
        }
        return json.opt(key);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        Object value = getObjectValue(json, key);
        // Non-text values are converted, so 7 reads as "7" and true as "true".
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static String getString(JSONObject json, String key) {
        return getString(json, key, null);
    }

    public static String optString(JSONObject json, String key) {
        return getString(json, key, "");
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        Object value = getObjectValue(json, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Numbers are truncated to int before the test, so 2 gives true but 0.5 gives false.
            return ((Number) value).intValue() != 0;
        }
        // Text such as "1" or "false" is handled by the shared rules. Anything else gives the
        // default.
        return BundleUtils.toBoolean(value, defaultValue);
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {
        return getBoolean(json, key, defaultValue);
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        // org.json's optInt does any conversion from other value types and returns the default
        // when it cannot.
        return json == null ? defaultValue : json.optInt(key, defaultValue);
    }

    public static int optInt(JSONObject json, String key, int defaultValue) {
        return getInt(json, key, defaultValue);
    }

    public static long getLong(JSONObject json, String key) {
        // Gives 0 when the object is null or the key has no usable value.
        return json == null ? 0L : json.optLong(key, 0L);
    }

    public static long optLong(JSONObject json, String key) {
        return getLong(json, key);
    }

    public static double getDouble(JSONObject json, String key, double defaultValue) {
        return json == null ? defaultValue : json.optDouble(key, defaultValue);
    }

    public static JSONObject getObject(JSONObject json, String key, JSONObject defaultValue) {
        Object value = getObjectValue(json, key);
        return value instanceof JSONObject ? (JSONObject) value : defaultValue;
    }

    public static JSONObject optJSONObject(JSONObject json, String key) {
        return getObject(json, key, null);
    }

    public static JSONArray optJSONArray(JSONObject json, String key) {
        Object value = getObjectValue(json, key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /** A value kept as base64 text, decoded; null where there is none. */
    public static byte[] getBytes(JSONObject json, String key) {
        String text = getString(json, key, null);
        // Standard base64 alphabet. Text that is not valid base64 makes Base64.decode throw
        // IllegalArgumentException.
        return text == null ? null : Base64.decode(text, Base64.DEFAULT);
    }

    public static String[] getStringArray(JSONObject json, String key, String[] defaultValue) {
        JSONArray array = optJSONArray(json, key);
        if (array == null) {
            return defaultValue;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // Each element becomes text through optString, whatever its JSON type.
            result[i] = array.optString(i);
        }
        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList getIntegerList(JSONObject json, String key, ArrayList defaultValue) {
        JSONArray array = optJSONArray(json, key);
        if (array == null) {
            return defaultValue;
        }
        ArrayList result = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++) {
            // optInt yields 0 for elements that are not numbers, so the list always has one entry
            // per array element.
            result.add(array.optInt(i));
        }
        return result;
    }

    /** The array item at index; null for a JSON null or an index out of range. */
    public static Object getValue(JSONArray array, int index) {
        // JSONArray.isNull is also true for an index outside the array, which is how out-of-range
        // reads end up null.
        if (array == null || array.isNull(index)) {
            return null;
        }
        return array.opt(index);
    }

    public static int optArrayInt(JSONArray array, int index, int defaultValue) {
        return array == null ? defaultValue : array.optInt(index, defaultValue);
    }

    // ---- writes ----

    public static void putValue(JSONObject json, String key, Object value) {
        try {
            // org.json removes the key when the value is null, and throws for a null key, which
            // arrives here as IllegalArgumentException.
            json.put(key, value);
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    public static JSONObject put(JSONObject json, CharSequence key, CharSequence value) {
        // CharSequences are stored as String, so styled text is kept as plain text. A null value
        // removes the key.
        putValue(json, key == null ? null : key.toString(), value == null ? null : value.toString());
        return json;
    }

    public static void put(JSONObject json, String key, boolean value) {
        putValue(json, key, value);
    }

    public static void putString(JSONObject json, String key, String value) {
        putValue(json, key, value);
    }

    public static void putBoolean(JSONObject json, String key, boolean value) {
        putValue(json, key, value);
    }

    public static void putInt(JSONObject json, String key, int value) {
        putValue(json, key, value);
    }

    public static void putObject(JSONObject json, String key, JSONObject value) {
        putValue(json, key, value);
    }

    public static void putArray(JSONObject json, String key, JSONArray value) {
        putValue(json, key, value);
    }

    public static void addToArray(JSONArray array, Object value) {
        // Appends the value at the end of the array.
        array.put(value);
    }

    /** A JSON object holding the bundle's values: bundles become objects, lists arrays. */
    public static JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) {
            return json;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                value = bundleToJson((Bundle) value);
            } else if (value instanceof List) {
                // Lists are copied into a new JSONArray, element by element.
                value = new JSONArray((List<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                try {
                    // Arrays, including primitive ones, are wrapped as a JSONArray. If that fails,
                    // the array is stored as its toString text.
                    value = new JSONArray(value);
                } catch (JSONException e) {
                    value = String.valueOf(value);
                }
            }
            // Null bundle values are stored as JSONObject.NULL, so the key stays present in the
            // JSON, unlike a plain null put.
            putValue(json, key, value == null ? JSONObject.NULL : value);
        }
        return json;
    }
}
