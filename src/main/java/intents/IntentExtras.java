/*
 * Reads intent fields and extras along one path. getExtras gives null for a null intent. Each
 * typed getter either hands that bundle to BundleUtils or fetches the raw object through get and
 * checks its type before casting. The methods named with Extra only forward to their shorter
 * twins. addFlags, the put methods and describe expect a non-null intent, while logIntent and
 * logExtras check for null first. toIntent works the other way and builds an intent from a JSON
 * description.
 */
package intents;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import util.BundleUtils;

/**
 * Null-safe reads and writes of an intent's action and extras: a missing intent, extra or a value
 * of another type gives the default instead of an exception.
 */
public final class IntentExtras {

    private IntentExtras() {
    }

    public static Bundle getExtras(Intent intent) {
        return intent == null ? null : intent.getExtras();
    }

    /**
     * Every raw-object getter goes through here, passing null as the last argument, and treats a
     * null result as a missing extra.
     */
    private static Object get(Intent intent, String key) {
        return BundleUtils.getObject(getExtras(intent), key, null);
    }

    public static String getAction(Intent intent) {
        return intent == null ? null : intent.getAction();
    }

    /**
     * A null action, from a null intent or from an intent without one, becomes defaultValue.
     */
    public static String getAction(Intent intent, String defaultValue) {
        String action = getAction(intent);
        return action == null ? defaultValue : action;
    }

    public static String getActionOrDefault(Intent intent, String defaultValue) {
        return getAction(intent, defaultValue);
    }

    public static Uri getDataUri(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        return intent == null ? null : intent.getData();
    }

    public static boolean hasFlag(Intent intent, int flag) {
        // The check is true when any bit of the mask is set: hasFlag(i, A | B) holds with only A
        // present.
        return intent != null && (intent.getFlags() & flag) != 0;
    }

    /**
     * There is no null check here, so a null intent throws NullPointerException.
     */
    public static Intent addFlags(Intent intent, int flags) {
        return intent.addFlags(flags);
    }

    public static Object getExtra(Intent intent, String key, Object defaultValue) {
        Object value = get(intent, key);
        // Only a null from get is replaced; a value of any type is returned as it is.
        return value == null ? defaultValue : value;
    }

    public static String getString(Intent intent, String key, String defaultValue) {
        return BundleUtils.getString(getExtras(intent), key, defaultValue);
    }

    public static String getStringExtra(Intent intent, String key, String defaultValue) {
        return getString(intent, key, defaultValue);
    }

