package collections;

import java.util.List;

import activitysupport.ResourceLoader;
import app.data.ExpressionEvaluator;

/**
 * A formula of a collection (AddFormula): an expression whose tokens name the fields it is
 * computed from. The collection marks those fields as its dependencies, which the objects'
 * DependencyTracker then follows.
 */
public class Formula extends ExpressionEvaluator {

    public Formula(ResourceLoader messages) {
        super(messages);
    }

    public Formula getExpression() {
        return this;
    }

    /** The parsed tokens, in postfix order; the list can be changed in place. */
    public List getTokens() {
        return tokens.getItems();
    }

    public void addDependency(String fieldName) {
        addKnownName(fieldName);
    }
}
