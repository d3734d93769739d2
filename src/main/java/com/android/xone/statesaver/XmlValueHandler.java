package com.android.xone.statesaver;

import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.Serializable;

/**
 * Writes and reads the values of a bundle that plain XML maps cannot hold: nested bundles,
 * Parcelables and Serializables, each as its own tag.
 */
public final class XmlValueHandler {

    /**
     * Writes value under name, or returns false when it is none of the three kinds.
     */
    public boolean writeValue(Object value, String name, XmlSerializer out) throws IOException, XmlPullParserException {
        if (value instanceof PersistableBundleCompat) {
            PersistableBundleCompat.serializePersistableBundleCompat(out, (PersistableBundleCompat) value, name);
            return true;
        }
        if (value instanceof Parcelable) {
            PersistableBundleCompat.serializeParcelable(out, (Parcelable) value, name);
            return true;
        }
        if (value instanceof Serializable) {
            PersistableBundleCompat.serializeSerializable(out, (Serializable) value, name);
            return true;
        }
        return false;
    }

    /**
     * Reads the value of the tag the parser stands on, or throws for an unknown tag.
     */
    public Object readValue(XmlPullParser in, String tag) throws IOException, XmlPullParserException,
            ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        switch (tag) {
            case PersistableBundleCompat.TAG_PERSISTABLEMAP:
                return PersistableBundleCompat.restoreFromXml(in);
            case PersistableBundleCompat.TAG_PARCELABLE:
                return PersistableBundleCompat.restoreParcelableFromXml(in);
            case PersistableBundleCompat.TAG_SERIALIZABLE:
                return PersistableBundleCompat.restoreSerializableFromXml(in);
            default:
                throw new XmlPullParserException("Unknown tag " + tag);
        }
    }
}
