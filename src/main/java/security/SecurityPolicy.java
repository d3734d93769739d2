package security;

/**
 * What SecurityConfig.getPolicy gives: whether cleartext traffic is permitted, the hosts that
 * each pinned domain allows, and the certificate pins of each domain.
 */
public class SecurityPolicy {
    private final boolean cleartextTrafficPermitted;
    private final PolicyMap hostRules;
    private final RuleSet ruleSet;

    public SecurityPolicy(boolean cleartextTrafficPermitted, PolicyMap hostRules, RuleSet ruleSet) {
        this.cleartextTrafficPermitted = cleartextTrafficPermitted;
        this.hostRules = hostRules;
        this.ruleSet = ruleSet;
    }

    public boolean isCleartextTrafficPermitted() {
        return cleartextTrafficPermitted;
    }

    /** Null when no domain is configured. */
    public PolicyMap getHostRules() {
        return hostRules;
    }

    /** Null when no domain is configured. */
    public RuleSet getRuleSet() {
        return ruleSet;
    }
}
