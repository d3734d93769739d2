/*
 * Typed reads from an Android Bundle that never throw for a missing bundle, key or wrong type.
 * Every getter first goes through getObject, which turns a null bundle or an absent key into null.
 * The getter then checks the runtime type of what came back and returns the caller's default when
 * it does not fit. Text is parsed where a number or boolean is asked for. toBoolean is shared with
 * JsonUtils. fromJson builds a bundle from a JSON object, recursing into nested objects.
 */
package util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Null-safe reads and writes of bundle values: a missing bundle, key or a value of another type
 * gives the default instead of an exception.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    public static Object getObject(Bundle bundle, String key, Object defaultValue) {
        if (bundle == null) {
            return defaultValue;
        }
        // Bundle.get returns whatever is stored, of any type, so a key mapped to null reads the
        // same as a key that is absent.
        Object value = bundle.get(key);
        return value == null ? defaultValue : value;
    }

    public static String getString(Bundle bundle, String key, String defaultValue) {
        // The lookup passes null, not the caller's default, so that the default is used only when
        // nothing is stored and is never itself turned into text.
        Object value = getObject(bundle, key, null);
        // Any stored value becomes text, so an int 5 reads as "5" and a stored Bundle as its
        // toString.
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static String getString(Bundle bundle, String key) {
        return getString(bundle, key, null);
    }

    public static String getStringOrDefault(Bundle bundle, String key, String defaultValue) {
        return getString(bundle, key, defaultValue);
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        return toBoolean(getObject(bundle, key, null), defaultValue);
    }

    /** A Boolean as it is; text "true"/"1" or "false"/"0" (any case, trimmed); else the default. */
    static boolean toBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // " TRUE " trims to "TRUE" and gives true. "yes" matches neither branch and falls
            // through to the default. An Integer 1 is neither Boolean nor String, so it also gives
            // the default.
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return true;
            }
            if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return false;
            }
        }
        return defaultValue;
    }

    public static boolean getBooleanValue(Bundle bundle, String key, boolean defaultValue) {
        return getBoolean(bundle, key, defaultValue);
    }

    public static int getInt(Bundle bundle, String key, int defaultValue) {
        Object value = getObject(bundle, key, null);
        if (value instanceof Number) {
            // intValue truncates fractions, so 3.9 reads as 3. A Long beyond the int range wraps
            // around.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // "42 " trims and parses to 42. "4.2" throws NumberFormatException and gives the
                // default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static long getLong(Bundle bundle, String key, long defaultValue) {
        Object value = getObject(bundle, key, null);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // As in getInt, but the text must fit a long. "9000000000" parses here, although
                // getInt would fall back on it.
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static Bundle getBundle(Bundle bundle, String key, Bundle defaultValue) {
        Object value = getObject(bundle, key, null);
        return value instanceof Bundle ? (Bundle) value : defaultValue;
    }

    public static Intent getIntent(Bundle bundle, String key, Intent defaultValue) {
        Object value = getObject(bundle, key, null);
        return value instanceof Intent ? (Intent) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T getParcelable(Bundle bundle, String key, T defaultValue) {
        Object value = getObject(bundle, key, null);
        try {
            // Only checks that the stored value is some Parcelable before returning it as T.
            return value instanceof Parcelable ? (T) value : defaultValue;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<String> getStringArrayList(Bundle bundle, String key, ArrayList<String> defaultValue) {
        Object value = getObject(bundle, key, null);
        // Only the list class is checked, not the element type, so an ArrayList holding other
        // objects is returned as it is.
        return value instanceof ArrayList ? (ArrayList<String>) value : defaultValue;
    }

    /** A JSON object kept in the bundle as text; null where there is none or it does not parse. */
    public static JSONObject getJsonObject(Bundle bundle, String key) {
        // getString turns any stored value into text first, so a non-text value yields an object
        // only if its text happens to parse as JSON.
        String text = getString(bundle, key, null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The put methods write straight to the bundle and need it to be non-null, unlike the getters.
     */
    public static void putBoolean(Bundle bundle, String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public static void putInt(Bundle bundle, String key, int value) {
        bundle.putInt(key, value);
    }

    public static void putCharSequence(Bundle bundle, String key, CharSequence value) {
        bundle.putCharSequence(key, value);
    }

    public static void putSerializable(Bundle bundle, String key, Serializable value) {
        bundle.putSerializable(key, value);
    }

    /** A bundle holding the values of a JSON object: objects become bundles, arrays lists of text. */
    public static Bundle fromJson(JSONObject json) {
        Bundle bundle = new Bundle();
        if (json == null) {
            return bundle;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // Integer is tested before Long, and Long before Number, so whole JSON numbers keep
            // their width. Any other Number, such as 1.5, is stored as a double.
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof JSONObject) {
                // Nested objects are converted by the same method, so a JSON tree becomes a tree
                // of bundles.
                bundle.putBundle(key, fromJson((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Every array element is stored as text, whatever its JSON type, so the list
                    // can be a string list.
                    list.add(array.optString(i));
                }
                bundle.putStringArrayList(key, list);
            } else if (value != null && value != JSONObject.NULL) {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    public static Bundle jsonToBundle(JSONObject json) {
        return fromJson(json);
    }
}
