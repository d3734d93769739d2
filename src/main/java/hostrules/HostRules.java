package hostrules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host rules that an HTTP client holds: for each domain, the set of hosts it allows. */
public final class HostRules {
    private final Map<String, ValueSet> rules = new ConcurrentHashMap<>();

    /** Sets the rule of that domain; a later rule for the same domain replaces the earlier. */
    public void addRule(String domain, ValueSet values) {
        if (domain != null && values != null) {
            rules.put(domain, values);
        }
    }

    /** The rule of that domain, or null. */
    public ValueSet getRule(String domain) {
        return domain == null ? null : rules.get(domain);
    }
}
