/*
 * Static helpers that move values between Rhino script objects and Java and Android types. Each
 * get method reads one named property from a NativeObject. It first returns a default, or null, or
 * throws in the Required variants, when the object is null, the name is empty or the key is
 * absent, and otherwise converts the value to a number, string, array, key, certificate or color.
 * The put methods go the other way and write a value only when both object and name are present.
 * The JSON side walks a value recursively through appendValue, appendArray, appendMap and
 * appendNativeObject into one StringBuilder, and the toJson, toBundle and toIntent methods parse
 * that text again with org.json.
 */
package app.script;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.ScriptPrivateKey;
import com.pelvera.android.javascript.objects.ScriptPublicKey;
import com.pelvera.interfaces.IXoneObject;

import util.BundleUtils;
import intents.IntentExtras;
import utils.NumberUtils;
import utils.StringUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;

import errors.ExceptionWrapper;

public abstract class ScriptObjectUtils {
    /**
     * Regexes for characters that must be escaped inside JSON strings; escapeJson applies them in
     * order, and entry i pairs with escapeReplacements[i]. The backslash pattern comes first so
     * that backslashes inserted by later replacements are not escaped a second time: a newline
     * becomes backslash-n, which would turn into two backslashes and n if the backslash step ran
     * after it.
     */
    public final static Pattern[] escapePatterns = {
        Pattern.compile("\\\\"),
        Pattern.compile("\\n"),
        Pattern.compile("\\r"),
        Pattern.compile("\\t"),
        Pattern.compile("\\f"),
        Pattern.compile("\\\"")
    };

    /**
     * Replacement text for each pattern, quoted with Matcher.quoteReplacement so replaceAll takes
     * backslashes literally instead of reading them as group references; its order and length must
     * match escapePatterns.
     */
    public final static String[] escapeReplacements = {
        Matcher.quoteReplacement("\\\\"),
        Matcher.quoteReplacement("\\n"),
        Matcher.quoteReplacement("\\r"),
        Matcher.quoteReplacement("\\t"),
        Matcher.quoteReplacement("\\f"),
        Matcher.quoteReplacement("\\\"")
    };

    /**
     * Turns the property into text through StringUtils.asString and parses that as a boolean.
     * defValue is returned for a null object, empty name or missing key, and is also passed to the
     * parser as its fallback.
     */
    public static boolean getBoolean(NativeObject obj, String property,
                                     boolean defValue) {

        if (null == obj)
            return defValue;

        if (TextUtils.isEmpty(property))
            return defValue;

        if (false == obj.containsKey(property))
            return defValue;

        return StringUtils.parseBoolean(StringUtils.asString(obj.get(property)),
                defValue);
    }

    /**
     * Converts the object to JSON text and back through toJsonObject, then lets BundleUtils build
     * the Bundle; a JSONException from parsing propagates to the caller.
     */
    public static Bundle toBundle(NativeObject obj)
            throws JSONException {

        return BundleUtils.fromJson(toJsonObject(obj));
    }

    /**
     * Boxed form of getBoolean, so a null default can signal absence; a value that converts to
     * empty text also yields defValue before any parsing happens.
     */
    public static Boolean getBooleanObject(NativeObject obj, String property,
                                           Boolean defValue) {

        if (null == obj)
            return defValue;

        if (TextUtils.isEmpty(property))
            return defValue;

        if (false == obj.containsKey(property))
            return defValue;

        final String strBoolean = StringUtils.asString(obj.get(property));

        if (TextUtils.isEmpty(strBoolean))
            return defValue;

        return StringUtils.parseBooleanObject(strBoolean, defValue);
    }

    /**
     * Encodes characters into bytes in the named charset; Charset.forName throws for an unknown or
     * unsupported name.
     */
    public static byte[] encodeChars(final char[] chars, final String charset) {

        final CharBuffer charBuffer = CharBuffer.wrap( chars );
        final ByteBuffer byteBuffer = Charset.forName( charset ).encode( charBuffer);
        // The encoder's backing array can be larger than the encoded content, so only the range
        // from position to limit is copied; three ASCII characters yield exactly three bytes, even
        // if the buffer has spare capacity.
        final byte[] bytes = Arrays.copyOfRange (
                byteBuffer.array(),
                byteBuffer.position(),
                byteBuffer.limit());

        // Zeroes the encoder's buffer once the copy is taken, so the encoded bytes do not stay in
        // it; the returned copy is unaffected.
        Arrays.fill( byteBuffer.array(), (byte)0);

        return bytes;
    }

