package security;

import java.util.LinkedHashSet;
import java.util.Set;

/** The host entries of a security policy. */
public class PolicyMap {
    private final Set<PolicyEntry> entries = new LinkedHashSet<>();

    public void add(PolicyEntry entry) {
        entries.add(entry);
    }

    public Set<PolicyEntry> getEntries() {
        return entries;
    }
}
