package xone.runtime.core;

import scripting.ScriptNames;

import vbscript.IncludeFile;

import app.data2.CollectionCreator;
import app.data2.ExecutionContext;
import collections.Formula;
import collections.ScriptContext;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import sql.ParsedSql;

import utils.DataSourceSpec;
import utils.NumberUtils;
import utils.StringUtils;

import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import errors.XoneException;
import errors.XoneScriptException;

import model.MessageHolder;
import model.Stylesheet;
import activitysupport.Token;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import nodes.NodeAttributes;
import nodes.NodeCache;

import layout.ViewLayout;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable {
    public static final CollectionCreator CREATOR = new CollectionCreator();
    public String updateObject;
    public boolean reloadExisting;
    public String groupField;
    public String connectionName;
    public String prefix;
    public XoneConnectionData connection;
    public String lookupMacro;
    public String accessString;
    public String filter;
    public ParsedSql parsedSql;
    public Vector filterNodes;
    public String linkFilter;
    public boolean logSql;
    public boolean replicate;
    public String sort;
    public String developedAccessString;
    public boolean full;
    public int pageSize;
    public String developedFilter;
    public String developedLinkFilter;
    public Recordset browseRecordset;
    public long browsePosition;
    public long browseLength;
    public String searchText;
    public boolean multipleKey;
    public XoneDataObject ownerObject;
    public long loadTime;
    public long refreshTime;
    public boolean loaded;
    public String parentName;
    public boolean browsing;
    public boolean browseReadOnly;
    public boolean dirty;
    public boolean memoryOnly;
    public boolean notifyChanges;
    public boolean autoSave;
    public boolean autoRefresh;
    public boolean keepOrder;
    public boolean searching;
    public boolean checkOwner;
    public boolean allowEdit;
    public boolean stringKey;
    public boolean sortDescending;
    public XoneDataObject currentObject;
    public XoneDataObject browseObject;
    public boolean locked;
    public final Object lock = new Object();
    public boolean disposed = false;
    public final int instanceId;
    public String name;
    public String objectClass;
    public String connectionString;
    public boolean runEvents;
    public long cachedCount;
    public int currentIndex;
    public int selectedIndex;
    public int loadedCount;
    public int browseMode;
    public XmlNode node;
    public String idFieldName;
    public int idFieldType;
    public Vector items;
    public final Map itemsByKey;
    public final ExecutionContext macros;
    public final ExecutionContext variables;
    public final Vector fields;
    public final Map properties;
    public NodeCache nodeCache;
    public final List addedObjects;
    public final List removedObjects;
    public final Map formulas;
    public XoneApplication app;
    public Vector groupNodes;
    public MessageHolder messages;
    public HashMap platformNodes;
    public DataSourceSpec loader;
    public ViewLayout viewLayout;
    public Hashtable linkedValues;
    public Hashtable relatedObjects;
    public XoneDataCollection parentCollectionRef;

    public XoneDataCollection(XoneApplication app, XmlNode node, int browseMode) {
        instanceId = XoneApplication.nextId();
        this.app = app;
        this.node = node;
        // Defaults to a single numeric "ID" key field.
        idFieldName = "ID";
        idFieldType = 0;
        itemsByKey = new Hashtable<>();
        items = new Vector<>();
        groupNodes = new Vector<>();
        macros = new ExecutionContext();
        variables = new ExecutionContext();
        fields = new Vector<>();
        // -1 marks "no selection", "no current item" and "count not yet known".
        selectedIndex = -1;
        currentIndex = -1;
        cachedCount = -1;
        loadedCount = 0;
        properties = new Hashtable<>();
        runEvents = true;
        nodeCache = new NodeCache();
        messages = app.getMessageHolder();
        addedObjects = new ArrayList<>();
        removedObjects = new ArrayList<>();
        formulas = new Hashtable<>();
        platformNodes = new HashMap<>();
        this.browseMode = browseMode;
    }

    /**
     * The per-collection replicate flag counts only while replication is enabled for the whole
     * application.
     */
    private boolean isReplicating() {
        if (!app.isReplicationEnabled()) {
            return false;
        }
        return replicate;
    }

    private Object DoRunScript(XmlNode scriptNode, Object[] params) {
        ScriptContext context = new ScriptContext(this);
        XmlNodeList includes = scriptNode.selectNodes("include");
        for (int i = 0; i < includes.count(); i++) {
            XmlNode include = includes.get(i);
            String file = include.getAttribute("file");
            // The include language is lowercased, so "JavaScript" and "javascript" both select the
            // JavaScript loader. Any other value loads as vbscript.
            String language = StringUtils.defaultIfEmpty(include.getAttribute("language"), getOwnerApp().getDefaultScriptLanguage()).toLowerCase();
            String encoding = include.getAttribute("encoding");
            boolean delayCompilation = StringUtils.parseBoolean(include.getAttribute("delay-compilation"), false);
            boolean compile = StringUtils.parseBoolean(include.getAttribute("compile"), true);
            if (!StringUtils.isEmpty(file)) {
                if (language.equals("javascript")) {
                    // JavaScript includes get a fresh ScriptContext of their own. Only vbscript
                    // includes are attached to the context the script runs in.
                    app.loadJavascriptInclude(file, encoding, delayCompilation, compile, new ScriptContext(this));
                } else {
                    IncludeFile includeFile = getOwnerApp().loadIncludeFile(file, null, "vbscript", encoding);
                    if (includeFile == null) {
                        // A vbscript include that cannot be loaded aborts the script before any
                        // parameters are set.
                        throw new XoneScriptException(-1, "Script execution failed in LoadIncludeFile(), file name " + file);
                    }
                    context.getIncludes().addElement(includeFile);
                }
            }
        }
        if (params != null) {
            context.setParameters(scriptNode, params);
        }
        XmlNodeList scripts = scriptNode.selectNodes("script");
        for (int i = 0; i < scripts.count(); i++) {
            XmlNode script = scripts.get(i);
            String scriptName = NodeAttributes.get(script, "name");
            if (!StringUtils.isEmpty(scriptName)) {
                // A named script refers to a script node declared in the collection itself
                script = this.node.findChild("script", "name", scriptName);
                if (script == null) {
                    continue;
                }
            }
            String scriptLanguage = NodeAttributes.get(script, "language");
            String language = StringUtils.isEmpty(scriptLanguage) ? getOwnerApp().getDefaultScriptLanguage() : scriptLanguage;
            String text = script.getText();
            // The script name comes from the calling node, not from a named script it refers to.
            String name = ScriptNames.nameOf(scriptNode);
            // Only the first runnable script is executed
            return app.runScript(name, language, text, context);
        }
        // Returns null when no script child exists or when every named script is missing.
        return null;
    }

    private void checkParamCount(String name, Object[] params, int count) {
        // A count mismatch raises error -91119 with the localised message.
        if (params.length != count) {
            String message = messages.getMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", name);
            throw new XoneException(-91119, message);
        }
    }

    private void checkParams(String name, Object[] params) {
        // Only guards against a null array. An empty array passes, and the count checks reject it.
        if (params == null) {
            String message = messages.getMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")
                    .replace("{0}", name);
            throw new XoneException(-91113, message);
        }
    }

    public static void fillObjectSet(XoneDataObject myItem, Set objectSet) {
        myItem.postChange(objectSet);
    }

    public static void loadFromJson(XoneDataCollection collection, JSONArray array, boolean onlyKnownFields) throws JSONException {
        try {
            for (int i = 0; i < array.length(); i++) {
                XoneDataObject object = new XoneDataObject(collection);
                // Each array element must be a JSON object. Anything else throws and is rethrown
                // unchecked.
                JSONObject jsonObject = (JSONObject) array.get(i);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);
                    // This check runs before the array test, so in only-known mode a nested array
                    // also needs a field with a declared type.
                    if (onlyKnownFields && TextUtils.isEmpty(collection.FieldPropertyValue(key, "type"))) {
                        continue;
                    }
                    if (value instanceof JSONArray) {
                        // An array value fills the named contents collection of the new object,
                        // recursively.
                        XoneDataCollection contents = object.Contents(key);
                        if (contents == null) {
                            throw new Exception("loadFromJson(): Content collection " + key + " not found");
                        }
                        loadFromJson(contents, (JSONArray) value, onlyKnownFields);
                        continue;
                    }
                    // JSON null is stored as a Java null, not as the JSONObject.NULL marker.
                    if (value == JSONObject.NULL) {
                        value = null;
                    }
                    object.put(key, value);
                }
                // Items are inserted at their array index, which keeps the JSON order.
                collection.insertItem(object, i);
            }
        } catch (Throwable undeclared$) {
            // Checked exceptions are rethrown without being wrapped or declared.
            throw rethrow$(undeclared$);
        }
    }

    // callType 2 reads a script property, callType 1 writes it
    private Object accessProperty(String name, int callType, Object[] params) {
        if (callType != 1) {
            if (callType == 2) {
                switch (name) {
                    case "accessstring":
                        // String properties read back as "" rather than null.
                        return StringUtils.defaultIfEmpty(getAccessString(), "");
                    case "macrocount":
                        return getMacroCount();
                    case "filter":
                        return StringUtils.defaultIfEmpty(getFilter(), "");
                    case "propertycount":
                        return getPropertyCount();
                    case "developedaccessstring":
                        return StringUtils.defaultIfEmpty(getDevelopedAccessString(), "");
                    case "developedlinkfilter":
                        return StringUtils.defaultIfEmpty(getDevelopedLinkFilter(), "");
                    case "idfieldname":
                        return getIdFieldName();
                    case "isbrowsing":
                        return isBrowsing();
                    case "stringkey":
                        return isStringKey();
                    case "full":
                        return getFull();
                    case "name":
                        return StringUtils.defaultIfEmpty(getName(), "");
                    case "sort":
                        return StringUtils.defaultIfEmpty(getSort(), "");
                    case "count":
                        return getCount();
                    case "islocked":
                        return isLocked();
                    case "ownerobject":
                        return getOwnerObject();
                    case "multiplekey":
                        return getMultipleKey();
                    case "updateidfieldname":
                        return StringUtils.defaultIfEmpty(getUpdateIdFieldName(), "");
                    case "developedfilter":
                        return StringUtils.defaultIfEmpty(getDevelopedFilter(), "");
                    case "groupcount":
                        return getGroupCount();
                    case "linkfilter":
                        return StringUtils.defaultIfEmpty(getLinkFilter(), "");
                    case "idoutcurrency":
                        // Always reads as 0.
                        return 0;
                    case "browselength":
                        return getBrowseLength();
                    case "ownerapp":
                        return getOwnerApp();
                    default:
                        break;
                }
            }
            String message = messages.getMessage("SYS_MSG_VBS_ILLEGALFUNCALL", "VBS Runtime Error. Illegal call to '{0}'").replace("{0}", name);
            throw new XoneException(-91107, message);
        }
        checkParams(name, params);
        // A write takes exactly one value. Only filter, sort and linkfilter are writable, and each
        // accepts null.
        checkParamCount(name, params, 1);
        switch (name) {
            case "accessstring":
            case "macrocount":
            case "propertycount":
            case "developedaccessstring":
            case "developedlinkfilter":
            case "idfieldname":
            case "isbrowsing":
            case "stringkey":
            case "full":
            case "name":
            case "count":
            case "ownerobject":
            case "multiplekey":
            case "updateidfieldname":
            case "developedfilter":
            case "groupcount":
            case "idoutcurrency":
            case "browselength":
            case "ownerapp":
                {
                    String message = messages.getMessage("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.")
                            .replace("{0}", name);
                    throw new XoneException(-91107, message);
                }
            case "filter":
                {
                    Object value = params[0];
                    setFilter(value == null ? null : value.toString());
                    return null;
                }
            case "sort":
                {
                    Object value = params[0];
                    setSort(value == null ? null : value.toString());
                    return null;
                }
            case "linkfilter":
                {
                    Object value = params[0];
                    setLinkFilter(value == null ? null : value.toString());
                    return null;
                }
            default:
                return null;
        }
    }

    public String developObjectValue(Object value, boolean quote) {
        return getConnection().DevelopObjectValue(value, quote);
    }

    public final boolean removeItemFromScript(Object[] params) {
        checkParams("RemoveItem", params);
        checkParamCount("RemoveItem", params, 1);
        Object item = params[0];
        // A string argument removes by key. Any other value is converted to an index.
        if (item instanceof String) {
            return RemoveItem(item.toString());
        }
        return RemoveItem(NumberUtils.toInt(item));
    }

    @Override
    public boolean AddFormula(String s) {
        synchronized (formulas) {
            String formulaText = s.trim();
            // Formulas are keyed by their trimmed text. Adding one again returns true without
            // parsing it again.
            if (!formulas.containsKey(formulaText)) {
                Formula formula = new Formula(messages);
                int result = formula.parse(formulaText);
                int i = 0;
                // A formula that fails to parse is not stored.
                if (-1 == result) {
                    return false;
                }
                List tokens = formula.getExpression().getTokens();
                for (; i < tokens.size(); i++) {
                    Token token = (Token) tokens.get(i);
                    if (!token.isOperator() && token.getValue() instanceof CharSequence) {
                        String fieldName = token.getText();
                        // Only identifiers become dependencies: plain names, and "##FLD_" tokens
                        // reduced to a name. Numbers, other "##" tokens, strings and function
                        // names add none.
                        if (!token.isFunction() && !token.isString()) {
                            if (!fieldName.startsWith("##")) {
                                if (!StringUtils.isNumeric(fieldName)) {
                                    // Plain identifiers are field references
                                    tokens.set(i, new Token("[" + fieldName + "]"));
                                } else {
                                    fieldName = null;
                                }
                            } else if (fieldName.startsWith("##FLD_") && fieldName.length() > 8) {
                                // The field name sits between the six-character "##FLD_" prefix
                                // and the last eight characters. For example, a 19-character token
                                // gives substring(6, 11), a five-character name.
                                fieldName = fieldName.substring(6, fieldName.length() - 8);
                            } else {
                                fieldName = null;
                            }
                        } else {
                            fieldName = null;
                        }
                        if (!StringUtils.isEmpty(fieldName)) {
                            formula.addDependency(fieldName);
                            if (fieldExists(fieldName)) {
                                try {
                                    // A linked field makes the formula depend on its link target
                                    // as well. A failure reading that property is only logged, and
                                    // the formula is still stored.
                                    String linkedTo = FieldPropertyValue(fieldName, "linkedto");
                                    if (!StringUtils.isEmpty(linkedTo)) {
                                        formula.addDependency(linkedTo);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                formulas.put(s.trim(), formula);
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean AddItem(IXoneObject object) {
        // Index -1 appends the object at the end.
        return insertItem((XoneDataObject) object, -1);
    }

    public final Object doSearchFromScript(Object[] params) {
        checkParams("DoSearch", params);
        // Takes one or two arguments. With one, the search runs against this collection's own
        // name.
        if (params.length == 0 || params.length > 2) {
            String message = messages.getMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", "DoSearch");
            throw new XoneException(-91119, message);
        }
        if (params.length == 1) {
            doSearch(getName(), StringUtils.safeToString(params[0]));
        }
        if (params.length == 2) {
            doSearch(StringUtils.safeToString(params[0]), StringUtils.safeToString(params[1]));
        }
        // Always reports 1. Search failures are not reflected in the result.
        return 1;
    }

    public final Object setCnnStringFromScript(Object[] params) {
        checkParams("SetCnnString", params);
        checkParamCount("SetCnnString", params, 1);
        String connString = StringUtils.safeToString(params[0]);
        String connName = getConnection().getName();
        boolean empty = TextUtils.isEmpty(connString);
        // Returns 0 when the string was set. It returns -1 for an empty string, an unnamed
        // connection or the main connection (compared case-insensitively).
        Integer failure = -1;
        if (!empty && !TextUtils.isEmpty(connName)) {
            // The main connection string cannot be replaced
            if (connName.compareToIgnoreCase(XoneConnectionData.MAIN_CONNECTION) == 0) {
                return failure;
            }
            getConnection().setConnString(connString);
            return 0;
        }
        return failure;
    }

    public String embedFilters(ParsedSql sql, String filterText) {
        boolean noFilter = StringUtils.isEmpty(filterText);
        int i = 0;
        if (noFilter) {
            // An empty filter falls back to the collection's own built filter. If that is empty
            // too, the statement is returned unchanged.
            filterText = buildFilter(false);
        }
        if (sql == null) {
            // The access string is parsed lazily, on first use, when no statement is passed in.
            if (parsedSql == null && !parseAccessString()) {
                String message = messages.getMessage("SYS_MSG_COLL_SQLPARSEERROR_01",
                        "{0} failed. Cannot parse SQL sentence for collection '{1}'")
                        .replace("{0}", "CXoneDataCollection::EmbedFilters").replace("{1}", name);
                throw new XoneException(-1278, message);
            }
            sql = parsedSql;
        }
        if (StringUtils.isEmpty(filterText)) {
            return sql.toSql();
        }
        // Filters are applied to a copy, so the cached parsedSql keeps its original clauses.
        ParsedSql copy = new ParsedSql(sql);
        if (!copy.copyFrom(sql)) {
            String message = messages.getMessage("SYS_MSG_COLL_EMBEDFILTERFAIL", "{0} failed. Error embedding filters in collection '{1}'")
                    .replace("{0}", "CXoneDataCollection::EmbedFilters").replace("{1}", name);
            throw new XoneException(-1279, message);
        }
        if (copy.isUnion()) {
            for (; i < copy.getUnionParts().size(); i++) {
                ParsedSql part = (ParsedSql) copy.getUnionParts().elementAt(i);
                // Every branch of a UNION gets the filter, each ANDed with its own WHERE.
                part.setWhere(!StringUtils.isEmpty(part.getWhere()) ? "(" + part.getWhere() + ") AND " + filterText : filterText);
            }
        } else {
            // Grouped queries take the filter in their HAVING clause
            boolean notGrouped = TextUtils.isEmpty(copy.getGroupBy());
            String condition;
            if (!notGrouped) {
                condition = copy.getHaving();
            } else {
                condition = copy.getWhere();
            }
            if (!StringUtils.isEmpty(condition)) {
                // The existing condition is parenthesised so that an OR inside it binds first.
                // "a=1 OR b=2" with filter "c=3" becomes "(a=1 OR b=2) AND c=3".
                filterText = "(" + condition + ") AND " + filterText;
            }
            if (!notGrouped) {
                copy.setHaving(filterText);
                copy.setWhere("");
            } else {
                copy.setWhere(filterText);
                copy.setHaving("");
            }
        }
        return copy.toSql();
    }

    public final Object startBrowseFromScript(Object[] params) {
        boolean readOnly = false;
        // Without arguments, browsing starts read-write. A single argument chooses read-only, and
        // more than one is rejected with -91109.
        if (params != null) {
            if (params.length > 1) {
                String message = messages.getMessage("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "StartBrowse");
                throw new XoneException(-91109, message);
            }
            readOnly = NumberUtils.toBoolean(params[0]);
        }
        return startBrowse(readOnly);
    }

    @Override
    public boolean Clear() {
        // A locked collection reports success without clearing anything.
        if (locked) {
            return true;
        }
        return clearItems();
    }

    @Override
    public void ClearCaches() {
        long count = getCount();
        // Entries that get() returns as null are skipped.
        for (long index = 0L; index < count; index += 1L) {
            XoneDataObject object = get(index);
            if (object != null) {
                object.ClearCaches();
            }
        }
    }

    @Override
    public String CollPropertyValue(String s) {
        // Lookup order is: known-missing set, value cache, "##DBMS##", platform node, collection
        // node, stylesheets, parent collection. A name found nowhere is recorded as missing, so
        // later calls return "" at once.
        Set missing = app.getMissingCollProperties(name);
        if (missing != null && missing.contains(s)) {
            return "";
        }
        Map cache = app.getCollPropertyCache(name);
        if (cache != null && cache.containsKey(s)) {
            return (String) cache.get(s);
        }
        if (s.equals("##DBMS##")) {
            // The DBMS tag is never cached here.
            return getConnection().getDbmsTag();
        }
        String platformName = app.getPlatformName();
        String value;
        if (!StringUtils.isEmpty(platformName)) {
            XmlNode platformNode;
            if (platformNodes.containsKey(platformName)) {
                platformNode = (XmlNode) platformNodes.get(platformName);
            } else {
                platformNode = this.node.findChild("platform", "name", platformName);
                // A missing platform node is cached as null too, so the child search runs once per
                // platform name.
                platformNodes.put(platformName, platformNode);
            }
            if (platformNode != null) {
                value = platformNode.getAttribute(s);
            } else {
                value = "";
            }
        } else {
            value = "";
        }
        if (StringUtils.isEmpty(value)) {
            value = NodeAttributes.get(this.node, s);
        }
        if (!StringUtils.isEmpty(value)) {
            if (cache != null) {
                cache.put(s, value);
            }
            return value;
        }
        if (app.hasStylesheets()) {
            String className = this.node.getAttribute("class");
            Stylesheet stylesheet;
            if (!StringUtils.isEmpty(className)) {
                // A class-specific "coll." stylesheet is tried before the bare class selector.
                // Collections without a class use "coll".
                stylesheet = app.FindStylesheetByClassName("coll." + className, s);
                if (stylesheet == null) {
                    stylesheet = app.FindStylesheetByClassName("." + className, s);
                }
            } else {
                stylesheet = app.FindStylesheetByClassName("coll", s);
            }
            if (stylesheet != null) {
                String styleValue = stylesheet.getProperty(s);
                if (!StringUtils.isEmpty(styleValue)) {
                    if (cache != null) {
                        cache.put(s, styleValue);
                    }
                    return styleValue;
                }
            }
        }
        try {
            if (!StringUtils.isEmpty(parentName)) {
                XoneDataCollection parentCollection = getParentCollection();
                if (parentCollection != null) {
                    // Values inherited from the parent are not put into this collection's cache.
                    return parentCollection.CollPropertyValue(s);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (missing != null) {
            missing.add(s);
        }
        return "";
    }

    public String embedFilters(String filterText) {
        return embedFilters(null, filterText);
    }

    public final Object wrapSwapItems(Object[] params) {
        checkParams("WrapSwapItems", params);
        checkParamCount("WrapSwapItems", params, 2);
        XoneDataObject first = findObject(params[0]);
        XoneDataObject second = findObject(params[1]);
        int firstIndex = items.indexOf(first);
        int secondIndex = items.indexOf(second);
        // Only swaps when both objects are items of this collection. Otherwise nothing happens.
        // The key map is untouched, since only positions change.
        if (firstIndex != -1 && secondIndex != -1) {
            Collections.swap(items, firstIndex, secondIndex);
        }
        return null;
    }

    @Override
    public boolean DeleteItem(String s) {
        XoneDataObject object = get(s);
        // Deleting a key that is not present counts as success.
        if (object == null) {
            return true;
        }
        // The object inherits this collection's event setting before it is deleted.
        object.setRunEvents(runEvents);
        // Memory-only collections skip the database delete. If that delete fails, the item stays
        // in memory and false is returned.
        if (!memoryOnly && !object.deleteObject()) {
            return false;
        }
        RemoveItem(s);
        return true;
    }

    public String developMacros(String s) {
        return EvaluateAllMacros(s, false);
    }

    public final List lookupAllObjects(String sql, String macroValue, boolean developValues) {
        try {
            if (!StringUtils.isEmpty(lookupMacro)) {
                // The lookup macro holds macroValue only while the SQL is developed, and is then
                // reset to null.
                setMacro(lookupMacro, macroValue);
            }
            String developedSql = developMacros(connection.PrepareSqlString(sql, false, developValues));
            if (!StringUtils.isEmpty(lookupMacro)) {
                setMacro(lookupMacro, null);
            }
            if (logSql || getOwnerApp().isDebugMode()) {
                Utils.logToFile("XOneDatabase.log", "LookupAllObjects: " + developedSql);
                Logger.log(developedSql);
            }
            Recordset recordset = getConnection().CreateRecordset(developedSql);
            if (recordset == null) {
                String message = messages.getMessage("SYS_MSG_COLL_LOOKUPOBJFAIL_02",
                        "{0} failed. Error executing data access query.")
                        .replace("{0}", "CXoneDataCollection::LookupAllObjects");
                throw new XoneException(-5634, message);
            }
            boolean created = true;
            try {
                List list = new ArrayList<>();
                while (recordset.next()) {
                    String key;
                    // Composite keys (names containing a comma) are never matched against loaded
                    // items, so every row becomes a new object.
                    if (!idFieldName.contains(",")) {
                        Object id = recordset.getValue(idFieldName, idFieldType);
                        // Numeric keys are normalised through toInt before lookup, so the same id
                        // read with different numeric types maps to one itemsByKey entry.
                        if (!stringKey) {
                            id = NumberUtils.toInt(id);
                        }
                        key = keyToString(id);
                    } else {
                        key = null;
                    }
                    XoneDataObject object;
                    if (!StringUtils.isEmpty(key) && itemsByKey.containsKey(key)) {
                        object = (XoneDataObject) itemsByKey.get(key);
                    } else {
                        object = null;
                    }
                    boolean loadedOk = true;
                    boolean isNew;
                    if (object == null) {
                        object = createObject(false);
                        if (object == null) {
                            // When createObject yields null, the loop stops and the method ends
                            // with error -5635 instead of returning a partial list.
                            recordset.close();
                            created = false;
                            break;
                        }
                        isNew = true;
                    } else {
                        isNew = false;
                    }
                    // Objects already in the collection are reloaded from the row only when
                    // reloadExisting is set.
                    if (isNew || reloadExisting) {
                        loadedOk = object.loadFromRecordset(recordset);
                    }
                    // A row that fails to load, or an item that cannot be added, turns the whole
                    // result into an empty list.
                    if (!loadedOk) {
                        return new ArrayList<>();
                    }
                    if (isNew && !AddItem(object)) {
                        return new ArrayList<>();
                    }
                    list.add(object);
                }
                if (created) {
                    recordset.close();
                    return list;
                }
            } catch (Exception e) {
                // A DbException while closing is swallowed, so the original exception is the one
                // that propagates.
                try {
                    recordset.close();
                } catch (DbException ignored) {}
                throw e;
            }
            String message = messages.getMessage("SYS_MSG_COLL_LOOKUPOBJFAIL_03", "{0} failed. CreateObject returned NULL.")
                    .replace("{0}", "CXoneDataCollection::LookupAllObjects");
            throw new XoneException(-5635, message);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public final Object variantToStringFromScript(String name, Object[] params) {
        checkParams(name, params);
        int length = params.length;
        // Accepts one or two arguments. The optional second one is the format code, which defaults
        // to 0.
        if (length != 1) {
            if (length != 2) {
                throw new XoneException(-90105,
                        "Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para 'VariantToString'");
            }
            return variantToString(params[0], NumberUtils.toInt(params[1]));
        }
        return variantToString(params[0], 0);
    }
}
