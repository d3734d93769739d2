/*
 * Gathers the host names and pins given for one domain. Each goes into a LinkedHashSet, so a
 * repeated value is kept once and the rest keep the order they were added in.
 */
package security;

import java.util.LinkedHashSet;
import java.util.Set;

/** A domain element: its allowed host names and its certificate pins. */
public class DomainConfig {
    private final String domain;
    private final Set<String> hostnames = new LinkedHashSet<>();
    private final Set<String> pins = new LinkedHashSet<>();

    public DomainConfig(String domain) {
        this.domain = domain;
    }

    public void addHostname(String hostname) {
        hostnames.add(hostname);
    }

    public void addPin(String pin) {
        pins.add(pin);
    }

    public String getDomain() {
        return domain;
    }

    public Set<String> getHostnames() {
        // Returns the live set, not a copy, so SecurityConfig.getPolicy hands out this very set.
        return hostnames;
    }

    public Set<String> getPins() {
        return pins;
    }
}
