/*
 * Appends an item and returns its position as size minus one after the add, which holds only if
 * addItem appends at the end.
 */
package activitysupport;

public abstract class ListItemUtils {
    public static int addItemAndGetIndex(ItemAdapter adapter, XoneBaseView item) {
        adapter.addItem(item);
        return adapter.size() - 1;
    }

    public static int addItem(ItemAdapter adapter, XoneBaseView item) {
        return addItemAndGetIndex(adapter, item);
    }
}
