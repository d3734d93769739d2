package app.list;

import com.pelvera.interfaces.IXoneObject;

import java.util.Map;

import layout.LayoutNode;

/**
 * A row of a list loaded by LoadCollectionTask: an expandable row for one object of the
 * collection, at the index it has there.
 */
public class ObjectRow extends ExpandableItemRow {

    public ObjectRow(Map fieldEvaluators, Map groupEvaluators, IXoneObject object, LayoutNode settings) {
        super(fieldEvaluators, groupEvaluators, object, settings, null);
    }

    public void setIndex(int index) {
        setObjectIndex(index);
    }
}
