package security;

import java.util.Set;

/** The SHA-256 certificate hashes pinned for one domain. */
public class Rule {
    private final String domain;
    private final Set<String> certificateHashes;

    /**
     * The set is held as given, so a DomainConfig pin added after getPolicy also shows in this
     * rule.
     */
    public Rule(String domain, Set<String> certificateHashes) {
        this.domain = domain;
        this.certificateHashes = certificateHashes;
    }

    public String getDomain() {
        return domain;
    }

    public Set<String> getCertificateHashes() {
        return certificateHashes;
    }
}
