package app.list;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.data.AttributeUtils;
import app.data.BaseStyle;
import app.data.FieldStyle;
import app.data.FrameProperties;
import app.data.ImageProperties;

import activitysupport.PathChecker;
import activitysupport.XoneBaseView;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import config.ConfigSource;

import app.events.BindingList;
import app.events.EventBinding;

import actions.ActionDefinition;

/**
 * Manages cached data for a single list item
 */
public class ListItemCache implements Filterable, IXoneObject, XoneBaseView, PathChecker {
    public final IXoneObject dataObject;
    public final Long longId;
    /**
     * Holds null when there is no row object, "0" when built from a collection alone, and
     * otherwise the row's id string; getKey, GetObjectIdString and getType all return it.
     */
    public final String objectId;

    /**
     * Set from the colorview field or the "cell-bgcolor" collection property, then read back
     * through getValue and overwritten by setText.
     */
    public String bgColor;
    public String height;
    /**
     * Holds -1 when there is no row, -2 when "cell-height" is empty, and otherwise the dimension
     * parsed with the screen density; getWidth returns this value.
     */
    public int cellHeight;
    public String collectionName;
    public String width;
    /**
     * Stays 0 unless "cell-border-color" is set; getIndex returns this value.
     */
    public int borderColor;
    public int borderWidth;
    public int selectedBorderColor;
    public int selectedBorderWidth;
    public IXoneCollection collection;

    /**
     * Maps field names to BaseStyle entries; putItem creates it on first use and findParentView
     * reads it, returning null while it is still unset.
     */
    public Hashtable items;
    /**
     * Field values filled only by loadFields; while this is null, get and GetRawStringField fall
     * back to the styles in items.
     */
    public Hashtable properties;
    /**
     * Frame styles keyed by "##FRAME##" plus the frame name; addFrame creates the table on first
     * use and findChildView reads it.
     */
    public Hashtable frames;
    public boolean selected;
    /**
     * Set by setEditable and read by isEditable.
     */
    public boolean marked;
    public boolean sourceIsList;
    /**
     * Stays -1 unless the row's object id is empty, in which case it holds the row's position in
     * its collection; getPadding returns it.
     */
    public int index;

    /**
     * Builds an entry from a collection alone, with one FieldStyle per source entry and no row
     * object; this constructor never assigns the collection field.
     */
    public ListItemCache(IXoneCollection gm_collection, List source, int idx, boolean isList) {
        dataObject = null;
        // Must be assigned before initFromList runs, because initFromList passes it into each
        // FieldStyle.
        sourceIsList = isList;
        marked = false;
        index = -1;

        if (gm_collection == null) {
            objectId = null;
            longId = 0L;
        } else {
            // === read up collection cache
            collectionName = gm_collection.getName();
            // A non-null "0" makes getKey return "0" instead of falling through to the long id.
            objectId = "0";
            longId = 0L;

            initFromList(gm_collection, source, idx);

            // When the collection has no prop node marked colorview="true", construction stops
            // here and bgColor stays null.
            if (gm_collection.getProperties().findChild("prop", "colorview", "true") == null) {
                return;
            }

            // === amend item cache to support colorview field type
            setText("#000000");
        }
    }

