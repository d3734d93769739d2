/*
 * Reads named options from script values and converts script values to JSON. The typed getters all
 * go through getValue, which reads a Scriptable property or a Map entry, treats absent and
 * undefined alike, and unwraps Java objects wrapped for scripts. The JSON methods all go through
 * toJson, which walks lists and maps recursively into JSONArray and JSONObject trees.
 */
package app.script;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import java.util.List;
import java.util.Map;

/**
 * Reads the options objects that scripts pass to the framework (a property, with a default when
 * it is missing or undefined) and turns script objects into JSON.
 */
public final class JsUtils {
    private JsUtils() {
    }

    /** The property of the script object, or the default when it has none or it is undefined. */
    public static Object getValue(Object scriptObject, String name, Object defaultValue) {
        Object value = null;
        if (scriptObject instanceof Scriptable) {
            // NOT_FOUND is a marker object rather than null, so it is mapped to null here to reach
            // the default like a missing property.
            value = ScriptableObject.getProperty((Scriptable) scriptObject, name);
            if (value == Scriptable.NOT_FOUND) {
                value = null;
            }
        } else if (scriptObject instanceof Map) {
            value = ((Map) scriptObject).get(name);
        }
        if (value == null || value instanceof Undefined) {
            return defaultValue;
        }
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        return value;
    }

    public static Object getValueOrNull(Object scriptObject, String name) {
        return getValue(scriptObject, name, null);
    }

    public static String getString(Object scriptObject, String name, String defaultValue) {
        Object value = getValue(scriptObject, name, null);
        // A present value of any type is turned into text, so only a missing or undefined one
        // gives the default.
        return value == null ? defaultValue : value.toString();
    }

    /** A boolean, or a text or number read as one (true, 1). */
    public static boolean getBoolean(Object scriptObject, String name, boolean defaultValue) {
        Object value = getValue(scriptObject, name, null);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true, e.g. 1 or 2.5, and 0 is false.
            return ((Number) value).doubleValue() != 0;
        }
        // Other values compare as trimmed text: " TRUE " and "1" are true, while "yes" or "0" are
        // false.
        String text = value.toString().trim();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    /** A script object, a map or a JSON text as a JSONObject. */
    public static JSONObject toJsonObject(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        Object json = toJson(value);
        if (json instanceof JSONObject) {
            return (JSONObject) json;
        }
        // toJson gave no object, e.g. for a String holding JSON text, so the value's text is
        // parsed, and text that is not a JSON object throws JSONException.
        return new JSONObject(String.valueOf(value));
    }

    public static String toJsonString(Object value) {
        Object json = toJson(value);
        // Strings are quoted and escaped, and other results use their own text, so JSONObject.NULL
        // prints null.
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    /** The value as JSON text, indented by two spaces when pretty. */
    public static String toFormattedJson(Object value, boolean pretty) throws JSONException {
        Object json = toJson(value);
        if (pretty) {
            if (json instanceof JSONObject) {
                return ((JSONObject) json).toString(2);
            }
            if (json instanceof JSONArray) {
                return ((JSONArray) json).toString(2);
            }
        }
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    private static Object toJson(Object value) {
        if (value == null || value instanceof Undefined) {
            return JSONObject.NULL;
        }
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        // A ConsString is a script string built by concatenation; it is flattened to a java String
        // so that the callers quote it as JSON text.
        if (value instanceof ConsString) {
            return value.toString();
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Object o : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                try {
                    // Keys become text through String.valueOf, so a numeric key 1 becomes "1";
                    // put's checked JSONException is rethrown unchecked because toJson declares
                    // none.
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof Double) {
            double d = (Double) value;
            // Whole doubles below 1e15 in magnitude become long so that 5.0 is written 5, while
            // 2.5, infinities and NaN (which fails the rint test) stay doubles.
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return (long) d;
            }
        }
        return value;
    }
}
