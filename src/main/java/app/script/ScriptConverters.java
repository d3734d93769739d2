/*
 * Static converters between Java values and Rhino script values. toScriptValue routes calendars,
 * dates, lists, arrays, JSON objects, sets and maps to the matching builders. unwrapValue routes
 * Java wrappers, script dates, arrays, cons strings and typed arrays back to plain Java. The
 * to*Array and to*List helpers turn script arrays into typed Java arrays and lists. The date
 * builders call Context.getCurrentContext, so they must run on a thread that has entered a Rhino
 * context.
 */
package app.script;

import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Symbol;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import util.JsonUtils;

public abstract class ScriptConverters
{

    /**
     * Nested JSON objects and arrays are converted recursively; strings, numbers, booleans and
     * JSONObject.NULL are stored unchanged.
     */
    public static NativeObject jsonToScriptObject(JSONObject jObject)
    {
        NativeObject scriptObject = new NativeObject();
        for (Iterator<String> i = jObject.keys(); i.hasNext();)
        {
            try
            {
                String key = i.next();
                Object value = jObject.get(key);
                if (value instanceof JSONObject)
                    value = jsonToScriptObject((JSONObject)value);
                else if (value instanceof JSONArray)
                    value = jsonArrayToScript((JSONArray)value);

                ScriptableObject.putProperty(scriptObject, key, value);
            }

            catch (JSONException ex)
            {
                //Should not happen
                throw new RuntimeException(ex);
            }
        }

        return scriptObject;
    }

    public static Scriptable calendarToScriptDate(Calendar date)
    {
        if (date == null)
            return null;

        // Each call builds a fresh standard scope to take the Date constructor from; with no
        // entered context getCurrentContext yields null and this throws NullPointerException.
        ScriptableObject scope = Context.getCurrentContext().initStandardObjects();
        return Context.getCurrentContext().newObject
                (scope, "Date", new Object[] { date.getTimeInMillis() });
    }

    public static Scriptable dateToScriptDate(Date date)
    {
        if (date == null)
            return null;

        ScriptableObject scope = Context.getCurrentContext().initStandardObjects();
        return Context.getCurrentContext().newObject
                (scope, "Date", new Object[] { date.getTime() });
    }

    /**
     * Returns null for a null buffer, whereas bytesToInt8ArrayChecked throws.
     */
    public static NativeInt8Array bytesToInt8Array(byte[] buffer)
    {
        if (buffer == null)
            return null;

        NativeInt8Array int8Array = new org.mozilla.javascript.typedarrays.NativeInt8Array(buffer.length);
        for (int i = 0; i < buffer.length; i++)
            ScriptableObject.putProperty(int8Array, i, buffer[i]);

        return int8Array;
    }

    /**
     * The value is milliseconds since the epoch, e.g. 0 gives the same as the script new Date(0).
     */
    public static Scriptable longToScriptDate(long value)
    {
        Context ctx = Context.getCurrentContext();
        return ctx.newObject
                (ctx.initStandardObjects(), "Date", new Object[] { value });
    }