    /**
     * Builds an entry for one row, taking the collection from the row's owner and the colours,
     * border and size settings from that collection's properties.
     */
    public ListItemCache(int screenDensity, IXoneObject rowData, List source, int rowIndex, boolean preloadExtraFields) {
        dataObject = rowData;
        marked = false;
        index = -1;

        if (rowData == null) {
            collection = null;
            objectId = null;
            longId = 0L;
            cellHeight = -1;
        } else {
            // Most delegating methods below rely on this collection, which only this constructor
            // assigns.
            collection = rowData.getOwnerCollection();
            collectionName = collection.getName();
            objectId = rowData.GetObjectIdString();
            longId = 0L;

            // A position is looked up only when the row has no object id, so that getPadding still
            // identifies the row.
            if (TextUtils.isEmpty(objectId)) {
                index = collection.ObjectIndex(rowData);
            }

            // Without preloading, properties and items stay null, so get and GetRawStringField
            // return null and "".
            if (preloadExtraFields) {
                loadFields(rowData, source, rowIndex);
            }

            // === amend item cache to support colorview field type
            final XmlNode a_node = collection.GetNode("prop", "colorview", "true");
            if (a_node != null) {
                final String fieldName = a_node.getAttribute("name");
                // The value of the field named by the colorview node becomes bgColor, and is cast
                // to String.
                final Object obj = rowData.get(fieldName);

                setText((String)obj);
            }

            // === check if this list has a specific background color to be applied to each item.
            if (TextUtils.isEmpty(bgColor)) {
                bgColor = collection.CollPropertyValue("cell-bgcolor");
            }

            final String listItemHeight = collection.CollPropertyValue("cell-height");
            // A missing "cell-height" gives -2; any other value goes through
            // Utils.parseDimensionOrDefault with the screen density.
            cellHeight = (TextUtils.isEmpty(listItemHeight)) ? -2 : Utils.parseDimensionOrDefault(listItemHeight, screenDensity);

            // === check if this list has a specific border color to be applied to each item.
            final String borderColor = collection.CollPropertyValue("cell-border-color");
            if (!TextUtils.isEmpty(borderColor)) {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a colour name, and throws
                // IllegalArgumentException for anything else.
                this.borderColor = Color.parseColor(borderColor);
            }

            // Falls back to a width of 2 when "cell-border-width" does not yield a number.
            this.borderWidth = Utils.parseIntOrDefault(collection.CollPropertyValue("cell-border-width"), 2);
            // Blue is the default selected border, replaced below when
            // "cell-selected-border-color" is set.
            selectedBorderColor = Color.BLUE;

            final String selectedBorderColor = collection.CollPropertyValue("cell-selected-border-color");
            if (!TextUtils.isEmpty(selectedBorderColor)) {
                this.selectedBorderColor = Color.parseColor(selectedBorderColor);
            }

            selectedBorderWidth = NumberUtils.toIntOrDefault(collection.CollPropertyValue("cell-selected-border-width"), 2);

            // === Store raw attributes width & height calculation
            final IXoneObject gm_data = rowData;
            // Width and height are kept as raw strings, defaulting to "100%" and "-2", for later
            // size calculation; getTag and getText return them.
            width = AttributeUtils.valueOrDefault(gm_data.getOwnerCollection().CollPropertyValue("width"), "100%");
            height = AttributeUtils.valueOrDefault(gm_data.getOwnerCollection().CollPropertyValue("height"), "-2");
        }
    }

    /**
     * Casts each source entry to ConfigSource and stores a FieldStyle under its name, so a
     * repeated name replaces the earlier style.
     */
    public final void initFromList(IXoneCollection collection, List source, int index) {
        for (Object obj: source) {
            final ConfigSource extra = (ConfigSource) obj;
            final String a_name = extra.getName();

            putItem(a_name, new FieldStyle(collection, a_name, index, sourceIsList));
        }
    }

    /**
     * Prefers the string id; the long id is returned only when positive, and both constructors set
     * it to 0.
     */
    public Object getKey() {
        if (objectId != null) {
            return objectId;
        }

        if (longId > 0) {
            return longId;
        }

        return null;
    }

    /**
     * Treats only the exact types "IMG" and "PH" as image fields.
     */
    public static boolean isImageType(String fieldType) {
        return fieldType.equals("IMG")
            || fieldType.equals("PH");
    }

