package layout;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import activitysupport.TreeModel;

/**
 * One formula of a collection bound to one data object (XoneDataObject's formula cache, keyed by
 * the formula's label). The formula's known names are the fields it depends on: a change to one
 * of them invalidates the tracker, and recalculate evaluates the formula again.
 */
public class DependencyTracker {
    private final TreeModel formula;
    private final Object owner;
    private boolean invalid = true;
    private boolean changed;
    private Object value;

    public DependencyTracker(TreeModel formula, Object owner) {
        this.formula = formula;
        this.owner = owner;
    }

    /** The fields that the formula reads; only contains is answered. */
    public Collection<String> getDependencies() {
        return new AbstractCollection<String>() {
            @Override
            public boolean contains(Object name) {
                return name instanceof String && formula.matchesFilter((String) name);
            }

            @Override
            public Iterator<String> iterator() {
                return Collections.<String>emptyList().iterator();
            }

            @Override
            public int size() {
                return 0;
            }
        };
    }

    public void invalidate() {
        invalid = true;
        changed = true;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean needsRebuild() {
        return invalid;
    }

    public void rebuild() {
        recalculate();
    }

    public void recalculate() {
        value = formula.buildNode(formula.getChildList());
        invalid = false;
        changed = false;
    }

    public Object getValue() {
        return value;
    }

    public TreeModel getFormula() {
        return formula;
    }

    public Object getOwner() {
        return owner;
    }
}
