/*
 * Wraps one value together with an enabled flag that starts false. The value has a getter but no
 * setter.
 */
package app.data;

public class ValueHolder {

    public boolean enabled;
    public Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Object getValue() {
        return value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