    /**
     * Boxes each element of a byte, int, boolean, long, double, float, short or char array into an
     * Object array and wraps it, e.g. int[]{1,2} becomes a script array of Integer 1 and 2. Any
     * other argument throws IllegalArgumentException, and null throws NullPointerException while
     * the message is built.
     */
    public static NativeArray primitiveArrayToScriptArray(Object values)
    {
        if (values instanceof byte[])
        {
            byte[] bytes = (byte[])values;
            Object[] arr = new Object[bytes.length];
            for (int i = 0; i < bytes.length; i++)
                (arr)[i] = bytes[i];

            return new NativeArray(arr);
        }

        else if (values instanceof int[])
        {
            int[] ints = (int[])values;
            Object[] arr = new Object[ints.length];
            for (int i = 0; i < ints.length; i++)
                (arr)[i] = ints[i];

            return new NativeArray(arr);
        }

        else if (values instanceof boolean[])
        {
            boolean[] longs = (boolean[])values;
            Object[] arr = new Object[longs.length];
            for (int i = 0; i < longs.length; i++)
                (arr)[i] = longs[i];

            return new NativeArray(arr);
        }

        else if (values instanceof long[])
        {
            long[] longs = (long[])values;
            Object[] arr = new Object[longs.length];
            for (int i = 0; i < longs.length; i++)
                (arr)[i] = longs[i];

            return new NativeArray(arr);
        }

        else if (values instanceof double[])
        {
            double[] longs = (double[])values;
            Object[] arr = new Object[longs.length];
            for (int i = 0; i < longs.length; i++)
                (arr)[i] = longs[i];

            return new NativeArray(arr);
        }

        else if (values instanceof float[])
        {
            float[] longs = (float[])values;
            Object[] arr = new Object[longs.length];
            for (int i = 0; i < longs.length; i++)
                (arr)[i] = longs[i];

            return new NativeArray(arr);
        }

        else if (values instanceof short[])
        {
            short[] longs = (short[])values;
            Object[] arr = new Object[longs.length];
            for (int i = 0; i < longs.length; i++)
                arr[i] = longs[i];

            return new NativeArray(arr);
        }

        else if (values instanceof char[])
        {
            char[] longs = (char[])values;
            Object[] arr = new Object[longs.length];
            for (int i = 0; i < longs.length; i++)
                arr[i] = longs[i];
            return new NativeArray(arr);
        }

        else
            throw new IllegalArgumentException("Unsupported primitive type " + values.getClass().getName());
    }

    /**
     * Null throws here, whereas toScriptArray returns null; element order follows the set's
     * iterator.
     */
    public static NativeArray setToScriptArray(Set setValues)
    {
        if (setValues == null)
            throw new IllegalArgumentException("setValues == null");

        Object[] arr = setValues.toArray(new Object[0]);
        return new NativeArray(arr);
    }

    public static NativeInt8Array bytesToInt8ArrayChecked(byte[] buffer)
    {
        if (buffer == null)
            throw new IllegalArgumentException("buffer == null");

        NativeInt8Array int8Array = new org.mozilla.javascript.typedarrays.NativeInt8Array(buffer.length);
        for (int i = 0; i < buffer.length; i++)
            ScriptableObject.putProperty(int8Array, i, buffer[i]);

        return int8Array;
    }

    /**
     * Only Integer, Float, Long, Short and Double targets are handled; any other class yields
     * null. Narrowing truncates and wraps, e.g. 3.9 to Integer gives 3 and 70000 to Short gives
     * 4464.
     */
    public static Number convertNumber(Number tosource, Class toclass)
    {
        if (toclass == Integer.class)
            return tosource.intValue();

        else if (toclass == Float.class)
            return tosource.floatValue();

        else if (toclass == Long.class)
            return tosource.longValue();

        else if (toclass == Short.class)
            return tosource.shortValue();

        else if (toclass == Double.class)
            return tosource.doubleValue();

        else
            return null;
    }

    /**
     * Checks run in order, Java wrappers first, so a wrapped Java object comes back as itself.
     * Values matching no case, including plain strings, numbers and script objects, are returned
     * unchanged.
     */
    public static Object unwrapValue(Object object) {
        if (object instanceof Wrapper) {
            return unwrapWrapped((Wrapper) object);
        }

        if (isScriptDate(object)) {
            return toJavaDate((Scriptable) object);
        }
        if (object instanceof NativeArray) {
            return toObjectArray((NativeArray) object);
        }
        if (object instanceof org.mozilla.javascript.ConsString) {
            return toJavaString((org.mozilla.javascript.ConsString) object);
        }
        if (object instanceof NativeArrayBufferView) {
            return toByteArray((NativeArrayBufferView) object);
        }

        return object;
    }

