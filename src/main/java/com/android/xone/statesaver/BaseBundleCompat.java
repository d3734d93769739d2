/*
 * Keeps key/value pairs in an ArrayMap, filled either directly or from a slice of a Parcel that
 * the constructor copies. The copied slice stays raw until the first accessor calls unparcel,
 * which decodes it into the map and drops the raw copy. Every public accessor and
 * writeToParcelInner call unparcel first, so they all see the decoded map. The typed number and
 * boolean getters fall back to their default when the stored value has another type.
 */
package com.android.xone.statesaver;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.Log;

import java.util.Map;
import java.util.Set;

/**
 * A map of values by key that can be written to a Parcel and read back lazily, after the
 * platform's hidden BaseBundle: a bundle read from a parcel keeps the raw data until a value is
 * asked for (unparcel). Values are those that Parcel.writeValue takes.
 */
public class BaseBundleCompat implements StateBundle {
    private static final String TAG = "BaseBundleCompat";
    /**
     * Shared marker for a zero-length slice; unparcel compares against it by identity, so it is
     * never read or recycled.
     */
    static final Parcel EMPTY_PARCEL = Parcel.obtain();

    /**
     * Decoded values; stays empty until unparcel runs for a bundle built from a parcel.
     */
    ArrayMap<String, Object> mMap;
    /**
     * Raw values not yet decoded, EMPTY_PARCEL for length 0, or null once they are decoded or when
     * the bundle was built in memory.
     */
    Parcel mParcelledData;

    public BaseBundleCompat() {
        this(0);
    }

    public BaseBundleCompat(int capacity) {
        mMap = new ArrayMap<>(capacity);
    }

    public BaseBundleCompat(BaseBundleCompat b) {
        // Decodes b first so that the copy gets its values and not an empty map; the new bundle
        // shares no raw parcel with b.
        b.unparcel();
        mMap = new ArrayMap<>(b.mMap);
    }

    /**
     * Takes the next length bytes of the parcel (as written by writeToParcelInner, after its
     * length) and leaves the parcel after them.
     */
    public BaseBundleCompat(Parcel p, int length) {
        mMap = new ArrayMap<>();
        if (length == 0) {
            mParcelledData = EMPTY_PARCEL;
            return;
        }
        // The slice is copied into a parcel of its own so the caller can recycle p; p is then
        // moved past it, so start 40 and length 120 leave p at 160.
        final int start = p.dataPosition();
        mParcelledData = Parcel.obtain();
        mParcelledData.appendFrom(p, start, length);
        mParcelledData.setDataPosition(0);
        p.setDataPosition(start + length);
    }

    /**
     * Reads the values out of the raw parcel data, once.
     */
    synchronized void unparcel() {
        final Parcel data = mParcelledData;
        if (data == null) {
            return;
        }
        // Cleared before decoding so that later calls return at once and the values are decoded
        // only once.
        mParcelledData = null;
        if (data == EMPTY_PARCEL) {
            return;
        }
        // The count written by writeToParcelInner, followed by that many key/value pairs.
        final int count = data.readInt();
        // This class's loader lets readValue rebuild the app's own Parcelable classes.
        final ClassLoader loader = getClass().getClassLoader();
        for (int i = 0; i < count; i++) {
            final String key = data.readString();
            mMap.put(key, data.readValue(loader));
        }
        // The private copy is freed once read; EMPTY_PARCEL returned earlier, so the shared marker
        // is never recycled.
        data.recycle();
    }

    /**
     * Writes the byte length of the values, then the values, so that a reader can skip them.
     */
    void writeToParcelInner(Parcel parcel, int flags) {
        // Decodes first so that pending raw values are written and not dropped.
        unparcel();
        if (mMap.isEmpty()) {
            // A length of 0 is what the parcel constructor turns back into EMPTY_PARCEL.
            parcel.writeInt(0);
            return;
        }
        // A scratch parcel lets the size be known before it is written: 3 entries taking 96 bytes
        // write 96, then those 96 bytes starting with the count 3.
        final Parcel data = Parcel.obtain();
        try {
            data.writeInt(mMap.size());
            for (int i = 0; i < mMap.size(); i++) {
                data.writeString(mMap.keyAt(i));
                data.writeValue(mMap.valueAt(i));
            }
            parcel.writeInt(data.dataSize());
            parcel.appendFrom(data, 0, data.dataSize());
        } finally {
            data.recycle();
        }
    }

    void typeWarning(String key, Object value, String className, ClassCastException e) {
        Log.w(TAG, "Key " + key + " expected " + className + " but value was a "
                + (value == null ? "null" : value.getClass().getName()), e);
    }

    public int size() {
        unparcel();
        return mMap.size();
    }

    public boolean isEmpty() {
        unparcel();
        return mMap.isEmpty();
    }

    public boolean containsKey(String key) {
        unparcel();
        return mMap.containsKey(key);
    }

    public Object get(String key) {
        unparcel();
        return mMap.get(key);
    }

    public void remove(String key) {
        unparcel();
        mMap.remove(key);
    }

    public Set<String> keySet() {
        unparcel();
        return mMap.keySet();
    }

    public void putAll(Map map) {
        unparcel();
        mMap.putAll((Map<String, Object>) map);
    }

    public void putString(String key, String value) {
        unparcel();
        mMap.put(key, value);
    }

    public void putInt(String key, int value) {
        unparcel();
        mMap.put(key, value);
    }

    public void putLong(String key, long value) {
        unparcel();
        mMap.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        unparcel();
        mMap.put(key, value);
    }

    public void putDouble(String key, double value) {
        unparcel();
        mMap.put(key, value);
    }

    public void putParcelable(String key, Parcelable value) {
        unparcel();
        mMap.put(key, value);
    }

    @Override
    public String getString(String key) {
        final Object o = get(key);
        try {
            // A stored value of another type makes the cast throw; it is logged and null is
            // returned.
            return (String) o;
        } catch (ClassCastException e) {
            typeWarning(key, o, "String", e);
            return null;
        }
    }

    public int getInt(String key, int defaultValue) {
        final Object o = get(key);
        // A missing key or another type gives the default; only Integer counts, so a stored Long
        // returns defaultValue.
        return o instanceof Integer ? (Integer) o : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        final Object o = get(key);
        return o instanceof Long ? (Long) o : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        final Object o = get(key);
        return o instanceof Boolean ? (Boolean) o : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        final Object o = get(key);
        return o instanceof Double ? (Double) o : defaultValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T getParcelable(String key) {
        final Object o = get(key);
        try {
            return (T) o;
        } catch (ClassCastException e) {
            typeWarning(key, o, "Parcelable", e);
            return null;
        }
    }
}
