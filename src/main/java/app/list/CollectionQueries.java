package app.list;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import activitysupport.XmlNode;

import com.pelvera.interfaces.IXoneCollection;

import java.util.ArrayList;
import java.util.List;

import config.ConfigSource;
import layout.LayoutNode;

/**
 * The properties of a collection that a view shows: those whose visible="..." bit mask has the
 * view's bit (2: main list, 4: contents), in definition order, as ConfigSource items.
 */
public final class CollectionQueries {
    private CollectionQueries() {
    }

    /** The properties of the collection shown under the mode. */
    public static List<ConfigSource> queryConfigList(IXoneCollection coll, int mode) {
        return fetchItemsWhere(coll, mode, null, null, null);
    }

    /**
     * The properties shown under the mode whose attribute has the value; an attribute that a
     * property does not give counts as the default value.
     */
    public static List<ConfigSource> fetchItemsWhere(IXoneCollection coll, int mode, String attribute, String value, String defaultValue) {
        List<ConfigSource> items = new ArrayList<>();
        if (coll == null)
            return items;
        int count = coll.getPropertyCount();
        for (int i = 0; i < count; i++) {
            String name = coll.PropertyName(i);
            if (name == null || !LayoutNode.isVisibleIn(coll.PropVisibility(name), mode))
                continue;
            XmlNode node = coll.GetNode("prop", "name", name);
            String type = "prop";
            if (node == null) {
                node = coll.GetNode("button", "name", name);
                type = "button";
            }
            if (attribute != null) {
                String actual = node == null ? null : node.getAttribute(attribute);
                if (actual == null || actual.length() == 0)
                    actual = defaultValue;
                if (!value.equalsIgnoreCase(actual))
                    continue;
            }
            items.add(new ConfigSource(name, type, node));
        }
        return items;
    }

    public static List<ConfigSource> fetchItems(IXoneCollection coll, int mode) { return queryConfigList(coll, mode); }
    public static List<ConfigSource> loadItems(IXoneCollection coll, int mode) { return queryConfigList(coll, mode); }
    public static List<ConfigSource> queryListItems(IXoneCollection coll, int mode) { return queryConfigList(coll, mode); }
    public static List<ConfigSource> getObjects(IXoneCollection coll, int mode) { return queryConfigList(coll, mode); }
    public static List<ConfigSource> getPropData(IXoneCollection coll, int mode) { return queryConfigList(coll, mode); }

    public static List<ConfigSource> loadItemsWhere(IXoneCollection coll, int mode, String attribute, String value, String defaultValue) {
        return fetchItemsWhere(coll, mode, attribute, value, defaultValue);
    }

    /** The height of all the rows of the list, each measured unbounded. */
    public static int getListContentHeight(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null)
            return 0;
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        return height + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
    }
}