    /**
     * Returns raw bytes from a property holding a byte array, a char array (encoded as UTF-8) or a
     * script typed-array view; any other type, like a null object, empty name or missing key,
     * gives defValue.
     */
    public static byte[] getBytes(NativeObject obj, String property,
                                  byte[] defValue) {

        if (null == obj)
            return defValue;

        if (TextUtils.isEmpty(property))
            return defValue;

        if (false == obj.containsKey(property))
            return defValue;

        final Object value = obj.get(property);

        // The stored array itself is returned, so changes made by the caller reach the value held
        // by the script object.
        if (value instanceof byte[])
            return (byte[]) value;

        if (value instanceof char[])
            return encodeChars((char[]) value, "UTF-8");

        if (value instanceof NativeArrayBufferView)
        {
            final NativeArrayBufferView avted = (NativeArrayBufferView) value;
            final int arraySize = avted.size();
            final byte[] byteArray = new byte[arraySize];

            for (int i = 0; i < arraySize; i++) {

                final Object valueObject = avted.get(i);

                // Byte elements are stored directly; any other element is unboxed as an Integer
                // and narrowed to its low eight bits, so 200 becomes -56 and 255 becomes -1, while
                // an element of another boxed type throws ClassCastException at this cast.
                if (valueObject instanceof Byte)
                    byteArray[i] = (Byte) valueObject;
                else
                    byteArray[i] = (byte) ((int) valueObject);
            }
            return byteArray;
        }

        return defValue;
    }

    /**
     * Builds an Intent from the object's JSON form through IntentExtras; a JSONException from
     * parsing propagates.
     */
    public static Intent toIntent(NativeObject obj)
            throws JSONException {

        return IntentExtras.toIntent(toJsonObject(obj));
    }

    /**
     * Missing input gives def; a present value is handed to ScriptConverters.toCalendar.
     */
    public static Calendar getCalendar(NativeObject obj, String property,
                                       Calendar def) {

        if (null == obj)
            return def;

        if (TextUtils.isEmpty(property))
            return def;

        if (false == obj.containsKey(property))
            return def;

        // The stored value must be a script object (a Date), or this cast throws ClassCastException.
        final Scriptable jdate = (Scriptable) obj.get(property);
        return ScriptConverters.toCalendar(jdate);
    }

    /**
     * Pretty-printed JSON with two spaces per nesting level; toFormattedJson(value, false) gives
     * the compact form instead.
     */
    public static String toJsonString(Object value) {

        return toFormattedJson(value, true);

    }

    /**
     * Accepts either a Java certificate or a script wrapper, which is unwrapped with getObject;
     * any other value, or a missing property, gives null.
     */
    public static X509Certificate getCertificate(NativeObject obj, String property) {

        final Object value = getValue(obj, property, null);

        if (value instanceof X509Certificate)
            return (X509Certificate) value;

        if (value instanceof ScriptCertificate)
            return ((ScriptCertificate) value).getObject();

        return null;
    }

    // An indent of -1 produces compact output without line breaks.
    public static String toFormattedJson( Object value, boolean format) {

        // With format true the walk starts at depth 0 and asks for leading indentation, which adds
        // nothing at that depth. A map with key a and value 1 becomes {"a":1} in compact mode, and
        // in formatted mode becomes an opening brace, a line with two spaces and "a": 1, and a
        // closing brace on its own line.
        StringBuilder builder = new StringBuilder();
        appendValue(
                builder,
                value,
                format,
                format ? 0 : -1);

        return builder.toString();
    }

    /**
     * Collects certificates from a Java array, from an array of script wrappers, or from a script
     * array that mixes both kinds; any other value gives null.
     */
    public static X509Certificate[] getCertificates(NativeObject obj, String property) {

        final Object value = getValue(obj, property, null);

        if (value instanceof X509Certificate[])
            return (X509Certificate[]) value;

        // Every wrapper is unwrapped with getObject, so the result has the same length as the
        // input array.
        if (value instanceof ScriptCertificate[]) {

            final ScriptCertificate[] array = ((ScriptCertificate[]) value);
            final int arrayLength = array.length;
            final X509Certificate[] certificates = new X509Certificate[arrayLength];

            for (int i = 0; i < arrayLength; i++) {

                certificates[i] = array[i].getObject();
            }

            return certificates;
        }

        // Script arrays are filtered: items of any other type, and wrappers whose
        // getX509Certificate returns null, are skipped. The result can be shorter than the array,
        // so three items of which one is a string give two certificates.
        if (value instanceof NativeArray) {

            final List<X509Certificate> certificates = new ArrayList<>();
            final NativeArray array = ( NativeArray ) value;
            final int length = array.size();

            for ( int i = 0; i < length; i++ ) {
                final Object item = array.get( i );

                if ( item instanceof X509Certificate ) {

                    certificates.add( ( X509Certificate ) item );
                    continue;
                }

                if ( false == ( item instanceof ScriptCertificate ) )
                    continue;

                final ScriptCertificate scriptCertificate = ( ScriptCertificate ) item;
                final X509Certificate certificate = scriptCertificate.getX509Certificate();

                if ( null == certificate )
                    continue;

                certificates.add( certificate );
            }

            return certificates.toArray( new X509Certificate[] {} );
        }

        return null;
    }

