/*
 * Items held as a raw Vector, with a count and a snapshot that returns another ItemList.
 */
package activitysupport;

import java.util.Vector;

public interface ItemList {
    Vector getItems();
    ItemList snapshot();
    int getCount();
}
