package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named values in the order they were first set: the macros and variables of a collection, the
 * variables and cached values of an object. Unlike a Hashtable it keeps null values, and
 * contains asks for a name. The changes recorded with addChange are kept in order.
 */
public class ExecutionContext implements Parcelable {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private final List<Object[]> changes = new ArrayList<>();

    public ExecutionContext() {
    }

    public synchronized Object get(Object name) {
        return values.get(name);
    }

    public synchronized Object put(String name, Object value) {
        return values.put(name, value);
    }

    public synchronized Object remove(Object name) {
        return values.remove(name);
    }

    public synchronized boolean containsKey(Object name) {
        return values.containsKey(name);
    }

    public boolean contains(Object name) {
        return containsKey(name);
    }

    public boolean has(String name) {
        return containsKey(name);
    }

    public synchronized void clear() {
        values.clear();
    }

    public synchronized int size() {
        return values.size();
    }

    public synchronized Enumeration<String> keys() {
        return Collections.enumeration(new ArrayList<>(values.keySet()));
    }

    /** The value of the index-th name; null past the end. */
    public synchronized Object getItem(int index) {
        if (index < 0 || index >= values.size()) {
            return null;
        }
        Iterator<Object> it = values.values().iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return it.next();
    }

    /** Replaces the value of the index-th name; an index past the end changes nothing. */
    public synchronized void setAt(int index, Object value) {
        if (index < 0 || index >= values.size()) {
            return;
        }
        Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        it.next().setValue(value);
    }

    public void setVariable(String name, Object value) {
        put(name, value);
    }

    public boolean containsVariable(String name) {
        return containsKey(name);
    }

    public void removeVariable(String name) {
        remove(name);
    }

    public synchronized void addChange(int changeId, Object change) {
        changes.add(new Object[]{changeId, change});
    }

    public synchronized List<Object[]> getChanges() {
        return new ArrayList<>(changes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(values);
    }

    public static final Creator<ExecutionContext> CREATOR = new Creator<ExecutionContext>() {
        @Override
        public ExecutionContext createFromParcel(Parcel source) {
            ExecutionContext context = new ExecutionContext();
            Map<String, Object> map = new LinkedHashMap<>();
            source.readMap(map, ExecutionContext.class.getClassLoader());
            context.values.putAll(map);
            return context;
        }

        @Override
        public ExecutionContext[] newArray(int size) {
            return new ExecutionContext[size];
        }
    };
}
