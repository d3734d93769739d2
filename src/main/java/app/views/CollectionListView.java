package app.views;

import android.content.Context;
import android.widget.ListView;

/**
 * The list of a collection's objects on the list screens.
 */
public class CollectionListView extends ListView {
    public CollectionListView(final Context context) {
        super(context);
    }
}
