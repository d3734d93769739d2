package util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes the maps and lists of the parcelable data model (applications, collections,
 * objects, attribute maps). A map is written as its size followed by key and value pairs.
 */
public final class ParcelHelper {
    private ParcelHelper() {
    }

    public static void writeMap(Parcel dest, Map map) {
        if (map == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(map.size());
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            dest.writeValue(entry.getKey());
            dest.writeValue(entry.getValue());
        }
    }

    /** The map that writeMap wrote; null values are left out. */
    public static ConcurrentHashMap readMap(Parcel source) {
        return readMap(source, ParcelHelper.class);
    }

    /** As readMap, with the class loader of the given class for the values. */
    public static ConcurrentHashMap readMap(Parcel source, Class valueClass) {
        int size = source.readInt();
        ConcurrentHashMap map = new ConcurrentHashMap();
        ClassLoader loader = valueClass.getClassLoader();
        for (int i = 0; i < size; i++) {
            Object key = source.readValue(loader);
            Object value = source.readValue(loader);
            if (key != null && value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    public static void writeStringMap(Parcel dest, Map map) {
        if (map == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(map.size());
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            dest.writeString(String.valueOf(entry.getKey()));
            dest.writeString(entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
    }

    /** The map that writeStringMap wrote, in its order. */
    public static Map<String, String> readStringMap(Parcel source) {
        int size = source.readInt();
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(source.readString(), source.readString());
        }
        return map;
    }

    /** A list that Parcel.writeStringList wrote; empty when none was written. */
    public static List<String> readList(Parcel source) {
        return readStringList(source);
    }

    public static List<String> readStringList(Parcel source) {
        List<String> list = source.createStringArrayList();
        return list == null ? new ArrayList<>() : list;
    }

    /** A list that Parcel.writeTypedList wrote; empty when none was written. */
    public static <T extends Parcelable> List<T> readList(Parcel source, Parcelable.Creator<T> creator) {
        List<T> list = source.createTypedArrayList(creator);
        return list == null ? new ArrayList<>() : list;
    }
}
