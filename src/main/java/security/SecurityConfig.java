package security;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's network security settings, read from the files that the app definition names in
 * include-security-config elements (XoneApplication.loadSecurityConfig). Each file adds one
 * network block; getPolicy joins them.
 */
public class SecurityConfig {
    private final List<NetworkConfig> networks = new ArrayList<>();

    public void addNetwork(NetworkConfig networkConfig) {
        networks.add(networkConfig);
    }

    public List<NetworkConfig> getNetworks() {
        return networks;
    }

    /**
     * Cleartext is permitted unless a network block forbids it; the pinned domains of all blocks
     * are put together.
     */
    public SecurityPolicy getPolicy() {
        boolean cleartext = true;
        PolicyMap hostRules = null;
        RuleSet ruleSet = null;
        for (NetworkConfig network : networks) {
            if (network.getAllowCleartext() != null && !network.getAllowCleartext()) {
                cleartext = false;
            }
            SslConfig ssl = network.getSslConfig();
            if (ssl == null) {
                continue;
            }
            if (hostRules == null) {
                hostRules = new PolicyMap();
                ruleSet = new RuleSet();
            }
            for (DomainConfig domain : ssl.getDomains()) {
                hostRules.add(new PolicyEntry(domain.getDomain(), domain.getHostnames()));
                ruleSet.add(new Rule(domain.getDomain(), domain.getPins()));
            }
        }
        return new SecurityPolicy(cleartext, hostRules, ruleSet);
    }
}
