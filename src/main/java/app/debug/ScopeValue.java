/*
 * One node of the variable tree: a value addressed as holder[key], with the path of its holder, a
 * kind flag, an optional value known in advance and a slot where ScopeInspector caches its
 * children.
 */
package app.debug;

public final class ScopeValue {
    public final Object holder;
    public final Object key;
    public final int type;
    public final String path;
    public Object value;
    public ScopeValue[] children;

    public ScopeValue(Object holder, Object key, int kind, String holderPath, Object knownValue) {
        this.holder = holder;
        this.key = key;
        type = kind;
        value = knownValue;
        path = holderPath;
    }

    @Override
    public String toString() {
        if (key == null) {
            return "";
        }
        // Serves as display name and path segment: string keys as they are, other keys bracketed,
        // so index 3 shows as "[3]"; a null key gives an empty string.
        return key instanceof String ? (String) key : "[" + key + "]";
    }
}
