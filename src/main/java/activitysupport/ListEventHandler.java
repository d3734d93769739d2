/*
 * Static list-event hooks that take the list view as a parameter; every body is empty, and
 * createEmptyView returns null, so no empty view is supplied.
 */
package activitysupport;

import android.view.View;

public abstract class ListEventHandler {
    public static View createEmptyView(ObjectListView view) {
        return null;
    }

    public static void onItemClicked(ObjectListView view, int position) {

    }

    public static void onItemSelected(ObjectListView view, int position) {

    }

    public static void onScrollStart(ObjectListView view) {

    }

    public static void reset(ObjectListView view) {

    }
}