    /**
     * Like toJsonArray, but the JSONException, or any other throwable, is rethrown through
     * sneakyThrow, so it escapes unwrapped and undeclared.
     */
    public static JSONArray toJsonArrayUnchecked( final Object obj )
        {
            try
            {
                return new JSONArray( toJsonString( obj ) );
            }
        catch ( final Throwable e )
            {
                // sneakyThrow never returns normally; writing throw here only gives the compiler
                // the exit path it needs.
                throw sneakyThrow( e );
            }

    }

    /**
     * Parses the property with Color.parseColor, so "#FF0000" gives 0xFFFF0000; empty text, or a
     * string the parser rejects with IllegalArgumentException, falls back to defColor.
     */
    public static int getColor( final NativeObject obj, String property,
                                final int defColor)
        {

            if (null == obj)
                return defColor;

            if (TextUtils.isEmpty(property))
                return defColor;

            if (false == obj.containsKey(property))
                return defColor;


            final String support = StringUtils.asString(obj.get(property));

            if (TextUtils.isEmpty(support))
                return defColor;

            try {
                return Color.parseColor(support);
            }
            catch (final IllegalArgumentException ignore)
            {
                return defColor;
            }
        }

    /**
     * Serializes the value and parses the text as a JSONArray, so the value must reach the
     * Collection branch of appendValue, the only one that writes an array. Otherwise the
     * JSONException is wrapped into an unchecked exception by ExceptionWrapper.
     */
    public static JSONArray toJsonArray( Object obj ) {
        try {
            return new JSONArray( toJsonString( obj ) );
        } catch ( final JSONException e ) {
            throw ExceptionWrapper.toUnchecked( e );
        }
    }

    /**
     * Returns the property only when it already implements IXoneObject; no conversion is tried, so
     * values of other types give null.
     */
    public static IXoneObject getXoneObject( NativeObject obj, String property ) {

        if ( null == obj )
            return null;

        if ( TextUtils.isEmpty( property ) )
            return null;

        if ( false == obj.containsKey( property ) )
            return null;

        final Object value = obj.get( property );

        if ( value instanceof IXoneObject )
            return ( IXoneObject ) value;

        return null;
    }

    /**
     * Round-trips the value through text: it is serialized with toJsonString and then reparsed.
     * Dates therefore arrive as objects with a $date key holding epoch milliseconds, and
     * unrecognised types arrive as quoted strings.
     */
    public static JSONObject toJsonObject( Object obj )
    throws JSONException
    {

        return new JSONObject( toJsonString( obj ) );
    }

    public static double getDouble( NativeObject obj, String property,
                                    double def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        return NumberUtils.toDouble(obj.get(property), def);
    }

    /**
     * Same round trip as toJsonObject, but the caller picks compact or indented intermediate text;
     * only whitespace differs, so the parsed result is the same either way.
     */
    public static JSONObject toJsonObjectFormatted( Object obj, boolean format )
        throws JSONException
        {

            return new JSONObject( toFormattedJson( obj, format ) );
        }

    /**
     * Unlike getDouble, a stored null returns def at once, before NumberUtils.toFloat sees it.
     */
    public static float getFloat( NativeObject obj, String property,
                                  float def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        final Object value = obj.get( property );

        if ( null == value )
            return def;

        return NumberUtils.toFloat( value, def );
    }

    /**
     * Unchecked form of toJsonObject; a JSONException, for example when the value serializes to an
     * array or a bare string, is wrapped by ExceptionWrapper.
     */
    public static JSONObject toJsonObjectUnchecked( final Object obj ) {

        try {
            return new JSONObject( toJsonString( obj ) );
        } catch ( final JSONException e ) {
            throw ExceptionWrapper.toUnchecked( e );
        }
    }

    /**
     * Converts without NumberUtils. A Float is returned as is and any other Number goes through
     * floatValue, so a Double 2.5 gives 2.5f. Anything else is parsed from its toString with
     * Float.parseFloat, so "1.5" gives 1.5f and "abc" gives def.
     */
    public static Float getFloatObject( NativeObject obj, String property,
                                        Float def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        final Object value = obj.get( property );

        if ( null == value )
            return def;

        if ( value instanceof Float )
            return ( Float ) value;

        if ( value instanceof Number )
            return ( ( Number ) value ).floatValue();

        final String valueString = value.toString();

        if ( TextUtils.isEmpty( valueString ) )
            return def;

        try {
            return Float.parseFloat( valueString );
        } catch ( final NumberFormatException e ) {
            return def;
        }
    }