    /**
     * Despite its parameter name, the first argument is a row object; for each source field this
     * stores the value, a style and the style's frame chain.
     */
    public final void loadFields(IXoneObject collection, List source, int index) {
        for (Object obj: source) {
            final ConfigSource extra = (ConfigSource) obj;
            final String a_name = extra.getName();
            final String a_frame = collection.FieldPropertyValue(a_name, "frame");
            final String a_type = collection.FieldPropertyValue(a_name, "type");
            final Object a_value = collection.get(a_name);

            // Hashtable rejects null values, so a missing field value is stored as "".
            if (a_value == null) {
                putProperty(a_name, "");
            } else {
                putProperty(a_name, a_value);
            }

            if (isImageType(a_type)) {
                // Image fields get ImageProperties instead of a FieldStyle and skip
                // applyProperties.
                putItem(a_name, new ImageProperties(collection, a_name, index));
            } else {
                // === Init field with its properties
                final FieldStyle a_style = new FieldStyle(a_name, a_frame, a_type, index);
                putItem(a_name, a_style);
                // The style is registered first and then has the row's field properties applied to
                // it.
                a_style.applyProperties(collection);
            }

            // === Add frames
            if (!TextUtils.isEmpty(a_frame)) {
                addFrameRecursive(collection, a_frame, index);
            }
        }
    }

    /**
     * Adds a frame, then follows each frame's own "frame" attribute to its enclosing frame; for
     * example, a field in frame A, with A inside B and B in no frame, adds A and then B.
     */
    public final void addFrameRecursive(IXoneObject collection, String frame, int index) {
        addFrame(collection, frame, index);

        final String a_nextframe = collection.NodePropertyValue("frame", frame, "frame");
        if (!TextUtils.isEmpty(a_nextframe)) {
            addFrameRecursive(collection, a_nextframe, index);
        }
    }

    public final void addFrame(IXoneObject collection, String frame, int index) {
        // Uses the same prefix that findChildView builds for its lookup.
        final String key = "##FRAME##" + frame;

        if (frames == null) {
            frames = new Hashtable();
        }

        // The first FrameProperties stored for a frame is kept, so later fields that share the
        // frame do not rebuild it.
        if (frames.containsKey(key)) {
            return;
        }

        final FrameProperties a_frame = new FrameProperties(collection, frame, index);
        frames.put(key, a_frame);
    }

    @Override
    public Filter getFilter() {
        // No filter is provided, so this entry supports no filtering.
        return null;
    }

    @Override
    public IXoneCollection Contents(String name) {
        return null;
    }

    @Override
    public IXoneCollection Contents(int position) {
        return null;
    }

    @Override
    public void ClearCaches() {
        //nothing to do here.
    }

    @Override
    public void ClearContents() {
        //nothing to do here.
    }

    @Override
    public Object DoRunScript(XmlNode message, Object[] params) {
        // Script calls go to the row object, which only the row constructor sets.
        return dataObject.DoRunScript(message, params);
    }

    @Override
    public Object DoRunScriptFunction(EventBinding binding, Object[] params) {
        return dataObject.DoRunScriptFunction(binding, params);
    }

    @Override
    public Object DoRunScriptFunction(String id, String param1, String param2, Object[] params) {
        return dataObject.DoRunScriptFunction(id,param1,param2,params);
    }

    @Override
    public boolean ExecuteNode(XmlNode message, Object[] params) {
        //nothing to do here.
        return false;
    }

    @Override
    public boolean ExecuteNode(String id, Object[] params) {
        //nothing to do here.
        return false;
    }

    /**
     * Unlike the other two ExecuteNode overloads, which return false, this one reports true.
     */
    @Override
    public boolean ExecuteNode(String xmlNode) {
        //nothing to do here.
        return true;
    }

    @Override
    public boolean FieldExists(String fieldname) {
        // Field metadata comes from the owning collection, not from the cached items.
        return collection.FieldExists(fieldname);
    }

    @Override
    public String FieldPropertyValue(String field, String property) {
        return collection.FieldPropertyValue(field, property);
    }

    @Override
    public String FieldPropertyValue(String field, String property, boolean root) {
        return collection.FieldPropertyValue(field, property, root);
    }

