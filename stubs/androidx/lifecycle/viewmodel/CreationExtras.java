// Stand-in for androidx.lifecycle.viewmodel.CreationExtras: extra values handed to a view model factory; Empty holds none.
package androidx.lifecycle.viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CreationExtras {

    final Map<Key<?>, Object> map = new LinkedHashMap<>();

    /** The key of one extra value. */
    public interface Key<T> {
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) map.get(key);
    }

    /** Extras with no values. */
    public static final class Empty extends CreationExtras {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }
    }
}
