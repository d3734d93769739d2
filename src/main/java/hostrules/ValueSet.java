package hostrules;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host names that one domain of the app's network security settings allows
 * (XoneApplication.applySecurityPolicy puts one per domain into the HTTP client's rules).
 */
public final class ValueSet {
    private final Set<String> values;

    public ValueSet(Set values) {
        this.values = values == null ? Collections.<String>emptySet() : new LinkedHashSet<String>(values);
    }

    public Set<String> getValues() {
        return Collections.unmodifiableSet(values);
    }

    public boolean contains(String value) {
        return values.contains(value);
    }
}