    @Override
    public List GetAllContentNames() {
        return new ArrayList();
    }

    @Override
    public List GetAllContents() {
        return new ArrayList();
    }

    @Override
    public double GetDblVal(String field) {
        if (properties == null) return 0.0;
        // A field that was never cached reads as 0.0, the same as when nothing was preloaded.
        if (properties.containsKey(field)) return NumberUtils.toDouble(properties.get(field));
        return 0.0;
    }

    @Override
    public long GetLong(String field) {
        if (properties == null) return 0L;
        if (properties.containsKey(field)) return NumberUtils.toLong(properties.get(field));
        return 0L;
    }

    @Override
    public XmlNode GetNode(String tag) {
        return collection.GetNode(tag);
    }

    @Override
    public XmlNodeList GetNodeList(String tag, String name, String value, boolean isTag) {
        return null;
    }

    @Override
    public String GetObjectIdString() {
        return objectId;
    }

    @Override
    public Object GetPropertyValue(String field) {
        if (properties == null) return null;
        if (properties.containsKey(field)) return properties.get(field);
        return null;
    }

    @Override
    public int GetRawNumberField(String field) {
        if (properties == null) return 0;
        if (properties.containsKey(field)) return NumberUtils.toInt(properties.get(field));
        return 0;
    }

    @Override
    public String GetRawStringField(String field) {
        if (properties != null) {
            // When properties exist, a missing field gives "" without checking items; only a null
            // properties table falls back to the FieldStyle raw value.
            if (properties.containsKey(field)) return StringUtils.safeToString(properties.get(field));
        } else {
            final BaseStyle child = findParentView(field);
            if (child instanceof FieldStyle) {
                return ((FieldStyle) child).getRawValue();
            }
        }

        return "";
    }

    @Override
    public String NodePropertyValue(String tag, String name, String node) {
        return collection.NodePropertyValue(tag, name, node);
    }

    @Override
    public String NodePropertyValue(String tag, String name, String node, boolean isTag) {
        // The isTag flag is ignored, so this gives the same result as the three-argument overload.
        return collection.NodePropertyValue(tag, name, node);
    }

    @Override
    public String PrepareSqlString(String field) {
        return null;
    }

    @Override
    public String PropertyGroup(String field) {
        return null;
    }

    @Override
    public String PropertyTitle(String field) {
        return collection.PropertyTitle(field);
    }

    @Override
    public boolean Save() {
        return true;
    }

    @Override
    public void SetFieldPropertyValue(String field, String property, String value) {
        //nothing to do here.
    }

    @Override
    public void SetPropertyValue(String field, Object value) {
        //nothing to do here.
    }

    @Override
    public void bind(boolean isVbscript, Object... arguments) {
        // Binding needs a row object; the collection-only entry logs the call and does nothing.
        if (dataObject == null) {
            Utils.logMessage("XOneAndroidFramework", "bind() called on ListItemCachedV3 but no data object found. Ignoring.");
            return;
        }

        dataObject.bind(isVbscript, arguments);
    }

    @Override
    public void bindVbscript(boolean isVbscript, String functionName, String target, String argument) {
        if (dataObject == null) {
            Utils.logMessage("XOneAndroidFramework", "bindVbscript() called on ListItemCachedV3 but no data object found. Ignoring.");
            return;
        }

        dataObject.bindVbscript(isVbscript, functionName, target, argument);
    }

    @Override
    public boolean getDirty() {
        return false;
    }

    @Override
    public BindingList getEventCallback(String propertyName) {
        // The event callbacks come from the row object, with no null check here.
        return dataObject.getEventCallback(propertyName);
    }

    @Override
    public BindingList getEventCallback(String objectId, String propertyName) {
        return dataObject.getEventCallback(objectId, propertyName);
    }

