package app.list;

import com.pelvera.interfaces.IXoneCollection;

import java.util.Hashtable;
import java.util.Map;

import app.data.FieldStyle;
import app.data.FrameProperties;
import layout.LayoutNode;

/**
 * The styles of the cells of a list row, read once from the collection for all its rows: a
 * FieldStyle for each property of the row layout and a FrameProperties for each frame or group,
 * by name. Rows find their views' styles in these maps.
 */
public final class ColumnMaps {
    public final Map<String, Object> fields = new Hashtable<>();
    public final Map<String, Object> frames = new Hashtable<>();

    public ColumnMaps(IXoneCollection collection, LayoutNode layout, int mode, boolean inline) {
        if (collection != null && layout != null)
            collect(collection, layout, mode, inline);
    }

    private void collect(IXoneCollection collection, LayoutNode node, int mode, boolean inline) {
        for (Map.Entry<String, LayoutNode> entry : node.entrySet()) {
            LayoutNode child = entry.getValue();
            if (child.hasChildren() || child.isFrame() || child.isPage()) {
                frames.put(entry.getKey(), new FrameProperties(collection, entry.getKey(), mode));
                collect(collection, child, mode, inline);
            } else {
                fields.put(entry.getKey(), new FieldStyle(collection, entry.getKey(), mode, inline));
            }
        }
    }

    public Map getFieldMap() { return fields; }
    public Map getColumns() { return fields; }
    public Map getRowCompositeMap() { return fields; }
    public Map getNames() { return fields; }
    public Map getKeys() { return fields; }
    public Map getPrimaryColumns() { return fields; }
    public Map getValueMap() { return fields; }

    public Map getGroupMap() { return frames; }
    public Map getSubListsMap() { return frames; }
    public Map getMappings() { return frames; }
    public Map getValues() { return frames; }
    public Map getSecondaryColumns() { return frames; }
    public Map getStyleMap() { return frames; }
}
