/*
 * Flattens IXoneObject records into Map and List structures that an XML-RPC call can send as
 * structs and arrays. objectToMap walks every property of the object's owner collection through
 * putField. putField reads each field's type, serialize and serialize-as properties to decide
 * whether to write the field and in what form. Collection fields recurse through toList or toMap,
 * and nested object fields recurse through addAllFields or addStructFields, which take field names
 * from the nested object's owner collection.
 */
package app.xmlrpc;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class XoneObjectMaps {
    /**
     * Each item becomes a map, and the list keeps collection order.
     */
    public static List toList(final IXoneCollection collection) {
        if (collection == null) {
            return null;
        }

        final List list = new ArrayList();

        for (int i=0; i < collection.getCount(); i++) {
            list.add(XoneObjectMaps.objectToMap(collection.get(i)));
        }
        return list;
    }

    /**
     * Keys are the item positions as strings: "0", "1", and so on.
     */
    public static Map toMap(final IXoneCollection collection) {
        if (collection == null)
            return null;

        final Map map = new HashMap();

        for (int  i =0; i < collection.getCount(); i++)
            map.put(String.valueOf(i), XoneObjectMaps.objectToMap(collection.get(i)));

        return map;
    }

    /**
     * Takes names from GetFields of the object's owner collection; a null object or collection
     * leaves the map untouched.
     */
    public static void addAllFields(final Map map, final IXoneObject xo) {
        if (xo == null) {
            return;
        }

        IXoneCollection collection = xo.getOwnerCollection();

        if (collection == null) {
            return;
        }

        for (final String name : collection.GetFields()) {
            XoneObjectMaps.putField(map, xo,name);
        }
    }

    /**
     * Produces the same result as addAllFields: every name from GetFields goes through putField.
     */
    public static void addStructFields(final Map map, final IXoneObject xo){
        if(xo == null)
            return;

        IXoneCollection collection = xo.getOwnerCollection();
        if(collection == null)
            return;

        for (final String name : collection.GetFields()) {
            XoneObjectMaps.putField(map, xo, name);
        }
    }

    public static Map objectToMap(final IXoneObject xo) {
        Map map;

        if (xo == null) {
            return null;
        }

        map = new HashMap();

        // Property names are read by index from the owner collection; putField then decides
        // whether each one is written.
        final int propertyCount = xo.getOwnerCollection().getPropertyCount();
        for (int i=0; i < propertyCount; i++) {
            XoneObjectMaps.putField(map, xo, xo.getOwnerCollection().PropertyName(i));
        }

        return map;
    }

    public static void putField(Map map, final IXoneObject xo, final String name) {
        String sType;
        final boolean serialize;
        final String serializeAs;

        if (xo == null)
            return;

        if (map == null)
            map = new HashMap();

        // A missing type is treated as T, which falls through to the raw-value branch at the end.
        sType = xo.FieldPropertyValue(name, "type");
        if (TextUtils.isEmpty(sType)) {
            sType = "T";
        }
        // Fields are serialized unless the serialize property says otherwise; types starting with
        // B are always skipped.
        serialize = StringUtils.parseBoolean(xo.FieldPropertyValue(name, "serialize"), true);
        serializeAs = StringUtils.orDefault(xo.FieldPropertyValue(name, "serialize-as"), "");


        if ( (!serialize) || sType.startsWith("B") ) {
            return; // omitindo campo
        }

        // A Z field names a collection through its contents property; serialize-as struct sends it
        // as a position-keyed map, and any other setting sends it as a list.
        if ( "Z".equals(sType) ) {
            final IXoneCollection contents = xo.Contents( xo.FieldPropertyValue(name, "contents") );

            switch ( serializeAs ) {
                case "struct":
                    map.put(name, XoneObjectMaps.toMap(contents));
                break;

                case "array":
                default:
                    map.put(name, XoneObjectMaps.toList(contents));
                break;
            } //switch
        }
        else if ( sType.startsWith("D") ) {
            map.put(name, xo.get(name) );
        }
        else if ( sType.startsWith("N") ) {
            final Object value = xo.get(name);
            // serialize-as picks the XML-RPC numeric form; an unknown or empty setting sends the
            // raw value.
            switch ( serializeAs ) {
                case "double" :
                    map.put( name , NumberUtils.toDouble(value) );
                break;

                case "i4" :
                    map.put( name, NumberUtils.toInt(value) );
                break;

                case "i8" :
                    map.put( name, NumberUtils.toLong(value) );
                break;

                case "boolean" :
                    map.put( name, StringUtils.toBoolean(value) );
                break;

                case "string" :
                    map.put( name, value.toString() );
                break;

                /// Não detectado, coloca como obtido
                default:
                    map.put( name, value );
                break;

            }
        }
        else if( sType.equals("O") ) {

            // serializar o proprio objeto na variavel de mesmo nome
            final IXoneObject inclusoObject = (IXoneObject) xo.get(name);

            // Both struct and array fill a map here, so a nested object is always sent as a
            // struct.
            final Map tempMap = new HashMap();
            switch( serializeAs )
            {
                case "struct" :
                    XoneObjectMaps.addStructFields(tempMap, inclusoObject);
                break;
                case "array":
                default :
                    XoneObjectMaps.addAllFields(tempMap, inclusoObject);
                break;
            }

            map.put(name, tempMap);
        }
        else map.put(name, xo.get(name));
    }

}       // XoneObjectMaps()
