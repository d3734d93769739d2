package security;

import java.util.ArrayList;
import java.util.List;

/** The ssl-config element of a network: its domains. */
public class SslConfig {
    private final List<DomainConfig> domains = new ArrayList<>();

    public void addDomain(DomainConfig domainConfig) {
        domains.add(domainConfig);
    }

    public List<DomainConfig> getDomains() {
        return domains;
    }
}
