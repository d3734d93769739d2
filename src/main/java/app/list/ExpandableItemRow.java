package app.list;

import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import activitysupport.ExpandableItem;
import layout.LayoutNode;

/**
 * A row of an expandable list: a cached row that opens to show child rows. The expandable
 * property names the field of the object whose value tells whether the row starts open.
 */
public class ExpandableItemRow extends CachedListItem implements ExpandableItem {
    public final String expandableProperty;
    public final List children = new ArrayList();
    public ExpansionState state;

    public ExpandableItemRow(Map parentEvaluators, Map childEvaluators, IXoneObject object, LayoutNode node, String expandableProperty) {
        super(parentEvaluators, childEvaluators, object, node, null);
        this.expandableProperty = expandableProperty;
        this.state = initialState(object, expandableProperty);
    }

    /** Expanded where the object's expandable property is true, else collapsed. */
    private static ExpansionState initialState(IXoneObject object, String property) {
        if (object == null || property == null || property.length() == 0) {
            return ExpansionState.COLLAPSED;
        }
        Object value = object.get(property);
        return utils.StringUtils.parseBoolean(value, false) ? ExpansionState.EXPANDED : ExpansionState.COLLAPSED;
    }

    @Override
    public ExpansionState getState() {
        return state;
    }

    public void setState(ExpansionState state) {
        this.state = state;
    }

    @Override
    public List getChildren() {
        return children;
    }
}
