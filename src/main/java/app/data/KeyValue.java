/*
 * Pairs a string key with a value; both fields are final.
 */
package app.data;

public class KeyValue {
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
