package activitysupport;

/**
 * Positioned list of items with index-based insert, remove and selection.
 */
public interface ItemAdapter extends PropertySetter {
    void addItem(XoneBaseView item);

    void clear();

    XoneBaseView getItem(int position);

    void insertItemAt(XoneBaseView item, int index);

    boolean hasNoItems();

    void notifyDataSetChanged();

    void removeAt(int index);

    void setSelectedIndex(int index);

    int size();

    /** Whether the rows of this adapter open to show child rows. */
    default boolean isExpandable() {
        return false;
    }
}
