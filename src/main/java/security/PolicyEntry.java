package security;

import java.util.Set;

/** One host of a security policy, with the values (host names) that it allows. */
public class PolicyEntry {
    private final String host;
    private final Set<String> values;

    public PolicyEntry(String host, Set<String> values) {
        this.host = host;
        this.values = values;
    }

    public String getHost() {
        return host;
    }

    public Set<String> getValues() {
        return values;
    }
}
