package activitysupport;

/**
 * Positioned list of items with index-based insert, remove and selection.
 */
public interface ItemAdapter extends PropertySetter {
    void addItem(ListItem item);

    void clear();

    ListItem getItem(int position);

    void insertItemAt(ListItem item, int index);

    boolean isEmpty2();

    void notifyDataSetChanged();

    void removeAt(int index);

    void setSelectedIndex(int index);

    int size();
}
