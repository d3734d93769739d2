/*
 * Keeps a per-row snapshot of a collection object for list display: on construction it copies the
 * field values and layout flags it needs into hash maps and resolves the cell's colours, border
 * and size from collection properties. Reads through the IXoneObject methods are answered from
 * that snapshot, while script, content and event calls go on to the wrapped data object or its
 * collection. Evaluated attributes write per-field overrides into an ActionDefinition, and
 * FieldPropertyValue and NodePropertyValue check those before the collection. The view-interface
 * getters and setters are mapped onto cached fields. rebind refills the snapshot from another
 * object.
 */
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
import java.util.Set;

import app.data.AttributeUtils;
import app.data.BaseStyle;
import app.data.FieldStyle;

import app.events.BindingList;
import app.events.EventBinding;

import layout.LayoutNode;

import actions.ActionDefinition;

import activitysupport.ActionDispatcher;
import activitysupport.PathChecker;
import activitysupport.PropertyDescriptor;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.XoneBaseView;

/**
 * A cached copy of a collection row which holds only part of the data object's field and property values, as
 * selected by the layout node and the given field names.
 */
public class CachedListItem implements Filterable, IXoneObject, XoneBaseView, PropertyDescriptor, PathChecker {
	/**
	 * Maps view names to BaseStyle objects. findParentView looks views up here, and
	 * applyEvaluatedAttributes dispatches through it.
	 */
	public final Map evaluators;
	public final IXoneObject dataObject;
	public final LayoutNode node;
	/**
	 * Per-row attribute overrides filled by applyEvaluatedAttributes. The two-argument
	 * FieldPropertyValue and the three-argument NodePropertyValue check it before the collection,
	 * and getLayout returns it.
	 */
	public final ActionDefinition attributeStore;
	public final IXoneCollection collection;
	public final String[] fieldNames;

	/**
	 * Field name to cached value. Loaders store "" in place of null, because a Hashtable rejects
	 * null values.
	 */
	public Map values;
	/**
	 * Per-field value flags from the layout; isExcluded reads them.
	 */
	public Map valueFlags;
	/**
	 * Per-field enabled flags from the layout; matches reads them.
	 */
	public Map enabledFlags;
	public String objectId;
	public String collectionName;
	public String bgColor;
	public String selectedBgColor;
	public String height;
	public String cellHeight;
	public int borderColor;
	public int selectedBorderColor;
	public int selectedBorderWidth;
	public int borderWidth;
	public String width;
	/**
	 * Chooses between the normal and the selected colour, border colour and border width in
	 * getValue, getIndex and getHeight.
	 */
	public boolean selected;
	public boolean marked;
	public boolean layoutFlag;
	/**
	 * Stays -1 unless the row has no object id; in that case init sets it to the row's position in
	 * its collection.
	 */
	public int objectIndex;

	public CachedListItem(final Map parentEvaluators, final Map childEvaluators, final IXoneObject object,
			final LayoutNode node, final String[] fields) {
		// The parent evaluators are copied first, so a child evaluator with the same name replaces
		// the parent's. A null key or value in either map makes the Hashtable throw.
		this.evaluators = new Hashtable(parentEvaluators);
		for (Object name : childEvaluators.keySet()) {
			this.evaluators.put(name, childEvaluators.get((String) name));
		}
		this.dataObject = object;
		this.node = node;
		this.attributeStore = new ActionDefinition();
		this.collection = object.getOwnerCollection();
		this.fieldNames = fields;
		// init reads fields set above (collection, dataObject, node, fieldNames), so it has to run
		// last.
		init();
	}