    public static CharSequence getCharSequence(Intent intent, String key, CharSequence defaultValue) {
        Object value = get(intent, key);
        if (value instanceof CharSequence) {
            return (CharSequence) value;
        }
        // A non-text value is turned into text instead of being rejected: an int extra 5 gives
        // "5".
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static int getInt(Intent intent, String key, int defaultValue) {
        return BundleUtils.getInt(getExtras(intent), key, defaultValue);
    }

    public static int getIntExtra(Intent intent, String key, int defaultValue) {
        return getInt(intent, key, defaultValue);
    }

    public static long getLong(Intent intent, String key, long defaultValue) {
        return BundleUtils.getLong(getExtras(intent), key, defaultValue);
    }

    public static boolean getBoolean(Intent intent, String key, boolean defaultValue) {
        Object value = get(intent, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Any string other than "true", in any case, gives false and not the default: "yes"
            // gives false.
            return Boolean.parseBoolean((String) value);
        }
        // Values of other types, such as an int 1, give defaultValue.
        return defaultValue;
    }

    public static boolean getBooleanExtra(Intent intent, String key, boolean defaultValue) {
        return getBoolean(intent, key, defaultValue);
    }

    public static Serializable getSerializable(Intent intent, String key, Serializable defaultValue) {
        Object value = get(intent, key);
        // Strings, boxed numbers and ArrayLists are Serializable too, so they are returned rather
        // than the default.
        return value instanceof Serializable ? (Serializable) value : defaultValue;
    }

    public static Serializable getSerializableExtra(Intent intent, String key, Serializable defaultValue) {
        return getSerializable(intent, key, defaultValue);
    }

    public static Parcelable getParcelable(Intent intent, String key) {
        Object value = get(intent, key);
        // There is no default here, so a missing or non-Parcelable extra gives null.
        return value instanceof Parcelable ? (Parcelable) value : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getParcelableExtra(Intent intent, String key, T defaultValue) {
        Object value = get(intent, key);
        try {
            // With a null defaultValue there is no class to compare with, so any non-null value is
            // returned as T. Otherwise the value must be an instance of the default's runtime
            // class: a String default rejects an Integer extra.
            if (value == null || (defaultValue != null && !defaultValue.getClass().isInstance(value))) {
                return defaultValue;
            }
            return (T) value;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static Intent getIntent(Intent intent, String key) {
        Object value = get(intent, key);
        return value instanceof Intent ? (Intent) value : null;
    }

    @SuppressWarnings({"rawtypes"})
    public static ArrayList getArrayList(Intent intent, String key, ArrayList defaultValue) {
        Object value = get(intent, key);
        // Only an ArrayList itself matches; other List types give defaultValue, and the elements
        // are not checked.
        return value instanceof ArrayList ? (ArrayList) value : defaultValue;
    }

    public static void putString(Intent intent, String key, String value) {
        // The value is added, or replaces the extra under that key, and a null intent throws.
        intent.putExtra(key, value);
    }

    public static void putInt(Intent intent, String key, int value) {
        intent.putExtra(key, value);
    }

    /** The intent's action, data and extras as text, for logs and scripts. */
    public static StringBuilder describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        // Expects a non-null intent; a missing action appends as "null".
        sb.append("Action: ").append(intent.getAction());
        if (intent.getData() != null) {
            sb.append("\nData: ").append(intent.getData());
        }
        if (intent.getType() != null) {
            sb.append("\nType: ").append(intent.getType());
        }
        // Flags are shown in hex: FLAG_ACTIVITY_NEW_TASK alone gives 0x10000000.
        sb.append("\nFlags: 0x").append(Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Each extra goes on its own line, with the value appended through String.valueOf,
                // so a null value shows as "null".
                sb.append("\nExtra ").append(key).append(": ").append(extras.get(key));
            }
        }
        return sb;
    }

    public static void logExtras(String tag, Intent intent) {
        // A null intent and missing extras each log one line and return, so nothing below
        // dereferences null.
        if (intent == null) {
            Log.d(tag, "No intent");
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(tag, "No extras");
            return;
        }
        for (String key : extras.keySet()) {
            Log.d(tag, "Extra " + key + ": " + extras.get(key));
        }
    }

    public static void logIntent(String tag, Intent intent) {
        Log.d(tag, intent == null ? "No intent" : describe(intent).toString());
    }

    public static String getDataString(Intent intent, String defaultValue) {
        // getDataString gives the data URI as text, or null when there is none; that null becomes
        // defaultValue.
        String data = intent == null ? null : intent.getDataString();
        return data == null ? defaultValue : data;
    }

    /**
     * An intent from its description: "action", "data" (an uri), "type", "package", "class",
     * "flags" and an "extras" object whose values become extras.
     */
    public static Intent toIntent(JSONObject json) throws JSONException {
        // A null description gives an empty intent rather than an error. Type errors from
        // getString and getInt below reach the caller as JSONException.
        Intent intent = new Intent();
        if (json == null) {
            return intent;
        }
        if (json.has("action")) {
            intent.setAction(json.getString("action"));
        }
        String data = json.optString("data", null);
        String type = json.optString("type", null);
        // Data and type are set in one call when both are present, because setData and setType
        // each clear the other.
        if (data != null && type != null) {
            intent.setDataAndType(Uri.parse(data), type);
        } else if (data != null) {
            intent.setData(Uri.parse(data));
        } else if (type != null) {
            intent.setType(type);
        }
        String packageName = json.optString("package", null);
        String className = json.optString("class", null);
        // With both a package and a class the component is fixed; a package alone only limits
        // resolution to that package, and a class without a package is ignored.
        if (packageName != null && className != null) {
            intent.setClassName(packageName, className);
        } else if (packageName != null) {
            intent.setPackage(packageName);
        }
        if (json.has("flags")) {
            // setFlags replaces any earlier flags rather than adding to them.
            intent.setFlags(json.getInt("flags"));
        }
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            Iterator<String> keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = extras.get(key);
                // Each JSON value type picks the matching putExtra overload, so the extra keeps
                // that type: 3 becomes an int extra and 3.5 a double.
                if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof Long) {
                    intent.putExtra(key, (Long) value);
                } else if (value instanceof Double) {
                    intent.putExtra(key, (Double) value);
                } else if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // Array elements are coerced to strings: [1, true] gives the list "1",
                        // "true".
                        list.add(array.getString(i));
                    }
                    intent.putStringArrayListExtra(key, list);
                } else if (value != JSONObject.NULL) {
                    intent.putExtra(key, String.valueOf(value));
                }
            }
        }
        return intent;
    }
}
