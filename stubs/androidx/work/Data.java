// Stand-in for androidx.work.Data: the key/value input of a worker.
package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Data {

    public static final Data EMPTY = new Data.Builder().build();

    private final Map<String, Object> mValues;

    public Data(Map<String, ?> values) {
        mValues = new HashMap<>(values);
    }

    public Data(Data other) {
        mValues = new HashMap<>(other.mValues);
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key, int defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Map<String, Object> getKeyValueMap() {
        return Collections.unmodifiableMap(mValues);
    }

    public int size() {
        return mValues.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Data && mValues.equals(((Data) o).mValues);
    }

    @Override
    public int hashCode() {
        return 31 * mValues.hashCode();
    }

    @Override
    public String toString() {
        return "Data {" + mValues + "}";
    }

    /** Collects the values of a Data. */
    public static final class Builder {
        private final Map<String, Object> mValues = new HashMap<>();

        public Builder putString(String key, String value) {
            mValues.put(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            mValues.put(key, value);
            return this;
        }

        public Builder putLong(String key, long value) {
            mValues.put(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            mValues.put(key, value);
            return this;
        }

        public Builder putAll(Data data) {
            mValues.putAll(data.mValues);
            return this;
        }

        /**
         * No size limit is checked here, unlike WorkManager, whose build throws
         * IllegalStateException when the serialized values pass its byte limit.
         */
        public Data build() {
            return new Data(mValues);
        }
    }
}
