package app.webcommand;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Base class for commands that are serialized as JSON objects.
 *
 * */
public abstract class JsonCommand
{
    public String command;

    /**
     *
     * Merges the JSONObjects passed as an argument and returns a new JSONObject with all the
     * keys and values from the input objects.
     *
     * @param jsonObjects array of objects to be merged
     * @return a new merged JSONObject
     *
     * ** */
    public static JSONObject mergeJson (JSONObject... jsonObjects) throws JSONException
    {
        JSONObject result = new JSONObject ();

        if (jsonObjects == null)
        {
            return result;
        }

        for (final JSONObject jo: jsonObjects)
        {
            if (jo == null)
            {
                continue;
            }

            final Iterator <String> jsonObjectIterator = jo.keys ();

            String key;
            while (jsonObjectIterator.hasNext ())
            {
                key = jsonObjectIterator.next ();
                result.put (key, jo.get (key));
            }
        }

        return result;
    }

    /**
     *
     * Puts "value" into "json" under "key". Nothing is added if "json" or "value" is null or
     * "key" is empty. Arrays are converted into a JSONArray before being added.
     *
     * */
    public static void putOptional (JSONObject json, String key, Object value)
    {
        if (json == null || TextUtils.isEmpty (key) || value == null)
        {
            return;
        }

        try
        {
            // The cast works only for object arrays; a primitive array such as int[] throws
            // ClassCastException here.
            json.put (
                key,
                value.getClass ().isArray () ?
                    toJsonArray ((Object []) value) :
                    value);
        }
        catch (JSONException jsonException)
        {
            // Wrapped unchecked so callers of this helper need not declare JSONException.
            throw new RuntimeException (jsonException);
        }
    }

    /**
     * Elements must be non-null, since each is inspected with getClass. Nested arrays become
     * nested JSONArrays: {"a", {"b"}} gives ["a",["b"]].
     */
    public static JSONArray toJsonArray (Object [] objects) throws JSONException
    {
        final JSONArray jsonArray = new JSONArray ();
        for (int i = 0; i < objects.length; ++i)
        {
            Object obj = objects [i];
            if (obj.getClass ().isArray ())
            {
                obj = toJsonArray ((Object []) obj);
            }
            jsonArray.put (i, obj);
        }

        return jsonArray;
    }

    public JSONObject toJsonObject () throws JSONException
    {
        final JSONObject json = new JSONObject ();
        // Omitted only when command is null; an empty string is still written.
        putOptional (json, "command", command);
        return json;
    }

    public String toJsonString () throws JSONException
    {
        return toJsonObject ().toString ();
    }

}