    /**
     * Unchecked form of toJsonObjectFormatted; the format flag changes only the whitespace of the
     * intermediate text.
     */
    public static JSONObject toJsonObjectFormattedUnchecked( final Object obj , final boolean format) {

        try {
            return new JSONObject( toFormattedJson( obj, format ) );
        } catch ( final JSONException e ) {
            throw ExceptionWrapper.toUnchecked( e );
        }
    }

    /**
     * Shorthand with 0 as the default, so a missing property and a stored 0 read the same.
     */
    public static int getInt( NativeObject obj, String property ) {

        return getInt( obj, property, 0 );
    }

    public static int getInt( NativeObject obj, String property,
                              int def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        return NumberUtils.toInt(obj.get(property), def);
    }

    /**
     * Builds a new int array the size of the script array and converts each element with
     * NumberUtils.intValueOf; a non-array value gives def, not a one-element array.
     */
    public static int[] getIntArray( NativeObject obj, String property,
                                     int[] def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        final Object value = obj.get( property );

        if ( false == ( value instanceof NativeArray ) )
            return def;

        final NativeArray array = ( NativeArray ) value;
        final int length = array.size();
        final int result[] = new int[length];

        for ( int i = 0; i < length; i++ ) {
            result[i] = NumberUtils.intValueOf(array.get( i ));
        }

        return result;
    }

    /**
     * Same conversion as getIntArray, but into a new ArrayList of boxed values in element order.
     */
    public static List getIntList( NativeObject obj, String property,
                                   List def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        final Object value = obj.get( property );

        if ( false == ( value instanceof NativeArray ) )
            return def;

        final NativeArray array = ( NativeArray ) value;
        final int length = array.size();
        final List result = new ArrayList<>(length);

        for ( int i = 0; i < length; i++ ) {

            result.add(NumberUtils.intValueOf(array.get( i )));
         }

        return result;
    }

    /**
     * Boxed variant; a null def lets callers detect absence, as getOptionalInteger does.
     */
    public static Integer getIntegerObject( NativeObject obj, String property,
                                            Integer def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        return NumberUtils.toInteger(obj.get(property), def);
    }

    /**
     * Never returns null: a missing or non-object property, or one whose JSON round trip throws,
     * yields a new empty JSONObject.
     */
    public static JSONObject getJsonObject( NativeObject obj, String property )
    {


        final NativeObject resultObject = getObjectOrDefault( obj, property, null );
        if ( null == resultObject )
            return new JSONObject();

        try
        {
            return toJsonObject( resultObject );
        }
        catch ( final JSONException uncheckedException )
        {
            return new JSONObject();
        }

    }

    public static long getLong( NativeObject obj, String property,
                                long def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        return NumberUtils.toLong(obj.get(property), def);
    }

    /**
     * Returns the stored array itself, so writes through it reach the script object; values that
     * are not arrays give def.
     */
    public static NativeArray getArray( NativeObject obj, String property,
                                    NativeArray def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        final Object value = obj.get( property );

        if ( value instanceof NativeArray )
            return ( NativeArray ) value;

        return def;
    }

    public static NativeObject getNativeObject( NativeObject obj, String property ) {

        return getObjectOrDefault( obj, property, null );
    }

    /**
     * Returns the nested value only when it is a NativeObject; any other type gives def, like the
     * usual null, empty-name and missing-key cases.
     */
    public static NativeObject getObjectOrDefault( NativeObject obj, String property,
                                               NativeObject def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        final Object value = obj.get( property );

        if ( value instanceof NativeObject )
            return ( NativeObject ) value;

        return def;
    }

