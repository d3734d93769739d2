package security;

import java.util.ArrayList;
import java.util.List;

/** The certificate pin rules of a security policy, one per domain. */
public class RuleSet {
    private final List<Rule> rules = new ArrayList<>();

    public void add(Rule rule) {
        rules.add(rule);
    }

    public List<Rule> getRules() {
        return rules;
    }
}