	private void init() {
		this.selected = false;
		this.objectIndex = -1;
		this.values = new Hashtable();
		this.valueFlags = new Hashtable();
		this.enabledFlags = new Hashtable();
		this.collectionName = this.collection.getName();
		this.objectId = this.dataObject.GetObjectIdString();

		final String objectIdFieldName = this.collection.getIdFieldName();

		if (TextUtils.isEmpty(this.objectId)) {
			// A row without an id is identified by its position instead; objectId stays empty, and
			// getObjectIdOrIndex returns the index.
			this.objectIndex = this.dataObject.getOwnerCollection().ObjectIndex(this.dataObject);
		} else if (!TextUtils.equals(objectIdFieldName, "ID")) {
			// When the id field has a name other than "ID", the id is also cached under that name,
			// so get(idFieldName) answers from values.
			SetPropertyValue(objectIdFieldName, this.objectId);
		}
		if (this.node != null) {
			// The node is evaluated against this row before its value flag is read, so the flags
			// reflect this object.
			this.node.evaluate(this.dataObject);
			this.layoutFlag = this.node.getValueFlag();
			// loadLayout runs before loadFields. loadFields skips any key that already has a
			// value, so a layout value is never replaced; a field the layout skipped by type can
			// still be loaded there, and its flags are then reset to TRUE.
			loadLayout(this.dataObject, this.node);
		}
		if (this.fieldNames != null) {
			loadFields(this.dataObject, this.fieldNames);
		}
		// Runs after the values are cached. It clears and refills attributeStore for this row.
		applyEvaluatedAttributes(this.dataObject);

		final XmlNode colorviewName = this.dataObject.getOwnerCollection().getProperties()
				.createChildElement("prop", "colorview", "true");
		if (colorviewName != null) {
			final String name = colorviewName.getAttribute("name");
			final String type = colorviewName.getAttribute("type");
			// The colorview field must have type "T". Any other type throws here and aborts
			// construction. Its value is cast to String and becomes bgColor through setText.
			if (!TextUtils.isEmpty(type) && type.compareTo("T") == 0) {
				final Object value = this.dataObject.get(name);
				setText((String) value);
			} else {
				throw new IllegalArgumentException("Colorview property " + name + " must be a type=\"T\"");
			}
		}
		// bgColor is filled from the collection only when colorview left it empty.
		if (TextUtils.isEmpty(this.bgColor)) {
			// If cell-even-color is set, for example "#EEEEEE", bgColor becomes ""; otherwise it
			// takes cell-bgcolor.
			this.bgColor = !TextUtils.isEmpty(this.dataObject.getOwnerCollection().CollPropertyValue("cell-even-color")) ? ""
					: this.dataObject.getOwnerCollection().CollPropertyValue("cell-bgcolor");
		}
		// bgColor is passed as the fallback, so it must already be settled by the steps above.
		this.selectedBgColor = AttributeUtils.valueOrDefault(
				this.dataObject.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor"), this.bgColor);
		this.cellHeight = this.dataObject.getOwnerCollection().CollPropertyValue("cell-height");
		String colorValue;

		// Without cell-border-color, borderColor keeps the int default 0. Color.parseColor throws
		// IllegalArgumentException on text it cannot parse.
		if (!TextUtils.isEmpty(colorValue = this.collection.CollPropertyValue("cell-border-color"))) {
			this.borderColor = Color.parseColor(colorValue);
		}
		this.borderWidth = Utils.parseIntOrDefault(this.collection.CollPropertyValue("cell-border-width"), 2);
		this.selectedBorderColor = Color.BLUE;
		if (!TextUtils.isEmpty(colorValue = this.collection.CollPropertyValue("cell-selected-border-color"))) {
			this.selectedBorderColor = Color.parseColor(colorValue);
		}
		// Passes borderWidth as the default, so this must follow the line that sets it. For
		// example, cell-border-width "3" with no selected width passed on gives 3 for both.
		this.selectedBorderWidth = NumberUtils.parseIntOrDefault(
				this.collection.CollPropertyValue("cell-selected-border-width"), this.borderWidth);
		this.width = AttributeUtils.valueOrDefault(this.dataObject.getOwnerCollection().CollPropertyValue("width"), "100%");
		this.height = AttributeUtils.valueOrDefault(this.dataObject.getOwnerCollection().CollPropertyValue("height"), "-2");
	}

	/**
	 * Each entry has the form "view:attribute-and-expression"; the split is made at the first
	 * colon. For example, "title:bgcolor:expr" gives view "title" and "bgcolor:expr". Entries
	 * whose view is missing or is not an ActionDispatcher are ignored.
	 */
	public final void applyEvaluatedAttributes(final IXoneObject row) {
		final Set<String> attributes = row.getOwnerCollection().getEvaluatedAttributes();

		if (attributes == null) {
			return;
		}
		// Clearing before the loop keeps overrides from a previous row out of the store. When the
		// set is null, the early return above leaves the store unchanged.
		this.attributeStore.clear();
		for (final String attr : attributes) {
			final int idx = attr.indexOf(':');

			// Check for existence of ':' character
			if (idx < 0) {
				continue;
			}
			final String viewName = attr.substring(0, idx);
			final String attributeAndExpression = attr.substring(idx + 1);
			final BaseStyle view = findParentView(viewName);

			if (view instanceof ActionDispatcher) {
				((ActionDispatcher) view).dispatchAction(this.attributeStore, row, viewName,
						attributeAndExpression);
			}
		}
	}

	/**
	 * Adds only fields that have no cached value yet, and marks each added field as both valued
	 * and enabled.
	 */
	public final void loadFields(final IXoneObject object, final String[] fields) {
		for (String fieldName : fields) {
			if (!this.values.containsKey(fieldName)) {
				final Object fieldValue = object.get(fieldName);

				this.values.put(fieldName, fieldValue == null ? "" : fieldValue);
				this.valueFlags.put(fieldName, Boolean.TRUE);
				this.enabledFlags.put(fieldName, Boolean.TRUE);
			}
		}
	}

	/**
	 * Walks the layout tree depth-first. Leaf fields get their value cached, and every child, leaf
	 * or container, records its value and enabled flags under its field name before its own
	 * children are visited.
	 */
	public final void loadLayout(final IXoneObject object, final LayoutNode node) {
		final List<String> names = node.getChildNames();

		for (String name : names) {
			final LayoutNode child = node.getChild(name);
			final String fieldName = child.getFieldInfo().getName();
			String fieldType = object.FieldPropertyValue(fieldName, "type");

			if (TextUtils.isEmpty(fieldType)) {
				// A field with no type is handled as "T", so its value is cached.
				fieldType = "T";
			}
			if (!child.hasChildren()) {
				// Fields whose type starts with "B", or is "Z" or "TL", get no cached value, but
				// their flags are still recorded below.
				if (fieldType.startsWith("B") || fieldType.equals("Z") || fieldType.equals("TL")) {
					// Skip this field, assumed not relevant for caching.
				} else {
					final Object value = object.get(fieldName);
					if (value == null) {
						this.values.put(fieldName, "");
					} else {
						this.values.put(fieldName, value);
					}
				}
			}
			this.valueFlags.put(fieldName, child.getValueFlag());
			this.enabledFlags.put(fieldName, child.getEnabledFlag());
			if (child.hasChildren()) {
				loadLayout(object, child);
			}
		}
	}

	@Override
	public void ClearCaches() {

	}

	@Override
	public void ClearContents() {

	}

	@Override
	public IXoneCollection Contents(final int contentIdx) {
		return null;
	}

	@Override
	public IXoneCollection Contents(final String contentName) {
		return this.dataObject.Contents(contentName);
	}

	@Override
	public BaseStyle findChildView(final String viewName) {
		// Children and parents share one lookup in evaluators.
		return findParentView(viewName);
	}

	@Override
	public Object DoRunScript(final XmlNode node, final Object[] args) {
		return this.dataObject.DoRunScript(node, args);
	}

	@Override
	public Object DoRunScriptFunction(final EventBinding function, final Object[] args) {
		return this.dataObject.DoRunScriptFunction(function, args);
	}

	@Override
	public Object DoRunScriptFunction(final String groupName, final String moduleName, final String functionName,
			final Object[] args) {
		return this.dataObject.DoRunScriptFunction(groupName, moduleName, functionName, args);
	}

	/**
	 * @return {@link #objectId} if it is set, otherwise {@link #objectIndex}.
	 */
	public Object getObjectIdOrIndex() {
		if (!TextUtils.isEmpty(this.objectId)) {
			return this.objectId;
		}
		// Returned boxed as an Integer. It is -1 when the row had an id that was later cleared, or
		// before any index is set.
		return this.objectIndex;
	}

	/** The key of the row: its object id, or its index when it has none. */
	public Object getKey() {
		return getObjectIdOrIndex();
	}

	public Object getRowId() {
		return getObjectIdOrIndex();
	}

	public IXoneObject getSourceObject() {
		return getDataObject();
	}

	@Override
	public boolean ExecuteNode(final String functionName) {
		return true;
	}

	@Override
	public boolean ExecuteNode(final String functionName, final Object[] args) {
		return false;
	}

	@Override
	public boolean ExecuteNode(final XmlNode node, final Object[] args) {
		return false;
	}

	@Override
	public BaseStyle findParentView(final String viewName) {
		if (!TextUtils.isEmpty(viewName)) {
			// The cast throws ClassCastException if the stored evaluator is not a BaseStyle.
			return (BaseStyle) this.evaluators.get(viewName);
		}
		return null;
	}

	@Override
	public boolean FieldExists(final String fieldName) {
		return this.collection.FieldExists(fieldName);
	}

	@Override
	public String FieldPropertyValue(final String fieldName, final String propName) {
		// A per-row override from applyEvaluatedAttributes wins over the collection's definition.
		if (this.attributeStore.contains(fieldName, propName)) {
			return StringUtils.safeToString(this.attributeStore.get(fieldName, propName));
		}
		return this.collection.FieldPropertyValue(fieldName, propName);
	}

	@Override
	public String FieldPropertyValue(final String fieldName, final String propName, final boolean flag) {
		return this.collection.FieldPropertyValue(fieldName, propName, flag);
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
	public double GetDblVal(final String fieldName) {
		// A field with no cached value reads as 0 rather than being fetched from the data object.
		if (this.values.containsKey(fieldName)) {
			return NumberUtils.toDouble(this.values.get(fieldName));
		}
		return 0L;
	}

	@Override
	public long GetLong(final String fieldName) {
		if (this.values.containsKey(fieldName)) {
			return NumberUtils.toLong(this.values.get(fieldName));
		}
		return 0L;
	}

	@Override
	public XmlNode GetNode(final String nodeName) {
		return this.collection.GetNode(nodeName);
	}

	@Override
	public XmlNodeList GetNodeList(final String xPath, final String inKey, final String inValue,
			final boolean recursive) {
		return null;
	}

	@Override
	public String GetObjectIdString() {
		return this.objectId;
	}

	@Override
	public Object GetPropertyValue(final String fieldName) {
		if (this.values.containsKey(fieldName)) {
			return this.values.get(fieldName);
		}
		return null;
	}

	@Override
	public int GetRawNumberField(final String fieldName) {
		if (this.values.containsKey(fieldName)) {
			return NumberUtils.toInt(this.values.get(fieldName));
		}
		return 0;
	}

	@Override
	public String GetRawStringField(final String viewName) {
		// init always sets values. The view fallback below runs only if a caller has set the
		// public field to null.
		if (this.values != null) {
			if (this.values.containsKey(viewName)) {
				return StringUtils.safeToString(this.values.get(viewName));
			}
			return "";
		}
		final BaseStyle view = findParentView(viewName);
		if (view instanceof FieldStyle) {
			return ((FieldStyle) view).getRawValue();
		}
		return "";
	}

	/**
	 * Reuses this item's node, field list, collection and attribute store for another object.
	 * objectId is not changed, and values is not cleared: loadLayout overwrites layout fields, but
	 * loadFields keeps earlier values for keys already present. bgColor is refilled from the
	 * collection only while it is empty. The border settings are read from this.collection, not
	 * from the new object's collection.
	 */
	public void rebind(final IXoneObject object) {
		if (TextUtils.isEmpty(this.objectId)) {
			this.objectIndex = object.getOwnerCollection().ObjectIndex(object);
		}
		if (this.node != null) {
			this.node.evaluate(object);
			this.layoutFlag = this.node.getValueFlag();
			loadLayout(object, this.node);
		}
		if (this.fieldNames != null) {
			loadFields(object, this.fieldNames);
		}
		applyEvaluatedAttributes(object);
		final XmlNode colorviewName = object.getOwnerCollection().getProperties()
				.createChildElement("prop", "colorview", "true");
		if (colorviewName != null) {
			final String name = colorviewName.getAttribute("name");
			final Object value = object.get(name);
			setText((String) value);
		}
		if (TextUtils.isEmpty(this.bgColor)) {
			this.bgColor = object.getOwnerCollection().CollPropertyValue("cell-bgcolor");
		}
		this.selectedBgColor = AttributeUtils.valueOrDefault(
				object.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor"), this.bgColor);
		this.cellHeight = object.getOwnerCollection().CollPropertyValue("cell-height");
		String colorValue;
		if (!TextUtils.isEmpty(colorValue = this.collection.CollPropertyValue("cell-border-color"))) {
			this.borderColor = Color.parseColor(colorValue);
		}
		this.borderWidth = Utils.parseIntOrDefault(this.collection.CollPropertyValue("cell-border-width"), 2);
		this.selectedBorderColor = Color.BLUE;
		if (!TextUtils.isEmpty(colorValue = this.collection.CollPropertyValue("cell-selected-border-color"))) {
			this.selectedBorderColor = Color.parseColor(colorValue);
		}
		this.selectedBorderWidth = NumberUtils.parseIntOrDefault(
				this.collection.CollPropertyValue("cell-selected-border-width"), this.borderWidth);
		this.width = AttributeUtils.valueOrDefault(object.getOwnerCollection().CollPropertyValue("width"), "100%");
		this.height = AttributeUtils.valueOrDefault(object.getOwnerCollection().CollPropertyValue("height"), "-2");
	}

	/**
	 * With an object id, the number replaces the id text; for example, id "abc" and 5 give "5".
	 * Without one, the number becomes the index; for example, "" and 7 set objectIndex to 7.
	 */
	public void setObjectId(final int id) {
		if (!TextUtils.isEmpty(this.objectId)) {
			this.objectId = String.valueOf(id);
			return;
		}
		this.objectIndex = id;
	}

	public void setObjectIndex(final int idx) {
		this.objectIndex = idx;
	}

	@Override
	public String NodePropertyValue(final String nodeName, final String fieldName, final String propName) {
		// Same override-first lookup as FieldPropertyValue; nodeName is used only for the
		// collection fallback.
		if (this.attributeStore.contains(fieldName, propName)) {
			return StringUtils.safeToString(this.attributeStore.get(fieldName, propName));
		}
		return this.collection.NodePropertyValue(nodeName, fieldName, propName);
	}

	@Override
	public String NodePropertyValue(final String nodeName, final String fieldName, final String propName,
			final boolean flag) {
		return this.collection.NodePropertyValue(nodeName, fieldName, propName);
	}

	@Override
	public String PrepareSqlString(final String sql) {
		return null;
	}

	@Override
	public String PropertyGroup(final String propertyName) {
		return null;
	}

	@Override
	public String PropertyTitle(final String propName) {
		return this.collection.PropertyTitle(propName);
	}

	@Override
	public boolean Save() {
		return true;
	}

	@Override
	public void SetFieldPropertyValue(final String fieldName, final String propName, final String value) {
	}

	@Override
	public void SetPropertyValue(final String fieldName, final Object value) {
		// Hashtable throws on a null key or value. A null value removes the cached value; for a
		// null key the exception is printed and nothing is stored.
		try {
			if (value == null) {
				this.values.remove(fieldName);
				return;
			}
			this.values.put(fieldName, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setText(final String text) {
		// Holds the colorview colour, so getValue returns it while the item is not selected.
		this.bgColor = text;
	}

	@Override
	public String getText() {
		// Returns the cell height text, either the collection's "height" or "-2".
		return this.height;
	}

	@Override
	public void bind(final boolean bindOnly, final Object... data) {
		if (this.dataObject == null) {
			Utils.logMessage("XOneAndroidFramework",
					"bind() called on ListItemCachedV3 but no data object found. Ignoring.");
		} else {
			this.dataObject.bind(bindOnly, data);
		}
	}

	@Override
	public void bindVbscript(final boolean bindOnly, final String groupName, final String moduleName,
			final String lineName) {
		if (this.dataObject == null) {
			Utils.logMessage("XOneAndroidFramework",
					"bindVbscript() called on ListItemCachedV3 but no data object found. Ignoring.");
		} else {
			this.dataObject.bindVbscript(bindOnly, groupName, moduleName, lineName);
		}
	}

	@Override
	public boolean matches(final String fieldName) {
		// A field with no entry, or with a null flag, counts as not matching.
		if ((this.enabledFlags != null) && this.enabledFlags.containsKey(fieldName)) {
			final Boolean enabledFlag = (Boolean) this.enabledFlags.get(fieldName);

			if (enabledFlag == null) {
				return false;
			}
			return enabledFlag.booleanValue();
		}
		return false;
	}

	/**
	 * Sets the <code>marked</code> flag.
	 * 
	 * @param visible
	 *            If set to <code>true</code> then <code>marked</code> flag is set to <code>true</code>, otherwise is
	 *            set to <code>false</code>.
	 */
	@Override
	public void setVisible(final boolean visible) {
		this.marked = visible;
	}

	@Override
	public String getName() {
		return this.collectionName;
	}

	/**
	 * @return <code>true</code> if {@link #marked} flag is set to <code>true</code>.
	 */
	@Override
	public boolean isShown() {
		return this.marked;
	}

	@Override
	public ActionDefinition getLayout() {
		return this.attributeStore;
	}

	@Override
	public Object get(final String fieldName) {
		// While values exists, a missing key gives null, and the view fallback is not tried.
		if (this.values != null) {
			if (this.values.containsKey(fieldName)) {
				return this.values.get(fieldName);
			}
		} else {
			final BaseStyle view = findParentView(fieldName);
			if (view instanceof FieldStyle) {
				return ((FieldStyle) view).getValue();
			}
		}
		return null;
	}

	@Override
	public boolean getDirty() {
		return false;
	}

	@Override
	public BindingList getEventCallback(final String object, final String method) {
		return this.dataObject.getEventCallback(object, method);
	}

	@Override
	public BindingList getEventCallback(final String object) {
		return this.dataObject.getEventCallback(object);
	}

	@Override
	public Filter getFilter() {
		return null;
	}

	@Override
	public Map getFormulas() {
		return null;
	}

	@Override
	public long getId() {
		return 0L;
	}

	@Override
	public Object getOldItem(final String fieldName) {
		return null;
	}

	@Override
	public IXoneApp getOwnerApp() {
		return this.collection.getOwnerApp();
	}

	@Override
	public IXoneCollection getOwnerCollection() {
		return this.collection;
	}

	@Override
	public IXoneObject getParent() {
		return this.dataObject.getParent();
	}

	@Override
	public String getPropName() {
		return null;
	}

	@Override
	public Object getVariables(final String localParamName) {
		return this.collection.getVariables(localParamName);
	}

	@Override
	public String getTag() {
		// Returns the cell width text, "100%" unless the collection sets "width".
		return this.width;
	}

	@Override
	public int getIndex() {
		// Returns the border colour as an int: selectedBorderColor (Color.BLUE unless configured)
		// when selected, otherwise borderColor.
		if (this.selected) {
			return this.selectedBorderColor;
		}
		return this.borderColor;
	}

	@Override
	public String getType() {
		// Empty for rows identified only by index.
		return this.objectId;
	}

	@Override
	public void setEditable(final boolean tnIsEditable) {
		// The editable flag doubles as the selection state used by the colour and border getters.
		this.selected = tnIsEditable;
	}

	/**
	 * Check if this object is set to selected.
	 */
	@Override
	public boolean isEditable() {
		return this.selected;
	}

	/**
	 * @return always -1.
	 */
	@Override
	public int getWidth() {
		return -1;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public void put(final String fieldName, final Object fieldValue) {
		// Unlike the loaders, this stores the value as given. A null value makes the Hashtable
		// throw.
		if (this.values != null) {
			this.values.put(fieldName, fieldValue);
		}
	}

	@Override
	public void put(final String fieldName, final long fieldValue) {
		if (this.values != null) {
			// The long is autoboxed to a Long, so later reads through NumberUtils see a number,
			// not text.
			this.values.put(fieldName, fieldValue);
		}
	}

	@Override
	public void putVariables(final String localParamName, final Object localParamValue) {
	}

	@Override
	public boolean isExcluded(final String fieldName) {
		// Returns the layout value flag; a field with no entry or a null flag gives false.
		if ((this.valueFlags != null) && this.valueFlags.containsKey(fieldName)) {
			final Boolean excludedFlag = (Boolean) this.valueFlags.get(fieldName);

			if (excludedFlag == null) {
				return false;
			}
			return excludedFlag.booleanValue();
		}
		return false;
	}

	/**
	 * @return If {@link #selected} flag is set to <code>true</code> it returns {@link #selectedBorderWidth}, otherwise it
	 *         returns {@link #borderWidth}.
	 */
	@Override
	public int getHeight() {
		if (this.selected) {
			return this.selectedBorderWidth;
		}
		return this.borderWidth;
	}

	/**
	 * @return {@link #objectIndex}
	 */
	@Override
	public int getPadding() {
		return this.objectIndex;
	}

	@Override
	public void setVariables(final String localParamName, final Object localParamValue) {
		this.collection.setVariables(localParamName, localParamValue);
	}

	@Override
	public String getDefaultValue() {
		return null;
	}

	@Override
	public String getValue() {
		// Selection switches to selectedBgColor, which init sets from cell-selected-bgcolor with
		// bgColor as the fallback.
		if (this.selected) {
			return this.selectedBgColor;
		}
		return this.bgColor;
	}

	@Override
	public IXoneObject getDataObject() {
		return this.dataObject;
	}

	/**
	 * @return The first cached value as a string, or an empty string if there are no cached values.
	 */
	public String getFirstValue() {
		if (this.values instanceof Hashtable && !this.values.isEmpty()) {
			final Hashtable tmpVals = (Hashtable) this.values;
			// Hashtable enumerates keys in hash order, so "first" is not the first field loaded.
			// An empty map returns "".
			final String key = (String) tmpVals.keys().nextElement();
			return StringUtils.safeToString(this.values.get(key));
		} else if (this.values != null && !this.values.isEmpty()) {
			final String key = (String) this.values.keySet().iterator().next();
			return StringUtils.safeToString(this.values.get(key));
		}
		return "";
	}

	/**
	 * Checks whether the given id matches this object. A string is compared with {@link #objectId}, which must be
	 * set; any other value matches when it converts to {@link #objectIndex}.
	 * 
	 * @param objectId
	 *            The searched object id.
	 * @return <code>true</code> if the given id matches this object.
	 */
	public boolean matchesId(final Object objectId) {
		if (objectId instanceof String) {
			if (TextUtils.isEmpty(this.objectId)) {
				return false;
			}
			return TextUtils.equals((String) objectId, this.objectId);
		}
		// Rows with an id keep objectIndex at -1 unless setObjectIndex changes it, so a number
		// passed for such a row matches only if it converts to -1.
		return NumberUtils.toLong(objectId) == this.objectIndex;
	}

	/** The background colour of the item, as text ("#04B404"). */
	public void setColor(String color) {
		// Writes the same field as setText, so either call replaces the colour taken from
		// colorview or from the collection.
		this.bgColor = color;
	}
}