    @Override
    public Map getFormulas() {
        return null;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public Object getOldItem(String id) {
        return null;
    }

    @Override
    public IXoneApp getOwnerApp() {
        return collection.getOwnerApp();
    }

    @Override
    public IXoneCollection getOwnerCollection() {
        return collection;
    }

    @Override
    public IXoneObject getParent() {
        return dataObject.getParent();
    }

    @Override
    public Object getVariables(String id) {
        return collection.getVariables(id);
    }

    @Override
    public void put(String id, long field) {
        //nothing to do here.
    }

    @Override
    public void put(String id, Object field) {
        //nothing to do here.
    }

    @Override
    public void putVariables(String id, Object field) {
        //nothing to do here.
    }

    @Override
    public boolean matches(String path) {
        return false;
    }

    @Override
    public boolean isExcluded(String path) {
        return false;
    }

    @Override
    public void setVisible(boolean flag) {
        // Visibility is stored as the selection flag, which isShown returns.
        selected = flag;
    }

    @Override
    public String getName() {
        return collectionName;
    }

    @Override
    public boolean isShown() {
        return selected;
    }

    @Override
    public ActionDefinition getLayout() {
        return null;
    }

    @Override
    public Object get(String dataSrc) {
        if (properties != null) {
            // When properties exist, a key that is absent returns null rather than falling back to
            // items.
            if (properties.containsKey(dataSrc)) return properties.get(dataSrc);
        } else {
            final BaseStyle a_child = findParentView(dataSrc);
            if (a_child instanceof FieldStyle) {
                return ((FieldStyle) a_child).getValue();
            }
        }

        return null;
    }

    @Override
    public String getTag() {
        // Returns the raw width string.
        return this.width;
    }

    @Override
    public int getIndex() {
        // Returns the border colour integer.
        return this.borderColor;
    }

    @Override
    public String getType() {
        return objectId;
    }

    @Override
    public void setEditable(boolean editable) {
        this.marked = editable;
    }

    @Override
    public boolean isEditable() {
        return this.marked;
    }

    @Override
    public int getWidth() {
        // Returns cellHeight, which is -2 when no "cell-height" is set.
        return this.cellHeight;
    }

    @Override
    public int getHeight() {
        // Returns the border width, which defaults to 2.
        return this.borderWidth;
    }

    @Override
    public int getPadding() {
        // Returns the row position, or -1 when the row has an object id.
        return this.index;
    }

    @Override
    public void setVariables(String tag, Object value) {
        collection.setVariables(tag, value);
    }

    @Override
    public String getText() {
        // Returns the raw height string, which defaults to "-2".
        return this.height;
    }

    @Override
    public void setText(String backgroundColor) {
        // The argument replaces the background colour that getValue returns.
        this.bgColor = backgroundColor;
    }

    @Override
    public String getValue() {
        return this.bgColor;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    public final void putProperty(String fieldName, Object a_value) {
        // Creates the table on the first write; fields added later overwrite earlier values under
        // the same name.
        if (properties == null) {
            properties = new Hashtable();
        }

        properties.put(fieldName, a_value);
    }

    @Override
    public BaseStyle findParentView(String descendantId) {
        // An empty id returns null before items is consulted.
        if (TextUtils.isEmpty(descendantId)) {
            return null;
        }

        if (items == null) {
            return null;
        }

        return (BaseStyle)items.get(descendantId);
    }

    public BaseStyle putItem(final String name, final BaseStyle view) {
        // A null view is ignored; otherwise the previous style stored under that name is returned,
        // or null if there was none.
        if (view==null) return null;
        if (items == null) {
            items = new Hashtable();
        }
        return (BaseStyle)items.put(name, view);
    }

    @Override
    public BaseStyle findChildView(String frameId) {
        if (frames == null) {
            return null;
        }

        final String key = "##FRAME##" + frameId;
        // The key is built before this check, but an empty frame id still returns null without a
        // lookup.
        if (TextUtils.isEmpty(frameId)) {
            return null;
        }

        if (!frames.containsKey(key)) {
            return null;
        }

        return (BaseStyle) frames.get(key);
    }
}