    public static Object unwrapWrapped(Wrapper item) {
        return item.unwrap();
    }

    public static String toJavaString(org.mozilla.javascript.ConsString string) {
        return (String) Context.jsToJava(string,String.class);
    }

    /**
     * A JavaScript Date object; Rhino's own class for it is not public.
     */
    public static boolean isScriptDate(Object object) {
        return object instanceof Scriptable && "Date".equals(((Scriptable) object).getClassName());
    }

    public static Date toJavaDate(Scriptable date) {
        return (Date) Context.jsToJava(date,Date.class);
    }

    /**
     * Byte elements are copied; any other element is cast to Integer and keeps only its low 8
     * bits, e.g. 300 becomes 44, and an element that is neither throws ClassCastException.
     */
    public static byte[] toByteArray(NativeArrayBufferView buffer) {
        if (buffer == null) {
            return null;
        }

        int length = buffer.size();
        byte[] bytes = new byte[length];
        for (int i = 0; i < bytes.length; i++) {
            Object o = buffer.get(i);
            if (o instanceof Byte) {
                bytes[i] = (byte) o;
            } else {
                bytes[i] = (byte) ((Integer) o).intValue();
            }
        }
        return bytes;
    }

    public static Object[] toObjectArray(NativeArray array) {
        return toTypedArray(array,Object[].class);
    }

    /**
     * The result is cast to Object[], so arrayClass must be a reference array class.
     */
    public static Object[] toArray(NativeArray array, Class arrayClass) {
        return toTypedArray(array, arrayClass);
    }

    public static Object[] flattenToArray(Object[] array, Class componentClass, Class arrayClass) {
        return coerceArray(array, componentClass, arrayClass);
    }

    /** A script array holding the items of the collection, in its order. */
    public static NativeArray collectionToArray(Collection values) {
        if (values == null)
            throw new IllegalArgumentException("values == null");
        return new NativeArray(values.toArray(new Object[0]));
    }

    public static NativeArray listToArray(List list) {
        return listToScriptArray(list);
    }

    /**
     * Rhino's jsToJava builds the array and converts each element to the component type.
     */
    public static Object[] toTypedArray(NativeArray array, Class arrayClass) {
        return (Object[]) Context.jsToJava(array,arrayClass);
    }

    /**
     * The same instance comes back when it already has arrayClass; otherwise elements are copied
     * into a new componentClass array, e.g. Object[]{"a","b"} with String gives a String[2]. Null
     * gives null, empty gives a new empty array, and an element not assignable to componentClass
     * makes the copy throw ArrayStoreException.
     */
    public static Object[] coerceArray(Object[] array, Class componentClass, Class arrayClass) {
        if (arrayClass.isInstance(array)) {
            return array;
        }

        if (array == null) {
            return null;
        }
        if (array.length == 0) {
            return (Object[])Array.newInstance(componentClass,0);
        }

        Object[] cast_array = (Object[])Array.newInstance(componentClass,array.length);
        System.arraycopy(array,0,cast_array,0,cast_array.length);
        return cast_array;
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> toList(NativeArray array, Class<T> klass) {
        // No numeric coercion here, so any element that is neither null nor a klass instance
        // throws IllegalArgumentException.
        return (ArrayList<T>) toTypedList(array, klass, false);
    }

    /**
     * Null elements and class instances are kept. With allowCoerce, numbers pass through
     * convertNumber, e.g. [1.5, 2] to Integer gives [1, 2]. When convertNumber returns null, as
     * for Byte, the element is skipped and the list gets shorter. Anything else throws.
     */
    public static ArrayList toTypedList(NativeArray array, Class clazz, boolean allowCoerce) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class type argument must not be null");
        }

