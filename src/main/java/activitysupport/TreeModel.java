/*
 * Source for tree nodes: a label, a filter test, a child list, and building a node from an
 * ItemList.
 */
package activitysupport;

public interface TreeModel {
    boolean matchesFilter(String value);
    String getLabel();
    Object buildNode(ItemList itemList);
    ItemList getChildList();
}