    /**
     * Copies the top-level entries of a nested script object into a Bundle: the object is
     * serialized to formatted JSON, reparsed, and each key is stored with putSerializable. A
     * missing or non-object property gives def, and any exception along the way is printed and
     * also gives def.
     */
    public static Bundle getBundle( NativeObject obj, String property ,Bundle def){


        if(obj == null){
            return def;
        }

        final NativeObject resultBundle = getNativeObject( obj, property );

        if ( null == resultBundle )
            return def;

        try {

            JSONObject element = null;
            NativeObject jsObject = getNativeObject( obj, property );
            if ( jsObject == null ) {

                element = new JSONObject();

            }else {

                // Preparo datos insertar.
                element = ScriptObjectUtils.toJsonObjectFormatted( jsObject, true );
            }



            JSONObject data = element;
            Bundle allData = new Bundle();
            // JSONObject.keys yields only the top-level names; a nested object or array is stored
            // whole as one value, not flattened into separate keys.
            Iterator i = data.keys();

            while (i.hasNext()) {
                String key = (String) i.next();
                allData.putSerializable(key, (Serializable) data.get(key));
            }

            return allData;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return def;
    }



    /** A property of any type; the default where it is missing. */
    public static Object getObject( NativeObject obj, String property, Object def ) {
        return getValue( obj, property, def );
    }

    public static Object getObjectProperty( NativeObject obj, String property ) {
        return getValue( obj, property );
    }

    public static Object getProperty( NativeObject obj, String property ) {
        return getValue( obj, property );
    }

    public static Object getProperty( NativeObject obj, String property, Object def ) {
        return getValue( obj, property, def );
    }

    /** A text property, or null where it is missing. */
    public static String getOptionalString( NativeObject obj, String property ) {
        return getString( obj, property, null );
    }

    /** A whole-number property, or null where it is missing. */
    public static Integer getOptionalInteger( NativeObject obj, String property ) {
        return getIntegerObject( obj, property, null );
    }

    public static List getIntegerList( NativeObject obj, String property, List def ) {
        return getIntList( obj, property, def );
    }

    /**
     * Shorthand with a null default, so a missing property and a property stored as null look the
     * same.
     */
    public static Object getValue( NativeObject obj, String property )
    {

        return getValue( obj, property, null );
    }

    /**
     * The lookup rule shared by most getters: a null object, empty name or absent key give def,
     * while a key that exists returns its value unchanged, even when that value is null or a
     * script undefined.
     */
    public static Object getValue( NativeObject obj, String property, Object def )
    {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        return obj.get( property );
    }

    /**
     * Accepts a Java private key or a script wrapper, which is unwrapped with getObject; any other
     * value gives null.
     */
    public static PrivateKey getPrivateKey(NativeObject obj, String property)
    {

        final Object value = getValue( obj, property, null );

        if ( value instanceof PrivateKey )
            return ( PrivateKey ) value;

        if ( value instanceof ScriptPrivateKey )
            return ( ( ScriptPrivateKey ) value ).getObject();

        return null;
    }

    /**
     * Accepts a Java public key or a script wrapper, which is unwrapped with getObject; any other
     * value gives null.
     */
    public static PublicKey getPublicKey( NativeObject obj, String property )
    {

        final Object value = getValue( obj, property, null );

        if ( value instanceof PublicKey )
            return ( PublicKey ) value;

        if ( value instanceof ScriptPublicKey )
            return ( ( ScriptPublicKey ) value ).getObject();

        return null;
    }

    public static short getShort(final NativeObject obj, String property,
                                 final short def)
        {

            if (null == obj)
                return def;

            if (TextUtils.isEmpty(property))
                return def;

            if (false == obj.containsKey(property))
                return def;

            return NumberUtils.toShort(obj.get(property), def);
        }

    /**
     * Uses an empty string as the default for missing input; a key that exists still returns
     * whatever StringUtils.asString makes of its value.
     */
    public static String getString( NativeObject obj, String property )
    {

        return getString( obj, property, "" );
    }

    /**
     * The default applies only to missing input; a key that exists is converted with
     * StringUtils.asString, even when its value is null.
     */
    public static String getString( NativeObject obj, String property, String def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        return StringUtils.asString(obj.get(property));
    }

    /**
     * Converts each element with StringUtils.asString into a new array of the same length; a plain
     * string value gives def, unlike getStringArrayLenient.
     */
    public static String[] getStringArray( NativeObject obj, String property,
                                           String[] def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        final Object value = obj.get( property );

        if ( false == ( value instanceof NativeArray ) )
            return def;

        final NativeArray array = ( NativeArray ) value;
        final int length = array.size();
        final String result[] = new String[length];
        for ( int i = 0; i < length; i++ ) {

            result[i] = StringUtils.asString(array.get( i ));
        }

        return result;
    }
    /**
     * Accepts a single string, which is wrapped in a one-element array, a script array, or a Java
     * List. The NativeArray test runs before the List test, so a script array always takes the
     * StringUtils.asString path.
     */
    public static String[] getStringArrayLenient(NativeObject obj, String property,
                                                 String[] def) {

        if (null == obj)
            return def;

        if (TextUtils.isEmpty(property))
            return def;

        if (false == obj.containsKey(property))
            return def;

        final Object value = obj.get(property);

        if (value instanceof CharSequence)
            return new String[]{value.toString()};

        if (value instanceof NativeArray) {

            final NativeArray array = (NativeArray)value;
            final int length = array.size();
            final String result[] = new String[length];
            for (int i = 0; i < length; i++)
                result[i] = StringUtils.asString(array.get(i));

            return result;
        }

        if (value instanceof List) {

            final List list = (List)value;
            // For a List, def is replaced by a new array of the list's size; null items stay null
            // and other items use toString, so a list of "a" and null gives {"a", null}.
            def = new String[list.size()];
            int index = 0;

            for(Object child: list)
                def[index++] = null == child ? null : child.toString();
        }

        return def;
    }

    /**
     * Same conversion as getStringArray, but into a new ArrayList in element order.
     */
    public static List getStringList( NativeObject obj,String property,
                                      List def ) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty( property ) )
            return def;

        if ( false == obj.containsKey( property ) )
            return def;