        ArrayList list = new ArrayList(array.size());
        for (int i = 0; i < array.size(); i++) {
            Object o = array.get(i);
            if (o == null || clazz.isInstance(o)) {
                list.add(o);
            } else if (allowCoerce && o instanceof Number && Number.class.isAssignableFrom(clazz)) {
                Number coerced = convertNumber((Number)o,clazz);
                if (coerced != null) {
                    list.add(coerced);
                }
            } else {
                throw new IllegalArgumentException("Found an object of type " +
                        o.getClass().getSimpleName() +
                        " in javascript array. " +
                        "All objects must be of type " +
                        clazz.getSimpleName());
            }
        }
        return list;
    }

    /**
     * Boolean cells are copied; others use Boolean.parseBoolean of their text, so only "true"
     * ignoring case gives true, e.g. "TRUE" gives true and 1 gives false. A null cell throws
     * NullPointerException.
     */
    public static boolean[] toBooleanArray(NativeArray array) {
        Object[] orig = (Object[])Context.jsToJava(array,Object[].class);
        boolean[] result = new boolean[orig.length];
        for (int i = 0; i < orig.length; i++) {
            Object cell = orig[i];
            if (cell instanceof Boolean) {
                result[i] = (Boolean) cell;
            } else {
                result[i] = Boolean.parseBoolean(cell.toString());
            }
        }
        return result;
    }

    /**
     * Cells that are neither a Bundle nor a ScriptBundleWrapper leave a null slot, so the result
     * has the input's length.
     */
    public static Bundle[] toBundleArray(NativeArray array) {
        Object[] list = (Object[])Context.jsToJava(array,Object[].class);
        Bundle[] result = new Bundle[list.length];
        for (int i = 0; i < list.length; i++) {
            Object cell = list[i];
            if (cell instanceof Bundle) {
                result[i] = (Bundle)cell;
            } else if (cell instanceof ScriptBundleWrapper) {
                result[i] = ((ScriptBundleWrapper)cell).getBundle();
            }
        }
        return result;
    }

    public static Calendar toCalendar(Scriptable object) {
        return (Calendar) Context.jsToJava(object,Calendar.class);
    }

    /**
     * Numbers use doubleValue; other cells are parsed from their text, so "abc" throws
     * NumberFormatException.
     */
    public static double[] toDoubleArray(NativeArray array) {
        Object[] orig = (Object[])Context.jsToJava(array,Object[].class);
        double[] result = new double[orig.length];
        for (int i = 0; i < orig.length; i++) {
            Object cell = orig[i];
            if (cell instanceof Number) {
                result[i] = ((Number)cell).doubleValue();
            } else {
                result[i] = Double.parseDouble(cell.toString());
            }
        }
        return result;
    }

    public static float[] toFloatArray(NativeArray array) {
        Object[] orig = (Object[])Context.jsToJava(array,Object[].class);
        float[] result = new float[orig.length];
        for (int i = 0; i < orig.length; i++) {
            Object cell = orig[i];
            if (cell instanceof Number) {
                result[i] = ((Number)cell).floatValue();
            } else {
                result[i] = Float.parseFloat(cell.toString());
            }
        }

        return result;
    }

    /**
     * Numbers are truncated, so 2.7 gives 2, but the text "2.7" goes to parseInt and throws
     * NumberFormatException.
     */
    public static int[] toIntArray(NativeArray array) {
        Object[] orig = (Object[])Context.jsToJava(array,Object[].class);
        int[] result = new int[orig.length];
        for (int i = 0; i < orig.length; i++) {
            Object cell = orig[i];
            if (cell instanceof Number) {
                result[i] = ((Number)cell).intValue();
            } else {
                result[i] = Integer.parseInt(cell.toString());
            }
        }
        return result;
    }

    /**
     * Conversion is left to Rhino's jsToJava, unlike the int, float and double versions, which
     * convert cell by cell.
     */
    public static long[] toLongArray(NativeArray array) {
        return (long[])Context.jsToJava(array,long[].class);
    }

    /**
     * Copies elements in index order through NativeArray's List view.
     */
    public static Vector toVector(NativeArray array) {
        Vector vector = new Vector(array.size());
        vector.addAll(array);
        return vector;
    }

    /**
     * Tests run in order, so a Calendar or Date becomes a script Date, and a List is handled
     * before the array and Set checks. Object arrays are wrapped directly and primitive arrays
     * boxed. Only the top level is converted: elements of lists, arrays, sets and maps pass
     * unchanged. Unmatched values, JSONArray included, are returned as they are.
     */
    public static Object toScriptValue(Object value)
    {
        if (value == null)
            return null;

        if (value instanceof Calendar)
            return calendarToScriptDate((Calendar)value);

        if (value instanceof Date)
            return dateToScriptDate((Date)value);

        if (value instanceof List)
            return listToScriptArray((List)value);

        if (value.getClass().isArray())
        {
            Class comp = value.getClass().getComponentType();
            if (comp == null || !comp.isPrimitive())
                return new NativeArray((Object[])value);
            else
                return primitiveArrayToScriptArray(value);
        }

        if (value instanceof JSONObject)
            return jsonToScriptObject((JSONObject)value);

        if (value instanceof Set)
            return toScriptArray((Set)value);

        if (value instanceof Map)
            return mapToScriptObject((Map)value);

        return value;
    }

    /**
     * Null gives null; elements are copied in list order without conversion.
     */
    public static NativeArray listToScriptArray(List list) {
        if (list == null) {
            return null;
        }

        Object[] array = list.toArray(new Object[0]);
        return new NativeArray(array);
    }

    public static NativeArray toScriptArray(Set set) {
        if (set == null) {
            return null;
        }

        Object[] array = set.toArray(new Object[0]);
        return new NativeArray(array);
    }

    /**
     * Reads each slot through JsonUtils.getValue and converts nested JSON objects and arrays
     * recursively, as jsonToScriptObject does.
     */
    public static NativeArray jsonArrayToScript(JSONArray jArr) {
        int length = jArr.length();
        NativeArray scriptObject = new NativeArray(length);
        for (int i = 0; i < length; i++) {
            Object value = JsonUtils.getValue(jArr,i);

            if (value instanceof JSONObject)
                value = jsonToScriptObject((JSONObject)value);

            else if (value instanceof JSONArray)
                value = jsonArrayToScript((JSONArray)value);

            ScriptableObject.putProperty(scriptObject, i, value);
        }

        return scriptObject;
    }

    /**
     * Delegates to the float branch of primitiveArrayToScriptArray; null fails there.
     */
    public static NativeArray floatsToScriptArray(float[] values) {
        return ScriptConverters.primitiveArrayToScriptArray(values);
    }

    public static NativeArray stringsToScriptArray(String[] values) {
        return new NativeArray(values);
    }

    /**
     * Number keys become integer indexes after truncation, e.g. 2.9 becomes 2, so two keys can map
     * to one property, and the later one in iteration order wins. Text keys become string
     * properties and Symbol keys symbol properties. A null key or any other key type throws
     * IllegalArgumentException, and values are stored unconverted.
     */
    public static NativeObject mapToScriptObject(Map map) {
        if (map == null) {
            return null;
        }

        Set<Map.Entry> entries = map.entrySet();
        NativeObject object = new NativeObject();

        for (Map.Entry entry: entries) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (key == null) {
                throw new IllegalArgumentException("Keys in map cannot be null");
            } else if (key instanceof Number) {
                ScriptableObject.putProperty(object,((Number) key).intValue(), value);
            } else if (key instanceof CharSequence) {
                ScriptableObject.putProperty(object,key.toString(), value);
            } else if (key instanceof Symbol) {
                ScriptableObject.putProperty(object,(Symbol)key, value);
            } else {
                throw new IllegalArgumentException("Invalid key of type " + key.getClass().getSimpleName());
            }
        }

        return object;
    }

}
