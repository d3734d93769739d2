/*
 * Holds one element's attributes as a name-to-value map, filled from a pull parser's current tag,
 * from another AttributeMap, or from a Parcel. Index-based NodeAttributes calls turn an index into
 * a name by walking the keys, then look the value up by name. Namespace URIs passed in are
 * ignored, every URI reads as "" and every type as "string". Parcel writing and reading go through
 * ParcelHelper's string-map helpers, and CREATOR rebuilds through the Parcel constructor.
 */
package app.xml;

import android.os.Parcel;
import android.os.Parcelable;

import util.ParcelHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import activitysupport.NodeAttributes;

/**
 * Attributes in insertion order, with namespaces ignored. An index is a position in iteration
 * order, so index lookups walk the map.
 */
public final class AttributeMap implements NodeAttributes {
    /**
     * Parcelable needs this static field to rebuild instances, and it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AttributeMap> CREATOR = new AttributeMapCreator();
    /**
     * Keys and values are attribute name and value strings, and every accessor below reads or
     * edits this map directly.
     */
    public final Map values;

    public AttributeMap(XmlPullParser parser) {
        this.values = new LinkedHashMap();
        // A null parser leaves the map empty instead of throwing.
        if (parser != null) {
            int count = parser.getAttributeCount();
            // XmlPullParser reports -1 when it is not on a start tag, and this check skips the
            // loop in that case as well as for zero.
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    // A repeated attribute name keeps its first position and the last value.
                    this.values.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
            }
        }
    }

    @Override // activitysupport.NodeAttributes
    public void setAttributeValue(String attrName, String value) {
        // Replacing an existing attribute keeps its position, so its indices are unchanged.
        this.values.put(attrName, value);
    }

    @Override // activitysupport.NodeAttributes
    public void clearAttributes() {
        this.values.clear();
    }

    public boolean hasAttribute(String localName) {
        return this.values.containsKey(localName);
    }

    @Override // activitysupport.NodeAttributes
    public int getIndex(String localName) {
        return getIndex(null, localName);
    }

    @Override // activitysupport.NodeAttributes
    public int getIndex(String uri, String localName) {
        // The uri is ignored. For keys [id, name], asking for "name" returns 1, and a missing name
        // returns -1.
        Iterator iterator = this.values.keySet().iterator();
        int index = 0;
        while (iterator.hasNext()) {
            if (((String) iterator.next()).equals(localName)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override // activitysupport.NodeAttributes
    public int getLength() {
        return this.values.size();
    }

    @Override // activitysupport.NodeAttributes
    public String getLocalName(int index) {
        // A negative or too-large index never equals reached, so it yields "" instead of throwing.
        // For example, index 5 with two keys gives "".
        int reached = 0;
        Iterator iterator = this.values.keySet().iterator();
        while (iterator.hasNext()) {
            String val = (String) iterator.next();
            if (reached == index) {
                return val;
            }
            reached++;
        }
        return "";
    }

    @Override // activitysupport.NodeAttributes
    public String getQName(int index) {
        return getLocalName(index);
    }

    @Override // activitysupport.NodeAttributes
    public String getType(int index) {
        return "string";
    }

    @Override // activitysupport.NodeAttributes
    public String getType(String qName) {
        return "string";
    }

    @Override // activitysupport.NodeAttributes
    public String getType(String uri, String localName) {
        return "string";
    }

    @Override // activitysupport.NodeAttributes
    public String getURI(int index) {
        return "";
    }

    @Override // activitysupport.NodeAttributes
    public String getValue(int index) {
        // An out-of-range index turns into a lookup of "", which is null unless an attribute has
        // an empty name.
        return (String) this.values.get(getLocalName(index));
    }

    @Override // activitysupport.NodeAttributes
    public String getValue(String name) {
        return (String) this.values.get(name);
    }

    @Override // activitysupport.NodeAttributes
    public String getValue(String uri, String localName) {
        // Only localName is used, so the same name under two namespaces maps to one entry.
        return (String) this.values.get(localName);
    }

    @Override // activitysupport.NodeAttributes
    public void removeAttribute(String localName) {
        this.values.remove(localName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the map back with the matching readStringMap, so the two
        // must stay paired.
        ParcelHelper.writeStringMap(dest, this.values);
    }

    public AttributeMap(Parcel parcel) {
        // values is whatever map readStringMap returns, so order after a round trip depends on
        // that helper.
        this.values = ParcelHelper.readStringMap(parcel);
    }

    public static class AttributeMapCreator implements Parcelable.Creator {
        @Override
        public AttributeMap[] newArray(int size) {
            return new AttributeMap[size];
        }

        @Override
        public AttributeMap createFromParcel(Parcel in) {
            return new AttributeMap(in);
        }
    }

    /**
     * Copies in the same order. A null source gives an empty map. Each getLocalName and getValue
     * call walks the map again.
     */
    public AttributeMap(AttributeMap savedAttributes) {
        this.values = new LinkedHashMap();
        if (savedAttributes != null) {
            int count = savedAttributes.getLength();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    this.values.put(savedAttributes.getLocalName(i), savedAttributes.getValue(i));
                }
            }
        }
    }
}