        final Object value = obj.get( property );

        if ( false == ( value instanceof NativeArray ) )
            return def;

        final NativeArray array = ( NativeArray ) value;
        final int length = array.size();
        final List result = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {

            result.add(StringUtils.asString(array.get( i )));
        }


        return result;
    }

    /**
     * Tries the names in argument order and returns the first non-empty string. With title "" and
     * name "x", getFirstString(data, "title", "name") gives "x"; a null object, no names, or only
     * empty values give "".
     */
    public static String getFirstString(NativeObject data, String ... args)
    {
        if(null == data)
            return "";

        for( String member : args)
        {
            final String value = getString(data, member, "");

            if ( false == TextUtils.isEmpty(value) )
                return value;
        }

        return "";
    }

    /**
     * Collects string forms into a HashSet, so duplicates collapse and element order is lost; the
     * array ["a","a","b"] yields two entries.
     */
    public static Set getStringSet(NativeObject obj, String property, Set def) {

        if ( null == obj )
            return def;

        if ( TextUtils.isEmpty(property) )
            return def;

        if (false == obj.containsKey(property))
            return def;

        final Object value = obj.get(property);
        if (false == (value instanceof NativeArray))
            return def;

        final NativeArray array = (NativeArray)value;
        final int length = array.size();
        final Set result = new HashSet(length);

        for (int i = 0; i < length; i++) {

            result.add(StringUtils.asString(array.get(i)));
        }


        return result;
    }

    /**
     * Boxes the value and writes it with ScriptableObject.putProperty; a null object or empty name
     * makes this a silent no-op, like every put method here.
     */
    public static void putBoolean(NativeObject object,
                                  String name,
                                  boolean value )
    {
        if ( null == object || TextUtils.isEmpty( name ) )
            return;

        ScriptableObject.putProperty( object, name, Boolean.valueOf( value ) );
    }

    /**
     * Stores what ScriptConverters.longToScriptDate returns for the value, not the raw long;
     * putLong is the one that stores a boxed Long.
     */
    public static void putLongNumber( NativeObject obj, final String property, final long value )
    {

        if ( null == obj )
            return;

        if ( TextUtils.isEmpty( property ) )
            return;

        ScriptableObject.putProperty( obj, property, ScriptConverters.longToScriptDate( value ) );
    }

    public static void putDouble(NativeObject object,
                                 String name,
                                 double value)
    {
        if ( null == object || TextUtils.isEmpty( name ) )
            return;

        ScriptableObject.putProperty( object, name, Double.valueOf( value ) );
    }

    public static void putFloat(NativeObject object, String name, final float value)
    {
        if ( null == object || TextUtils.isEmpty( name ) )
            return;

        ScriptableObject.putProperty( object, name, Float.valueOf(value) );
    }

    public static void putInt(NativeObject object, String name, final int value)
    {
        if ( null == object || TextUtils.isEmpty( name ) )
            return;

        ScriptableObject.putProperty( object, name, Integer.valueOf(value) );
    }

    public static void putLong(NativeObject object, String name, final long value)
    {
        if ( null == object || TextUtils.isEmpty( name ) )
            return;

        ScriptableObject.putProperty( object, name, Long.valueOf(value) );
    }

    /**
     * Only the target object and the name are checked, so a null array is stored as a null
     * property value.
     */
    public static void putArray(NativeObject object, String name, final NativeArray value )
    {
        if ( null == object || TextUtils.isEmpty( name ) )
            return;

        ScriptableObject.putProperty(object, name, value);
    }

    /**
     * Stores the value without any conversion, whatever its type.
     */
    public static void putObject( NativeObject obj, final String property, final Object value )
    {

        if ( null == obj )
            return;

        if ( TextUtils.isEmpty( property ) )
            return;

        ScriptableObject.putProperty( obj, property, value );
    }

    public static void putString( NativeObject obj, final String property, final String value )
    {

        if ( null == obj )
            return;

        if ( TextUtils.isEmpty( property ) )
            return;

        ScriptableObject.putProperty( obj, property, value );
    }

    /**
     * Substitutes defaultValue when value is null or empty, so putStringWithDefault(o, "k", "",
     * "none") stores "none".
     */
    public static void putStringWithDefault( NativeObject obj, final String property, final String value,
                                             final String defaultValue )
    {

        if ( null == obj )
            return;

        if ( TextUtils.isEmpty( property ) )
            return;

        ScriptableObject.putProperty( obj, property, TextUtils.isEmpty( value ) ? defaultValue : value );
    }

    /**
     * Strict counterpart of getDouble: every failure throws IllegalArgumentException naming the
     * property instead of returning a default. Checks run in order: object, name, presence, null,
     * script undefined, then type.
     */
    public static double getRequiredDouble( NativeObject obj, String property )
    {

        if ( null == obj )
            throw new IllegalArgumentException( "Empty object" );

        if ( TextUtils.isEmpty( property ) )
            throw new IllegalArgumentException( "Empty property name" );

        if ( false == obj.containsKey( property ) )
            throw new IllegalArgumentException( "Property " + property + " is missing" );

        final Object value = obj.get( property );

        if ( null == value )
            throw new IllegalArgumentException( "Property " + property + " is null" );

        if ( value instanceof Undefined )
            throw new IllegalArgumentException( "Property " + property + " is undefined" );

        // Any Number is accepted directly, so a Long or an Integer converts without going through
        // text.
        if ( value instanceof Number )
        {
            return ( ( Number ) value ).doubleValue();
        }

        if ( false == ( value instanceof CharSequence ) )
            throw new IllegalArgumentException( "Unknown value of type " + value.getClass().getSimpleName() +
                    " for property " + property );

        // Text is trimmed before parsing, so " 2.5 " gives 2.5; empty or all-space text throws as
        // empty, and "abc" throws with the NumberFormatException as its cause.
        final String sourceValue = value.toString().trim();

        if ( TextUtils.isEmpty( sourceValue ) )
            throw new IllegalArgumentException( "Empty value for property " + property );

        try
        {
            return Double.parseDouble( sourceValue );
        }
        catch ( final NumberFormatException nfe )
        {
            throw new IllegalArgumentException( "Invalid number value " + sourceValue + " for property " + property, nfe );
        }
    }

    /**
     * Accepts only numbers and text. A number becomes text through its own toString, so a Double
     * 3.0 gives "3.0", and a boolean or an object throws, naming its simple class name.
     */
    public static String getRequiredString( NativeObject obj, String property )
    {

        if ( null == obj )
            throw new IllegalArgumentException( "Empty object" );

        if ( TextUtils.isEmpty( property ) )
            throw new IllegalArgumentException( "Empty property name" );

        if ( false == obj.containsKey( property ) )
            throw new IllegalArgumentException( "Property " + property + " is missing" );

        final Object value = obj.get( property );

        if ( null == value )
            throw new IllegalArgumentException( "Property " + property + " is null" );

        if ( value instanceof Undefined )
            throw new IllegalArgumentException( "Property " + property + " is undefined" );

        if ( ( value instanceof Number ) || ( value instanceof CharSequence ) )
        {
            return value.toString();
        }

        throw new IllegalArgumentException( "Unknown value of type " + value.getClass().getSimpleName() +
                " for property " + property );
    }

    /**
     * Writes one value as JSON at nesting depth indent, where -1 means compact. appendIndent
     * controls whether the value gets leading indentation; array items need it, but map values do
     * not, because they already follow their key on the same line.
     */
    public static void appendValue( final StringBuilder builder, final Object value, final boolean appendIndent,
                                     final int indent ) {
        if ( appendIndent )
            appendIndent( builder, indent );

        if ( null == value ) {
            builder.append( "null" );
            return;
        }

        // Numbers are written unquoted through their toString, so an Integer 3 gives 3 and a
        // Double 3.0 gives 3.0.
        if ( value instanceof Number ) {
            builder.append( value );
            return;
        }

        if ( value instanceof Boolean ) {
            builder.append( value );
            return;
        }

        // A Date is written as an object with one $date key holding epoch milliseconds, so the
        // epoch itself gives {"$date":0} in compact mode.
        if (value instanceof Date) {

            final Map dateWrapper = new HashMap<String, Number>();
            dateWrapper.put("$date", ((Date)value).getTime());
            appendMap(builder, dateWrapper, indent);
            return;
        }

        // Collection and Map are tested before ScriptableObject, so a script value that also
        // implements one of those interfaces is written by appendArray or appendMap, not by
        // appendNativeObject.
        if ( value instanceof Collection ) {
            appendArray( builder, ( Collection ) value, indent );
            return;
        }

        if ( value instanceof Map ) {
            appendMap( builder, ( Map ) value, indent );
            return;
        }

        if ( value instanceof ScriptableObject ) {
            ScriptableObject instance = (ScriptableObject)value;

            // A script Date is recognised by its class name, and its getTime result becomes a
            // java.util.Date so it reuses the $date form. If getTime does not return a Number, the
            // value falls through and is written as an ordinary script object.
            if(instance.getClassName().equals("Date")) {

                final Object result = ScriptableObject.callMethod(instance, "getTime", null);

                if(result instanceof Number) {

                    final Date date = new Date(((Number)result).longValue());
                    appendValue(builder, date, false, indent);
                    return;
                }
            }

            appendNativeObject( builder, instance, indent );
            return;
        }

        // Every remaining type, strings included, is written as its toString inside quotes,
        // escaped by escapeJson.
        builder.append( '"' );
        builder.append( escapeJson( value.toString() ) );
        builder.append( '"' );
    }

    /**
     * Items are separated by commas. In formatted mode each item goes on its own line one level
     * deeper, and the closing bracket is indented back to this level. At depth 0 the list 1, 2
     * gives an opening bracket, lines with two spaces and 1 then 2, and a closing bracket; compact
     * mode gives [1,2], and an empty collection at depth 0 gives [].
     */
    public static void appendArray( final StringBuilder builder, final Collection array, final int indent ) {
        builder.append( '[' );

        final Iterator iterator = array.iterator();
        if ( iterator.hasNext() ) {
            if ( indent > -1 )
                builder.append( '\n' );

            // Each pass appends an item and then stops before the comma when nothing follows, so
            // no trailing comma is written.
            while ( true ) {
                appendValue( builder, iterator.next(), true, ( indent > -1 ) ? ( indent + 1 ) : ( -1 ) );

                if ( false == iterator.hasNext() )
                    break;

                builder.append( ',' );

                if ( indent > -1 )
                    builder.append( '\n' );
            }

            if ( indent > -1 )
                builder.append( '\n' );
        }

        if ( indent > -1 )
            appendIndent( builder, indent );

        builder.append( ']' );

    }

    /**
     * Same layout as appendArray, but each entry is its key's toString, escaped and quoted, then a
     * colon, a space in formatted mode, and the value one level deeper with no leading
     * indentation. Entries come in the map's own iteration order.
     */
    public static void appendMap( final StringBuilder builder, final Map array, final int indent ) {
        builder.append( '{' );

        Iterator iterator = array.entrySet().iterator();
        if ( iterator.hasNext() ) {
            if ( indent > -1 )
                builder.append( '\n' );

            while ( true ) {
                final Map.Entry entry = ( Map.Entry ) iterator.next();
                final String key = entry.getKey().toString();
                final Object value = entry.getValue();

                if ( indent > -1 )
                    appendIndent( builder, indent + 1 );

                builder.append( '"' );
                builder.append( escapeJson( key ) );
                builder.append( "\":" );

                if ( indent > -1 )
                    builder.append( ' ' );

                appendValue( builder, value, false, ( indent > -1 ) ? ( indent + 1 ) : ( -1 ) );

                if ( false == iterator.hasNext() )
                    break;

                builder.append( ',' );

                if ( indent > -1 )
                    builder.append( '\n' );
            }

            if ( indent > -1 )
                builder.append( '\n' );
        }

        if ( indent > -1 )
            appendIndent( builder, indent );

        builder.append( '}' );
    }

    /**
     * Keys come from getAllIds and are converted to strings, so numeric indices become text keys.
     * Values are read with ScriptableObject.getProperty and written recursively, with the same
     * layout as appendMap.
     */
    public static void appendNativeObject( final StringBuilder builder, final ScriptableObject nativeObject, final int indent ) {
        builder.append( '{' );

        final Object[] ids = nativeObject.getAllIds();

        if ( ids.length > 0 ) {
            if ( indent > -1 )
                builder.append( '\n' );

            for ( int i = 0, length = ids.length; i < length; i++ ) {
                final String key = ids[i].toString();
                Object value = ScriptableObject.getProperty( nativeObject, key );

                if ( indent > -1 )
                    appendIndent( builder, indent + 1 );

                builder.append( '"' );
                builder.append( escapeJson( key ) );
                builder.append( "\":" );

                if ( indent > -1 )
                    builder.append( ' ' );

                appendValue( builder, value, false, ( indent > -1 ) ? ( indent + 1 ) : ( -1 ) );

                // The comma is decided by index, so only the last id gets none.
                if ( i < ( length - 1 ) ) {
                    builder.append( ',' );

                    if ( indent > -1 )
                        builder.append( '\n' );
                }
            }

            if ( indent > -1 )
                builder.append( '\n' );
        }

        if ( indent > -1 )
            appendIndent( builder, indent );

        builder.append( '}' );
    }

    /**
     * Runs each pattern over the whole string in turn. A value holding a quote and a newline comes
     * out with a backslash before the quote and backslash-n in place of the newline.
     */
    public static String escapeJson( final String source ) {
        String result = source;

        for ( int i = 0, length = escapePatterns.length; i < length; i++ )
            result = escapePatterns[i].matcher( result ).replaceAll( escapeReplacements[i] );

        return result;
    }

    /**
     * Appends two spaces per level, so level 2 gives four spaces; levels 0 and -1 add nothing.
     */
    public static void appendIndent( final StringBuilder builder, final int level ) {
        for ( int i = level - 1; i >= 0; i-- )
            builder.append( "  " );
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged. At
        // the call site T is inferred as an unchecked type, which lets checked exceptions pass
        // without a throws clause; the declared return type lets callers write throw
        // sneakyThrow(e).
        throw ( T ) thrown;
    }
}
