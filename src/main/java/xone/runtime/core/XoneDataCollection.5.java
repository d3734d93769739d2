package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import app.events.BindingList;
import app.events.EventBinding;
import app.script.ScriptConverters;

import sorting.CollectionSorter;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import sqlparser.FieldMapping;
import sqlparser.ParsedSql;
import sqlparser.QueryCondition;

import util.DataSourceSpec;
import util.NumberUtils;
import util.StringUtils;

import logging.Logger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.h0_2;
import org.mozilla.javascript.l_2;

import exceptions.XoneException;
import properties.PropertyList;
import activitysupport.ResourceLoader;
import activitysupport.XmlNode;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable {
    public String colorViewFieldName;
    public String cachedValue;
    public String auxiliaryText;
    public String dateToFieldName;
    public XoneConnectionData connection;
    public String filter2;
    public String linkFilter;
    public ParsedSql formulaCache2;
    public Vector deletedObjects;
    public boolean logSql;
    public Map eventCallbacks;
    public int cachedCount;
    public Recordset recordset;
    public long arrayPosition;
    public long cursorPosition;
    public String sort;
    public boolean readOnly;
    public XoneDataObject lastObject;
    public long lastTimestamp;
    public boolean hasFormulas;
    public boolean browsing;
    public boolean pendingReload;
    public boolean autoRefresh;
    public boolean dirty;
    public boolean isAggregate;
    public boolean hasRestrictions;
    public boolean autoSave;
    public XoneDataObject currentObject;
    public final Object lock = new Object();
    public boolean initialized = false;
    public String collectionName;
    public boolean isDone;
    public long cachedSize;
    public int pageSize;
    public XmlNode definition;
    public String idFieldName;
    public Vector items;
    public final Map itemsByKey;
    public final Map fieldCache;
    public PropertyList browseListener;
    public final List addedObjects;
    public final List bitFields;
    public XoneApplication app;
    public Vector groupNodes;
    public ResourceLoader messages;
    public HashMap extraProperties;
    public DataSourceSpec loader;
    public Hashtable cachedResults;
    public Hashtable quotedNames;

    /**
     * Resolves a field name to the expression the collection's SQL selects it under, but only for
     * aggregate collections; otherwise the name comes back unchanged. Lookup order: shared cache,
     * explicit "qualifier" property, a select-list entry matching the alias or ending in ".name",
     * the first "alias.*" entry, then the source table alias. For example, with source alias "t1"
     * and no other match, "NAME" becomes "t1.NAME".
     */
    public String qualifyField(String s, ParsedSql parsedSql) {
        try {
            if (isAggregate &&
                !StringUtils.isEmpty(s) &&
                !containsSpecialChar(s)) {
                String s2;
                // The cache is shared per collection name and is locked on each access, so every
                // clone of this collection reuses the same resolved names.
                Map collPropValueCache = app.getQualifiedFieldCache(collectionName);
                if (collPropValueCache != null) {
                    synchronized (collPropValueCache) {
                        if (collPropValueCache.containsKey(s)) {
                            return (String) collPropValueCache.get(s);
                        }
                    }
                }
                if (!bitFields.contains(s)) {
                    if (addedObjects.contains(s)) {
                        return s;
                    }
                    String qualifier = FieldPropertyValue(s, "qualifier");
                    if (!StringUtils.isEmpty(qualifier)) {
                        if (collPropValueCache != null) {
                            synchronized (collPropValueCache) {
                                collPropValueCache.put(s, qualifier);
                            }
                        }
                        return qualifier;
                    }
                    if (parsedSql == null) {
                        if (formulaCache2 != null || hasRestrictions) {
                            if (!initRowIdMatcher()) {
                                throw new XoneException(-123343, messages.fetch("SYS_MSG_COLL_SQLPARSEERROR", "Cannot parse SQL sentence for the collection."));
                            }
                            // The parsed SQL is built on demand here only when a formula or
                            // restrictions exist. Without either there is nothing to qualify
                            // against, so the name is returned as is.
                            parsedSql = formulaCache2;
                        } else {
                            return s;
                        }
                    }
                    // Names that are not defined fields pass through unqualified, except MAP_
                    // names, which are an error, and the row-id and OBJTIMESTAMP columns, which
                    // are still qualified.
                    if (!s.equals(idFieldName) && !FieldExists(s)) {
                        if (s.startsWith("MAP_")) {
                            throw new Exception("No se puede cualificar el campo '" + s + "' porque no está definido en la colección '" + collectionName + "'");
                        }
                        if (!s.equals(connection.getRowIdFieldName()) && !s.equals("OBJTIMESTAMP")) {
                            return s;
                        }
                    }
                    String str3 = ".";
                    if (s.startsWith("MAP_")) {
                        for (int i = 0; i < parsedSql.getFields().size(); i++) {
                            FieldMapping fieldMapping = (FieldMapping) parsedSql.getFields().elementAt(i);
                            if (fieldMapping.getAlias().equals(s)) {
                                if (collPropValueCache != null) {
                                    synchronized (collPropValueCache) {
                                        collPropValueCache.put(s, fieldMapping.getExpression());
                                    }
                                }
                                return fieldMapping.getExpression();
                            }
                        }
                    } else {
                        String str6 = str3 + s;
                        for (int i3 = 0; i3 < parsedSql.getFields().size(); i3++) {
                            FieldMapping fieldMapping2 = (FieldMapping) parsedSql.getFields().elementAt(i3);
                            // The leading dot is required so that "ID" does not match an
                            // expression such as "t1.USERID". An aliased entry counts only when
                            // its alias equals the field, ignoring case.
                            if (fieldMapping2.getExpression().endsWith(str6)) {
                                if (StringUtils.isEmpty(fieldMapping2.getAlias())) {
                                    s2 = fieldMapping2.getExpression();
                                } else {
                                    s2 = fieldMapping2.getAlias().compareToIgnoreCase(s) == 0 ? fieldMapping2.getExpression() : null;
                                }
                                if (!StringUtils.isEmpty(s2)) {
                                    if (collPropValueCache != null) {
                                        synchronized (collPropValueCache) {
                                            collPropValueCache.put(s, s2);
                                        }
                                    }
                                    return s2;
                                }
                            }
                        }
                    }
                    for (int i4 = 0; i4 < parsedSql.getFields().size(); i4++) {
                        String substring = ((FieldMapping) parsedSql.getFields().elementAt(i4)).getExpression();
                        // Only the first star entry is used. "t2.*" turns "NAME" into "t2.NAME"
                        // even if a later entry belongs to a different table.
                        if (substring.endsWith(".*")) {
                            int indexOf = substring.indexOf(".*");
                            String sb = substring.substring(0, indexOf) + "." + s;
                            if (collPropValueCache != null) {
                                synchronized (collPropValueCache) {
                                    collPropValueCache.put(s, sb);
                                }
                            }
                            return sb;
                        }
                    }
                    QueryCondition condition = parsedSql.getSource();
                    if (condition != null) {
                        if (!StringUtils.isEmpty(condition.getTableAlias())) {
                            String str10 = condition.getTableAlias() + str3 + s;
                            if (collPropValueCache != null) {
                                synchronized (collPropValueCache) {
                                    collPropValueCache.put(s, str10);
                                }
                            }
                            return str10;
                        }
                        if (collPropValueCache != null) {
                            synchronized (collPropValueCache) {
                                collPropValueCache.put(s, s);
                            }
                        }
                        return s;
                    }
                }
                return s;
            }
            return s;
        } catch (Throwable th) {
            throw rethrow$(th);
        }
    }

    public boolean isReplicated() {
        return StringUtils.toBoolean(CollPropertyValue("replicate"), false);
    }

    /**
     * An index at or past the end returns null, and a negative index is clamped to 0. With five
     * items, -3 returns item 0 and 5 returns null.
     */
    public XoneDataObject getItemAt(int i) {
        if (items.size() <= i) {
            return null;
        }
        int i2 = 0;
        if (i >= 0) {
            i2 = i;
        }
        return (XoneDataObject) items.elementAt(i2);
    }

    public String getRowIdFieldName2() {
        return getConnection().getRowIdFieldName();
    }

    public XoneDataObject findObject2(IRuntimeObject runtimeObject) {
        return runtimeObject instanceof IXoneObject ? lookupObject((IXoneObject) runtimeObject) : null;
    }

    public final int loadColumnDefinitions() {
        List children = definition.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XmlNode xmlNode = (XmlNode) children.get(i);
            String name = xmlNode.getName();
            // Nodes marked "redef" are skipped. For colorview, datefrom and dateto, the first
            // property that sets the flag wins, and later ones are ignored.
            if ((name.equals("prop") || name.equals("button")) && StringUtils.isEmpty(xmlNode.getAttribute("redef"))) {
                synchronized (browseListener) {
                    browseListener.addProperty(xmlNode);
                }
                if (StringUtils.isEmpty(colorViewFieldName) && StringUtils.toBoolean(xmlNode.getAttribute("colorview"), false)) {
                    colorViewFieldName = xmlNode.getAttribute("name");
                }
                if (StringUtils.isEmpty(cachedValue) && StringUtils.toBoolean(xmlNode.getAttribute("datefrom"), false)) {
                    cachedValue = xmlNode.getAttribute("name");
                }
                if (StringUtils.isEmpty(dateToFieldName) && StringUtils.toBoolean(xmlNode.getAttribute("dateto"), false)) {
                    dateToFieldName = xmlNode.getAttribute("name");
                }
            }
        }
        initialized = true;
        if (loader != null) {
            loader.markLoaded();
        }
        return browseListener.count();
    }

    public boolean isCached() {
        return browsing;
    }

    @Override
    public String qualifiedFieldName(String str) {
        return qualifyField(str, null);
    }

    public XoneDataObject getObjectFromOwner(IXoneObject iXoneObject) {
        return lookupObject(iXoneObject);
    }

    public final int applyLayout(XmlNode xmlNode, String str, String str2, int i) {
        List children = xmlNode.getChildren();
        for (int i2 = 0; i2 < children.size(); i2++) {
            XmlNode xmlNode2 = (XmlNode) children.get(i2);
            String name2 = xmlNode2.getName();
            if (name2.equals("prop") || name2.equals("button")) {
                if (StringUtils.isEmpty(xmlNode2.getAttribute("redef"))) {
                    synchronized (browseListener) {
                        // Properties outside any group are assigned group "1". Frames pass their
                        // own name down as the frame of their children.
                        xmlNode2.setAttribute("group", !TextUtils.isEmpty(str) ? str : "1");
                        if (!TextUtils.isEmpty(str2)) {
                            xmlNode2.setAttribute("frame", str2);
                        }
                        browseListener.addProperty(xmlNode2);
                    }
                    if (StringUtils.isEmpty(colorViewFieldName) && StringUtils.toBoolean(xmlNode2.getAttribute("colorview"), false)) {
                        colorViewFieldName = xmlNode2.getAttribute("name");
                    }
                    if (StringUtils.isEmpty(cachedValue) && StringUtils.toBoolean(xmlNode2.getAttribute("datefrom"), false)) {
                        cachedValue = xmlNode2.getAttribute("name");
                    }
                    if (StringUtils.isEmpty(dateToFieldName) && StringUtils.toBoolean(xmlNode2.getAttribute("dateto"), false)) {
                        dateToFieldName = xmlNode2.getAttribute("name");
                    }
                }
            } else if (name2.equals("group")) {
                // A nested group starts a new group id and resets the frame to empty.
                applyLayout(xmlNode2, xmlNode2.getAttribute("id"), "", i + 1);
            } else if (name2.equals("frame")) {
                xmlNode2.setAttribute("group", !TextUtils.isEmpty(str) ? str : "1");
                if (!TextUtils.isEmpty(str2)) {
                    xmlNode2.setAttribute("frame", str2);
                }
                applyLayout(xmlNode2, str, xmlNode2.getAttribute("name"), i + 1);
            } else {
                applyLayout(xmlNode2, str, str2, i + 1);
            }
        }
        initialized = true;
        if (loader != null) {
            loader.markLoaded();
        }
        return browseListener.count();
    }

    public boolean usesStringKeys() {
        return autoSave;
    }

    @ScriptAllowed
    public boolean addItem(Object... args) {
        Utils.checkArgRange("AddItem", args, 1, 2);
        if (args.length == 1) {
            return AddItem((XoneDataObject) args[0]);
        }

        int position = NumberUtils.toInt(args[0], -1);
        XoneDataObject object = (XoneDataObject) args[1];
        // With two arguments, a position of -1 or one that cannot be read as a number appends
        // instead of inserting.
        return position == -1 ? AddItem(object) : insertItem(object, position);
    }

    public XoneDataObject getObjectByKey(String key) {
        Object value = key;
        if (itemsByKey.containsKey(key)) {
            return (XoneDataObject) itemsByKey.get(key);
        }

        // Keys not in the index fall back to a search by id field. When usesStringKeys is false,
        // the key is parsed as a number first.
        return this.findObjectByField(this.getIdFieldName(), !this.autoSave ? NumberUtils.parseNumber(key) : value);
    }

    public void indexObject(XoneDataObject item) {
        if (!items.contains(item))
            return;

        // Only items already in the list are indexed, and the "NULL" key is never stored.
        String keyText = item.getKeyText(true);
        if (!keyText.equals("NULL")) {
            itemsByKey.put(keyText, item);
        }
    }

    public Hashtable getIndexes() {
        try {
            if (loader != null) {
                loader.waitLoaded();
            } else {
                // Blocks until the definition has been loaded, either through the loader or by
                // polling the initialized flag every 5 ms.
                while (!initialized) {
                    wait(5L);
                }
            }
        } catch (InterruptedException unused) {
        }
        return quotedNames;
    }

    @Override
    public void bind(boolean unbind, Object... args) {
        Utils.checkArgsNotNull("Bind", args);
        Utils.checkArgRange("Bind", args, 2, 3);

        String eventName = StringUtils.asString(args[1], null);
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("Bind" + "(): Empty event name");
        }

        // Event names are lowercased with Locale.US, so "OnChange" and "ONCHANGE" share one
        // binding list whatever the device locale is.
        String arg = eventName.toLowerCase(Locale.US);

        BindingList eventBindings;
        if (null == eventCallbacks) {
            eventCallbacks = new ConcurrentHashMap<>();
            eventBindings = new BindingList(Utils.ScriptType.JAVASCRIPT);
            eventCallbacks.put(arg, eventBindings);
        } else {
            eventBindings = (BindingList) eventCallbacks.get(arg);
            if (null == eventBindings) {
                eventBindings = new BindingList(Utils.ScriptType.JAVASCRIPT);
                eventCallbacks.put(arg, eventBindings);
            }
        }

        Object function = args[1];
        Object context = null;
        if (args.length > 2) {
            function = args[2];
            context = args[1];
        }

        EventBinding eventBinding = new EventBinding(function, context, arg, null, unbind);
        // When unbinding, the removable bindings are cleared before the new binding is added.
        if (unbind) {
            eventBindings.removeRemovable();
        }
        eventBindings.add(eventBinding);
    }

    @Override
    public void bindVbscript(boolean unbind, String funcName, String dataObjName, String eventName) {

        BindingList bindingList;
        // VBScript bindings are keyed by dataObjName exactly as given, without the lowercasing
        // done in bind.
        if (TextUtils.isEmpty(dataObjName)) {
            throw new IllegalArgumentException("Bind" + "(): Empty event name");
        }
        if (null == eventCallbacks) {
            eventCallbacks = new ConcurrentHashMap<>();
            bindingList = new BindingList(Utils.ScriptType.VBSCRIPT);
            eventCallbacks.put(dataObjName, bindingList);
        } else {
            bindingList = (BindingList) eventCallbacks.get(dataObjName);
            if (null == bindingList) {
                bindingList = new BindingList(Utils.ScriptType.VBSCRIPT);
                eventCallbacks.put(dataObjName, bindingList);
            }
        }

        if (unbind) {
            bindingList.removeRemovable();
        }
        bindingList.add(new EventBinding(eventName, dataObjName, null, unbind));
    }

    @ScriptAllowed
    public boolean browseDeleteAll() {
        return deleteAllByBrowse();
    }

    @ScriptAllowed
    public boolean browseDeleteWithNoRules() {
        return reload2();
    }

    @ScriptAllowed
    public long browseLength() {
        return getTotalCount();
    }

    /**
     * Inserting always discards the pre-sort snapshot kept by doSort, since that order no longer
     * describes the contents.
     */
    public boolean insertItem(XoneDataObject item, int position) {
        String keyText;
        if (deletedObjects != null) {
            deletedObjects.removeAllElements();
            deletedObjects = null;
        }

        String objectIdString = item.GetObjectIdString();
        if ("NULL".equals(objectIdString)) {
            keyText = null;
        } else {
            keyText = objectIdString;
        }

        // Items whose id text is "NULL" or empty are placed in the list but not indexed by key.
        if (!StringUtils.isEmpty(keyText)) {
            if (itemsByKey.containsKey(keyText)) {
                XoneDataObject object = (XoneDataObject) itemsByKey.get(keyText);
                if (object == null || !object.equals(item)) {
                    itemsByKey.put(keyText, item);
                }
            } else {
                itemsByKey.put(keyText, item);
            }
        }

        // When cachedCount is positive, the list acts as a bounded cache. groupNodes records
        // insertion order, and the oldest entry is evicted once the limit is reached. With
        // cachedCount 3 and three items held, adding a fourth removes groupNodes[0] from both
        // lists and from the key index.
        if (cachedCount > 0) {
            // Removing the item first and re-adding it at the end makes a re-insert count as the
            // most recent entry, so it is not the next one evicted.
            if (groupNodes.contains(item)) {
                groupNodes.removeElement(item);
            }

            if (items.size() >= cachedCount) {
                XoneDataObject object = (XoneDataObject) groupNodes.elementAt(0);
                String s = object.GetObjectIdString();
                if (!StringUtils.isEmpty(s)) {
                    itemsByKey.remove(s);
                }

                items.removeElement(object);
                groupNodes.removeElement(object);
            }
        }

        // A position past the end appends. A negative position appends only if the item is not
        // already present, so a plain add does not duplicate it.
        if (position >= 0) {
            if (items.size() > position) {
                items.insertElementAt(item, position);
            } else {
                items.addElement(item);
            }
        } else if (!items.contains(item)) {
            items.addElement(item);
        }

        if (cachedCount > 0) {
            groupNodes.addElement(item);
        }

        // While browsing, the cached size follows the in-memory list rather than the recordset.
        if (browsing)
            cachedSize = items.size();

        return true;
    }

    /**
     * Maps a field type code to a category. "N", "NC" and "Z" give 0. Text, image and phone types,
     * and empty input, give 1. Date types give 3. Any other code starting with 'N', such as "N2",
     * gives 2, while a bare "N" stays 0.
     */
    public int getFieldTypeCode(String s) {
        if (TextUtils.isEmpty(s)) {
            return 1;
        }
        switch (s) {
            case "NC":
            case "N":
                return 0;
            case "DR":
            case "PH":
            case "IMG":
            case "TN":
            case "T":
                return 1;
            case "Z":
                return 0;
            case "TT":
            case "DT":
            case "D":
                return 3;
            default:
                if (s.charAt(0) == 'N') {
                    return 2;
                }
                return 1;
        }
    }

    @ScriptAllowed
    public boolean clear() {
        return Clear();
    }

    @ScriptAllowed
    public void clearCaches() {
        ClearCaches();
    }

    @ScriptAllowed
    public Object collPropertyValue(Object... args) {
        return invokeCollPropertyValue(args);
    }

    @ScriptAllowed
    public int count() {
        return getCount();
    }

    @ScriptAllowed
    public XoneDataCollection createClone() {
        return CreateClone();
    }

    @ScriptAllowed
    public XoneDataObject createObject(Object... args) {
        Utils.checkArgRange("CreateObject", args, 0, 2);
        if ((args == null) || (args.length == 0)) {
            return CreateObject();
        }

        Object obj1 = args[0];
        boolean add = Utils.getBooleanArg(args, 1, false);
        XoneDataObject newobj = CreateObject();
        // Script strings and dates are converted to Java values before being stored, so the object
        // never holds engine-specific wrapper types.
        if (obj1 instanceof NativeObject) {
            NativeObject obj = (NativeObject) obj1;
            for (Object o : obj.keySet()) {
                Object value = obj.get(o);
                if (value instanceof l_2)
                    value = ScriptConverters.toJavaString((l_2) value);
                else if (value instanceof h0_2)
                    value = ScriptConverters.toJavaDate((h0_2) value);

                newobj.put(o.toString(), value);
            }
        }

        // The new object is added to the collection only when the second argument is true.
        if (add)
            AddItem(newobj);

        return newobj;
    }

    @ScriptAllowed
    public void createPersistData(String... fields){
        createPersistData(getName(), fields);
    }

    @ScriptAllowed
    public void createSearchIndex(String field) {
        createSearchIndex(getName(), new String[] {field});
    }

    public final String buildWhereSql(boolean includeWhere) {
        return buildSql(includeWhere, null);
    }

    public XoneDataObject findObjectByField(String fieldName, Object value) {
        return findOrFetchObject(fieldName, value, true);
    }

    public void setFieldProperty(String str, String str2, String str3, String str4) {
        XmlNode xmlNode = definition;
        if (xmlNode == null) {
            return;
        }
        // Nothing is stored when there is no definition or no cache exists for this field and
        // property.
        Map collPropValueCache = app.getCollPropValueCache(collectionName, str, str2);
        if (collPropValueCache == null) {
            return;
        }
        collPropValueCache.put(str3, str4);
    }

    public Hashtable getFieldProperties() {
        try {
            if (loader != null) {
                loader.waitLoaded();
            } else {
                while (!initialized) {
                    wait(5L);
                }
            }
        } catch (InterruptedException unused) {
        }
        return cachedResults;
    }

    @ScriptAllowed
    public boolean deleteAll() {
        return endAndClear();
    }

    @ScriptAllowed
    public boolean deleteItem(Object... args) {
        Utils.checkArgCount("DeleteItem", args, 1);

        Object obj = args[0];
        if (obj == null) {
            throw new IllegalArgumentException("DeleteItem" + "(): Empty argument");
        }

        // An object is deleted by its index in the collection, a number is taken as an index, and
        // text is taken as an object id.
        if (obj instanceof XoneDataObject) {
            int index = ((XoneDataObject) obj).getObjectIndex();
            return DeleteItem(index);
        }

        if (obj instanceof Number) {
            int index = ((Number) obj).intValue();
            return DeleteItem(index);
        }

        if (obj instanceof CharSequence) {
            String id = obj.toString();
            return DeleteItem(id);
        }

        throw new IllegalArgumentException("DeleteItem" + "(): Invalid argument of type " + obj.getClass().getSimpleName());
    }

    @ScriptAllowed
    public void doSearch(String str) {
        doSearch(getName(), str);
    }

    @ScriptAllowed
    public void doSort(Object... args) {
        Utils.checkArgRange("DoSort", args, 0, 1);

        String sort = StringUtils.getStringArg(args, 0, this.sort);

        // The first sort keeps a copy of the original order. Later sorts do not overwrite it until
        // insertItem discards it.
        if (deletedObjects == null) {
            deletedObjects = new Vector(items);
        }
        // With no argument, the collection's own sort expression is used.
        items = CollectionSorter.sort(items, sort);
    }

    /**
     * Joins the link filter and the qualified filter with AND, then adds WHERE if requested,
     * giving the form " WHERE ((link) AND (filter)) ". Placeholders, NOW macros and general macros
     * are expanded in that order before the string is prepared as SQL. An empty result skips all
     * expansion.
     */
    public final String buildSql(boolean includeWhere, ParsedSql parsedSql) {
        String str;

        if (!StringUtils.isEmpty(linkFilter))
            str = "(" + evaluateFilter(linkFilter) + ")";
        else
            str = "";

        if (!StringUtils.isEmpty(filter2)) {
            if (!StringUtils.isEmpty(str)) {
                str += " AND ";
            }
            str += "(" + qualifyFilterFields(filter2, parsedSql) + ")";
        }

        if (!StringUtils.isEmpty(str) && includeWhere) {
            str = " WHERE (" + str + ") ";
        }

        if (!StringUtils.isEmpty(str)) {
            String afterNowMacros = EvaluateAllMacros(expandNowMacros(resolvePlaceholders(str)), true);
            if (currentObject != null) {
                str = currentObject.PrepareSqlString(afterNowMacros);
            } else {
                str = prepareSql(afterNowMacros, false, false);
            }

            // Any "##" macros still left after preparation are resolved against the current
            // object's owner collection.
            if (str.contains("##") && currentObject != null) {
                str = currentObject.getOwnerCollection().EvaluateAllMacros(str, true);
            }
        }
        return str;
    }

    public XoneDataObject findOrFetchObject(String str, Object obj, boolean z) {
        return fetchObjectByField(str, obj, z, true);
    }

    /**
     * Metodo que inicia el recorrido de la colección
     */
    public boolean beginBrowse(boolean createInSequence) {
        // A collection that is already browsing and needs no reload replays its in-memory items
        // from position 0 without querying. Otherwise any earlier browse is ended before a new
        // recordset is opened.
        if (browsing) {
            if (!needsReload()) {
                if (currentObject != null)
                    currentObject.acceptCollection(this);

                cachedSize = items.size();
                arrayPosition = 0;
                return loadCurrentItem();
            }
        } else {
            EndBrowse();
        }

        try {
            cursorPosition = 0;
            clearCurrentObject();

            String accessString = getAccessString();
            // An empty access string counts as success without opening a recordset when the
            // connection refuses empty queries.
            if (StringUtils.isEmpty(accessString) && !getConnection().acceptsEmptyQueries()) {
                return true;
            }

            boolean prefiltered = false;
            String sql = "";
            // With restrictions, a non-aggregate query is wrapped as the subquery "rrss" so that
            // the WHERE built from the filters applies to its columns. A dirty query is instead
            // suffixed with the alias directly. Aggregate queries embed their filters through
            // embedFiltersDefault.
            if (hasRestrictions) {
                if (dirty) {
                    sql = "SELECT * FROM " + accessString;
                    sql += " rrss";
                } else if (!isAggregate) {
                    sql = "SELECT * FROM (" + accessString + ") rrss";
                }

                if (isAggregate && !dirty)
                    prefiltered = isSqlPrefiltered();

                if (!isAggregate)
                    accessString = sql + buildWhereSql(true);
                else
                    accessString = embedFiltersDefault(null);
            }

            String order = this.buildOrderClause(sort);
            if (!StringUtils.isEmpty(order)) {
                accessString += " ORDER BY ";
                accessString += order;
            }

            String recordsetQuery = prepareSql(accessString, false, prefiltered);

            // Macros tied to the current object ("##") are expanded before the collection-wide
            // macros.
            if (currentObject != null && recordsetQuery.contains("##"))
                recordsetQuery = currentObject.PrepareSqlString(recordsetQuery);

            recordsetQuery = EvaluateAllMacros(recordsetQuery, true);
            if (logSql) {
                String str = "\r\n";
                str += recordsetQuery;
                str += "\r\n";
                app.appendConsole(str);
            }
            if (logSql || getOwnerApp().isDebugMode()) {
                Utils.logMessage("XOneDatabase.log", "StartBrowse: " + recordsetQuery);
                Logger.log(recordsetQuery);
            }

            recordset = getConnection().CreateRecordset(recordsetQuery);
            if (recordset == null) {
                String message = messages.fetch("SYS_MSG_COLL_COLLCONNOPENERR",
                                                "Error opening connection in collection '{0}'");
                message = message.replace("{0}", collectionName);
                throw new XoneException(-1900, message);
            }

            // cachedSize is -1 whenever the row count was not computed, which is when rows were
            // not requested in sequence or the recordset is empty.
            if (createInSequence && !recordset.isEOF())
                cachedSize = getRowCount();
            else
                cachedSize = -1;

            // A recordset that cannot be positioned is closed and cleared, so a failed browse
            // leaves no open cursor behind.
            if (!MoveFirst()) {
                recordset.close();
                recordset = null;
                return false;
            }

            app.addCollection(this);

            return true;
        } catch (XoneException ax) {
            EndBrowse();
            throw ax;
        } catch (Exception ex) {
            ex.printStackTrace();
            EndBrowse();

            String msg = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ");
            msg = msg.replace("{0}", "CXoneDataCollection::StartBrowse");
            if (ex.getMessage() != null)
                msg += ex.getMessage();

            throw new XoneException(-1008, ex, msg);
        }
    }

    public String getUpdateIdFieldName() {
        String fieldName = CollPropertyValue("updateidfieldname");
        return StringUtils.isEmpty(fieldName) ? idFieldName : fieldName;
    }

    @ScriptAllowed
    public boolean endBrowse() {
        return EndBrowse();
    }

    @ScriptAllowed
    public Object executeSqlString(Object... args) {
        return invokeExecuteSqlString(args);
    }

    public boolean deleteAllByBrowse() {
        try {
            // An already active browse is treated as success without deleting anything. isDone is
            // false only when a single delete fails, and true on completion or on an exception.
            if (browsing) {
                return true;
            }

            if (!StartBrowse()) {
                return false;
            }

            clearCurrentObject();
            if (!recordset.isEOF()) {
                do {
                    String id = recordset.getString(getIdFieldName());
                    // The first delete that fails ends the browse and stops the loop, so rows
                    // already deleted stay deleted.
                    if (!DeleteItem(id)) {
                        EndBrowse();
                        isDone = false;
                        return false;
                    }
                } while (recordset.next());
            }
            EndBrowse();
            isDone = true;
            return true;
        } catch (XoneException ax) {
            isDone = true;
            if (recordset != null) {
                try {
                    recordset.close();
                } catch (DbException ignored) {
                }
                recordset = null;
            }
            throw ax;
        } catch (Exception ex) {
            isDone = true;
            if (recordset != null) {
                try {
                    recordset.close();
                } catch (DbException ignored) {
                }
                recordset = null;
            }

            String err = ex.getMessage();
            String msg = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ");
            msg = msg.replace("{0}", "CXoneDataCollection::BrowseDeleteAll");

            if (!TextUtils.isEmpty(err))
                msg += err;
            throw new XoneException(-10678, ex, msg);
        }
    }
}
