/*
 * Loads and holds the objects of one data collection that an XML definition node describes.
 * loadProperties reads that node through CollPropertyValue to set the connection, SQL, id field
 * and flags, and it must run before any query is built. LoadAll and the browse methods combine the
 * access string, link filter, filter and sort into SQL, expand ##...## macros, open a recordset
 * and turn its rows into XoneDataObject items. Those items are kept in items and, by id text, in
 * itemsByKey. Property lookups fall back from the definition to platform nodes, stylesheets and
 * the inherited parent collection, and the application caches their answers. Invoke routes script
 * calls to these methods by lower-case name.
 */
package xone.runtime.core;

import scripting.ScriptNodes;

import app.script.IncludeFile;
import vbs.runtime.EvaluationStatement;

import app.data.CollectionCreator;
import app.data.ExecutionContext;
import collections.Formula;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.LinkedHashSet;
import app.script.JsUtils;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import exceptions.XoneException;
import errors.XoneScriptException;

import activitysupport.ResourceLoader;
import activitysupport.StyleRule;
import activitysupport.Token;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import activitysupport.NodeAttributes;
import nodes.NodeCache;

import layout.ViewLayout;
import vbs.runtime.PropertyRuntimeObject;
import com.pelvera.db.commons.DbConnection;
import app.xml.NodeUtils;
import recordsets.RecordsetUtils;
import java.util.Arrays;
import lombok.SneakyThrows;
import activitysupport.StyleRule;
import activitysupport.NamedNode;
import activitysupport.ObjectHolder;
import java.util.Locale;
import java.util.Enumeration;
import errors.ExceptionWrapper;
import app.xml.NodeList;
import app.events.BindingList;
import app.events.EventBinding;
import app.script.ScriptConverters;
import sorting.CollectionSorter;
import sql.FieldMapping;
import java.util.concurrent.ConcurrentHashMap;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ConsString;
import properties.PropertyList;
import java.util.HashSet;
import app.xml.TreeNode;
import objects.SelectableView;
import app.data.UserAwareDataObject;
import threading.UiThreadRunner;
import app.script.ScriptObjectUtils;
import app.data.ExpressionEvaluator;
import app.data.QueryParams;
import android.os.Parcel;
import utils.CalendarUtils;
import util.ParcelHelper;
import java.util.Calendar;
import java.util.Date;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import activitysupport.TreeModel;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable {
    /**
     * Parcelable creator for collections that writeToParcel has written.
     */
    public static final CollectionCreator CREATOR = new CollectionCreator();
    public String updateObject;
    /**
     * When set, lookupAllObjects reloads an object it already holds from the new row; otherwise
     * the held object is returned unchanged.
     */
    public boolean reloadExisting;
    public String groupField;
    public String connectionName;
    public String prefix;
    public XoneConnectionData connection;
    /**
     * Name of a macro that lookupAllObjects sets to its lookup value while the SQL is prepared and
     * empties afterwards; loadProperties reads it from the lookup-macro property.
     */
    public String lookupMacro;
    /**
     * The SQL most recently built for the collection. getAccessString prefers it over sqlText, and
     * setMacro checks it to decide whether the parsed row-id matcher must be dropped.
     */
    public String accessString;
    /**
     * Condition set by scripts. buildSql qualifies it through translateCondition and ANDs it after
     * the link filter; it is also the macro name that queryObject fills with its filter value.
     */
    public String filter;
    /**
     * The collection's SQL as parseSql parsed it. embedFilters, isSqlPrefiltered and isUnionQuery
     * fill it on first use.
     */
    public ParsedSql parsedSql;
    public Vector filterNodes;
    /**
     * Condition taken from the definition's filter property by loadProperties; buildSql expands
     * its macros and places it before filter.
     */
    public String linkFilter;
    /**
     * Set by the sql-debug property; each built statement is then written to the console and the
     * log.
     */
    public boolean logSql;
    public boolean replicate;
    /**
     * Sort text; normalizeOrderBy cleans it before it becomes an ORDER BY clause.
     */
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
    /**
     * When set, query builders treat the access string as a table name, as in SELECT * FROM
     * <access> rrss, without the parentheses they use for a subquery.
     */
    public boolean dirty;
    /**
     * When set, DeleteItem(String) drops the object from the collection without deleting its row.
     */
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
    /**
     * The owner object. getOwnerObject returns it, query building runs its PrepareSqlString over
     * the SQL, and ##ID## expands to its id.
     */
    public XoneDataObject currentObject;
    public XoneDataObject browseObject;
    public boolean locked;
    /**
     * Guards items while clearItems empties it, fetchObjectByField scans it and PropertyName fills
     * nodes.
     */
    public final Object lock = new Object();
    public boolean disposed = false;
    public final int instanceId;
    public String name;
    public String objectClass;
    public String connectionString;
    public boolean runEvents;
    /**
     * Size limit of the collection: above zero, insertItem evicts the oldest items so that items
     * never holds more than this; -1 turns eviction off.
     */
    public long cachedCount;
    public int currentIndex;
    public int selectedIndex;
    public int loadedCount;
    /**
     * Passed in at construction and written to the Parcel; a clone takes its source's value.
     */
    public int browseMode;
    public XmlNode node;
    public String idFieldName;
    public int idFieldType;
    /**
     * The objects in collection order. doSort and doSearch replace or refill it, keeping the full
     * list in deletedObjects.
     */
    public Vector items;
    /**
     * The same objects keyed by their id text, without "NULL" or empty ids; lookups by key read it
     * before any query runs.
     */
    public final Map itemsByKey;
    /**
     * Macro values by full macro name, such as "##CLIENT##"; evaluateMacro reads them first, and
     * setMacro stores null as an empty string.
     */
    public final ExecutionContext macros;
    /**
     * Script variables by name; setVariable removes a name when it is given null.
     */
    public final ExecutionContext variables;
    public final Vector fields;
    public final Map properties;
    public NodeCache nodeCache;
    public final List addedObjects;
    public final List removedObjects;
    /**
     * Parsed formulas keyed by their trimmed source text, filled by AddFormula while holding this
     * map's own lock.
     */
    public final Map formulas;
    public XoneApplication app;
    /**
     * Queue of items in insertion order, used only when cachedCount is above zero: its first
     * element is the next to be evicted.
     */
    public Vector groupNodes;
    public ResourceLoader messages;
    /**
     * Platform child node for each platform name, used by CollPropertyValue. A missing node is
     * stored as null, so it is searched for only once.
     */
    public HashMap platformNodes;
    /**
     * When present, waitAndGetNodes, getIndexes and getFieldProperties wait on it, and
     * loadColumnDefinitions and applyLayout mark it loaded.
     */
    public DataSourceSpec loader;
    public ViewLayout viewLayout;
    public Hashtable linkedValues;
    public Hashtable relatedObjects;
    public XoneDataCollection parentCollectionRef;

    /**
     * Builds an empty collection on a definition node. The indexes start at -1 (none), cachedCount
     * starts at -1 so insertItem never evicts, and the id field is "ID". Nothing is read from the
     * node until loadProperties runs.
     */
    public XoneDataCollection(XoneApplication app, XmlNode node, int browseMode) {
        instanceId = XoneApplication.nextId();
        this.app = app;
        this.node = node;
        this.definition = node;
        idFieldName = "ID";
        idFieldType = 0;
        itemsByKey = new Hashtable<>();
        items = new Vector<>();
        groupNodes = new Vector<>();
        macros = new ExecutionContext();
        variables = new ExecutionContext();
        fields = new Vector<>();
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
        cache2 = new Hashtable<>();
        collectionIndex = 0;
        stringNames = new Vector<>();
        pendingItems = new ArrayList<>();
        formulaCache = new Hashtable<>();
    }

    /**
     * Replication applies only when the application enables it and the collection's own replicate
     * flag is set.
     */
    private boolean isReplicating() {
        if (!app.isReplicationEnabled()) {
            return false;
        }
        return replicate;
    }

    /**
     * Runs an action node. Each include child that names a file is loaded first: JavaScript
     * through the application, and any other language as a vbscript include attached to the
     * context the script runs in. Parameters, when given, are bound against the action node. The
     * first script child that resolves then runs, and its result is returned; null when there is
     * no script to run. A vbscript include that cannot load throws with code -1.
     */
    private Object DoRunScript(XmlNode scriptNode, Object[] params) {
        QueryParams context = new QueryParams(this);
        XmlNodeList includes = scriptNode.selectNodes("include");
        for (int i = 0; i < includes.count(); i++) {
            XmlNode include = includes.get(i);
            String file = include.getAttribute("file");
            String language = StringUtils.defaultIfEmpty(include.getAttribute("language"), getOwnerApp().getDefaultScriptLanguage()).toLowerCase();
            String encoding = include.getAttribute("encoding");
            boolean delayCompilation = StringUtils.parseBoolean(include.getAttribute("delay-compilation"), false);
            boolean compile = StringUtils.parseBoolean(include.getAttribute("compile"), true);
            if (!StringUtils.isEmpty(file)) {
                if (language.equals("javascript")) {
                    // JavaScript includes get a fresh QueryParams of their own. Only vbscript
                    // includes are attached to the context the script runs in.
                    app.includeJavascript(file, encoding, delayCompilation, compile, new QueryParams(this));
                } else {
                    EvaluationStatement includeFile = getOwnerApp().loadVbsIncludeFile(file, null, "vbscript", encoding);
                    if (includeFile == null) {
                        throw new XoneScriptException(-1, "Script execution failed in LoadIncludeFile(), file name " + file);
                    }
                    context.getItems().addElement(includeFile);
                }
            }
        }
        if (params != null) {
            context.bindParams(scriptNode, params);
        }
        XmlNodeList scripts = scriptNode.selectNodes("script");
        for (int i = 0; i < scripts.count(); i++) {
            XmlNode script = scripts.get(i);
            String scriptName = NodeUtils.getAttribute(script, "name");
            if (!StringUtils.isEmpty(scriptName)) {
                // A named script refers to a script node declared in the collection itself
                script = this.node.findChild("script", "name", scriptName);
                if (script == null) {
                    continue;
                }
            }
            String scriptLanguage = NodeUtils.getAttribute(script, "language");
            String language = StringUtils.isEmpty(scriptLanguage) ? getOwnerApp().getDefaultScriptLanguage() : scriptLanguage;
            String text = script.getText();
            // The function name comes from the action node, not from the script child, so a named
            // script runs under the action's name.
            String name = ScriptNodes.getFunctionName(scriptNode);
            // Only the first runnable script is executed
            return app.runScript(name, language, text, context);
        }
        return null;
    }

    /**
     * Throws -91119 with a localized message unless the script passed exactly count arguments.
     */
    private void checkParamCount(String name, Object[] params, int count) {
        if (params.length != count) {
            String message = messages.fetch("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", name);
            throw new XoneException(-91119, message);
        }
    }

    /**
     * Throws -91113 when a script call passed no argument array at all. It must run before
     * checkParamCount, which reads params.length.
     */
    private void checkParams(String name, Object[] params) {
        if (params == null) {
            String message = messages.fetch("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")
                    .replace("{0}", name);
            throw new XoneException(-91113, message);
        }
    }

    /**
     * Hands the owner object the names of the fields whose contents changed; refreshContentLinks
     * calls it through UiThreadRunner.
     */
    public static void fillObjectSet(XoneDataObject myItem, Set objectSet) {
        myItem.postChange(objectSet);
    }

    /**
     * Fills a collection from a JSON array of objects, recursing into nested arrays, and each
     * element must be a JSONObject. A key whose value is an array names a contents collection of
     * the new object and is loaded into it. JSONObject.NULL becomes null, and with
     * onlyKnownFields, keys whose field has no declared type are skipped. For example
     * [{"ID":1,"LINES":[{"ID":7}]}] makes one object whose LINES contents holds one object. Every
     * failure, including a missing contents collection, is rethrown unchecked.
     */
    public static void loadFromJson(XoneDataCollection collection, JSONArray array, boolean onlyKnownFields) throws JSONException {
        try {
            for (int i = 0; i < array.length(); i++) {
                XoneDataObject object = new XoneDataObject(collection);
                JSONObject jsonObject = (JSONObject) array.get(i);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);
                    // FieldPropertyValue throws on an empty name, so an empty key fails in this
                    // mode.
                    if (onlyKnownFields && TextUtils.isEmpty(collection.FieldPropertyValue(key, "type"))) {
                        continue;
                    }
                    if (value instanceof JSONArray) {
                        XoneDataCollection contents = object.Contents(key);
                        if (contents == null) {
                            throw new Exception("loadFromJson(): Content collection " + key + " not found");
                        }
                        loadFromJson(contents, (JSONArray) value, onlyKnownFields);
                        continue;
                    }
                    if (value == JSONObject.NULL) {
                        value = null;
                    }
                    object.put(key, value);
                }
                // Inserted at index i: in a collection that already has items, the new objects go
                // in front of them and keep their JSON order, and an index past the end appends.
                collection.insertItem(object, i);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // callType 2 reads a script property, callType 1 writes it
    private Object accessProperty(String name, int callType, Object[] params) {
        // A callType other than 1 or 2 reaches the illegal-call error below, as does reading an
        // unknown name.
        if (callType != 1) {
            if (callType == 2) {
                switch (name) {
                    case "accessstring":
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
                    // Reads as 0.
                    case "idoutcurrency":
                        return 0;
                    case "browselength":
                        return getBrowseLength();
                    case "ownerapp":
                        return getOwnerApp();
                    default:
                        break;
                }
            }
            String message = messages.fetch("SYS_MSG_VBS_ILLEGALFUNCALL", "VBS Runtime Error. Illegal call to '{0}'").replace("{0}", name);
            throw new XoneException(-91107, message);
        }
        // A write needs an argument array with exactly one value.
        checkParams(name, params);
        checkParamCount(name, params, 1);
        // Only filter, sort and linkfilter can be written. The other known names are read-only,
        // and an unknown name is ignored and returns null.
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
                    String message = messages.fetch("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.")
                            .replace("{0}", name);
                    throw new XoneException(-91107, message);
                }
            case "filter":
                {
                    // A null value clears the property; any other value is stored as its toString
                    // text. The sort and link filter cases below do the same.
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

    /**
     * A String argument removes by key; any other value is converted with NumberUtils.toInt and
     * removes by index.
     */
    public final boolean removeItemFromScript(Object[] params) {
        checkParams("RemoveItem", params);
        checkParamCount("RemoveItem", params, 1);
        Object item = params[0];
        if (item instanceof String) {
            return RemoveItem(item.toString());
        }
        return RemoveItem(NumberUtils.toInt(item));
    }

    /**
     * Registers a formula once, keyed by its trimmed text; a text that is already present returns
     * true without parsing again. A parse result of -1 returns false and stores nothing. Each name
     * the formula reads becomes a dependency, and so does the linkedto field of any dependency
     * that is a defined field.
     */
    @Override
    public boolean AddFormula(String formulaSource) {
        synchronized (formulas) {
            String formulaText = formulaSource.trim();
            if (!formulas.containsKey(formulaText)) {
                Formula formula = new Formula(messages);
                int result = formula.parse(formulaText);
                int i = 0;
                if (-1 == result) {
                    return false;
                }
                List tokens = formula.getExpression().getTokens();
                for (; i < tokens.size(); i++) {
                    Token token = (Token) tokens.get(i);
                    // Only non-keyword tokens whose values are text are considered.
                    if (!token.isKeyword() && token.getValue() instanceof CharSequence) {
                        String fieldName = token.getText();
                        // Only identifiers become dependencies: plain names, and "##FLD_" tokens
                        // reduced to a name. Numbers, other "##" tokens and strings add none.
                        if (!token.isQuoted()) {
                            if (!fieldName.startsWith("##")) {
                                if (!Token.isDouble(fieldName)) {
                                    // Plain identifiers are field references
                                    tokens.set(i, new Token("[" + fieldName + "]"));
                                } else {
                                    fieldName = null;
                                }
                            } else if (fieldName.startsWith("##FLD_") && fieldName.length() > 8) {
                                // The name is what remains after the six-character "##FLD_" prefix
                                // once the last eight characters are dropped: a 20-character token
                                // yields the six characters at indexes 6 to 11.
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
                                // A failed linkedto lookup is printed, and the formula keeps its
                                // other dependencies.
                                try {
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
                formulas.put(formulaSource.trim(), formula);
                return true;
            }
        }
        return true;
    }

    /**
     * Appends through insertItem. An object that is already held is not added twice, though its
     * key is indexed again and eviction still runs.
     */
    @Override
    public boolean AddItem(IXoneObject object) {
        return insertItem((XoneDataObject) object, -1);
    }

    /**
     * One argument searches the index named after the collection; two give the index name and then
     * the text. Any other count throws -91119; otherwise the result is 1.
     */
    public final Object doSearchFromScript(Object[] params) {
        checkParams("DoSearch", params);
        if (params.length == 0 || params.length > 2) {
            String message = messages.fetch("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", "DoSearch");
            throw new XoneException(-91119, message);
        }
        if (params.length == 1) {
            doSearch(getName(), StringUtils.safeToString(params[0]));
        }
        if (params.length == 2) {
            doSearch(StringUtils.safeToString(params[0]), StringUtils.safeToString(params[1]));
        }
        return 1;
    }

    /**
     * Replaces the connection string of a named connection other than the main one. Returns 0 on
     * success, and -1 when the string is empty, the connection has no name or it is the main
     * connection.
     */
    public final Object setCnnStringFromScript(Object[] params) {
        checkParams("SetCnnString", params);
        checkParamCount("SetCnnString", params, 1);
        String connString = StringUtils.safeToString(params[0]);
        String connName = getConnection().getName();
        boolean empty = TextUtils.isEmpty(connString);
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

    /**
     * Adds a filter to a parsed statement and returns its SQL. An empty filter is replaced by the
     * collection's link filter and filter. A null statement means the collection's own SQL, parsed
     * on demand; a parse failure throws -1278. The condition is written into a copy of the
     * statement, and a failed copy throws -1279. When no filter results, the statement's SQL is
     * returned as it is.
     */
    public String embedFilters(ParsedSql sql, String filterText) {
        boolean noFilter = StringUtils.isEmpty(filterText);
        int i = 0;
        if (noFilter) {
            filterText = buildFilter(false);
        }
        if (sql == null) {
            if (parsedSql == null && !parseAccessString()) {
                String message = messages.fetch("SYS_MSG_COLL_SQLPARSEERROR_01",
                        "{0} failed. Cannot parse SQL sentence for collection '{1}'")
                        .replace("{0}", "CXoneDataCollection::EmbedFilters").replace("{1}", name);
                throw new XoneException(-1278, message);
            }
            sql = parsedSql;
        }
        if (StringUtils.isEmpty(filterText)) {
            return sql.toSql();
        }
        ParsedSql copy = new ParsedSql(sql);
        if (!copy.copyFrom(sql)) {
            String message = messages.fetch("SYS_MSG_COLL_EMBEDFILTERFAIL", "{0} failed. Error embedding filters in collection '{1}'")
                    .replace("{0}", "CXoneDataCollection::EmbedFilters").replace("{1}", name);
            throw new XoneException(-1279, message);
        }
        // Each part of a UNION gets the filter, ANDed after the part's own WHERE when it has one.
        if (copy.isUnion()) {
            for (; i < copy.getUnionParts().size(); i++) {
                ParsedSql part = (ParsedSql) copy.getUnionParts().elementAt(i);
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
            // The existing condition is kept in parentheses before the filter: WHERE A=1 with
            // filter B=2 gives WHERE (A=1) AND B=2. The clause that is not used is then set empty.
            if (!StringUtils.isEmpty(condition)) {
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

    /**
     * Accepts zero or one argument; more throws -91109. The value goes to startBrowse, which hands
     * it to beginBrowse as its createInSequence flag.
     */
    public final Object startBrowseFromScript(Object[] params) {
        boolean readOnly = false;
        if (params != null && params.length > 0) {
            if (params.length > 1) {
                String message = messages.fetch("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "StartBrowse");
                throw new XoneException(-91109, message);
            }
            readOnly = NumberUtils.toBoolean(params[0]);
        }
        return startBrowse(readOnly);
    }

    /**
     * A collection locked by either flag keeps its objects, and the call still reports success.
     */
    @Override
    public boolean Clear() {
        if (locked || isLocked) {
            return true;
        }
        return clearItems();
    }

    /**
     * Asks every held object to clear its own caches, skipping null slots.
     */
    @Override
    public void ClearCaches() {
        long count = getCount();
        for (long index = 0L; index < count; index += 1L) {
            XoneDataObject object = get(index);
            if (object != null) {
                object.ClearCaches();
            }
        }
    }

    /**
     * Looks up a collection attribute in this order: the application's set of names known to be
     * missing, its cache, the connection's ##DBMS## tag, the platform child node, the definition
     * node, a stylesheet rule for the node's class, and the parent collection. Values found in the
     * node or a stylesheet are cached. A name found nowhere is recorded as missing and returns "".
     * A parent's answer is returned without being cached here.
     */
    @Override
    public String CollPropertyValue(String propertyName) {
        Set missing = app.getMissingCollProperties(name);
        if (missing != null && missing.contains(propertyName)) {
            return "";
        }
        Map cache = app.getCollPropertyCache(name);
        if (cache != null && cache.containsKey(propertyName)) {
            return (String) cache.get(propertyName);
        }
        if (propertyName.equals("##DBMS##")) {
            return getConnection().getDbmsTag();
        }
        String platformName = app.getPlatformName();
        String value;
        if (!StringUtils.isEmpty(platformName)) {
            XmlNode platformNode;
            // A missing platform node is stored as null too, so the search runs once per platform.
            if (platformNodes.containsKey(platformName)) {
                platformNode = (XmlNode) platformNodes.get(platformName);
            } else {
                platformNode = this.node.findChild("platform", "name", platformName);
                platformNodes.put(platformName, platformNode);
            }
            if (platformNode != null) {
                value = platformNode.getAttribute(propertyName);
            } else {
                value = "";
            }
        } else {
            value = "";
        }
        if (StringUtils.isEmpty(value)) {
            value = NodeUtils.getAttribute(this.node, propertyName);
        }
        if (!StringUtils.isEmpty(value)) {
            if (cache != null) {
                cache.put(propertyName, value);
            }
            return value;
        }
        if (app.hasStylesheets()) {
            // The class attribute is used whole: class "grid" tries "coll.grid" and then ".grid",
            // and a node without a class uses the generic "coll" rule.
            String className = this.node.getAttribute("class");
            StyleRule stylesheet;
            if (!StringUtils.isEmpty(className)) {
                stylesheet = app.FindStylesheetByClassName("coll." + className, propertyName);
                if (stylesheet == null) {
                    stylesheet = app.FindStylesheetByClassName("." + className, propertyName);
                }
            } else {
                stylesheet = app.FindStylesheetByClassName("coll", propertyName);
            }
            if (stylesheet != null) {
                String styleValue = stylesheet.getProperty(propertyName);
                if (!StringUtils.isEmpty(styleValue)) {
                    if (cache != null) {
                        cache.put(propertyName, styleValue);
                    }
                    return styleValue;
                }
            }
        }
        try {
            // An error while resolving the parent is printed, and the lookup carries on as not
            // found.
            if (!StringUtils.isEmpty(parentName)) {
                XoneDataCollection parentCollection = getParentCollection();
                if (parentCollection != null) {
                    return parentCollection.CollPropertyValue(propertyName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (missing != null) {
            missing.add(propertyName);
        }
        return "";
    }

    public String embedFilters(String filterText) {
        return embedFilters(null, filterText);
    }

    /**
     * Swaps the positions of two objects in items, each found by key text, runtime object or
     * numeric key. When either object is not in the collection nothing changes. itemsByKey needs
     * no update because keys do not depend on position. Returns null.
     */
    public final Object wrapSwapItems(Object[] params) {
        checkParams("WrapSwapItems", params);
        checkParamCount("WrapSwapItems", params, 2);
        XoneDataObject first = findObject(params[0]);
        XoneDataObject second = findObject(params[1]);
        int firstIndex = items.indexOf(first);
        int secondIndex = items.indexOf(second);
        if (firstIndex != -1 && secondIndex != -1) {
            Collections.swap(items, firstIndex, secondIndex);
        }
        return null;
    }

    /**
     * Deletes by key; a key with no object counts as done. get(key) may fetch the object from the
     * database when it is not loaded. The object's row is deleted first, unless memoryOnly is set,
     * using the collection's runEvents setting; if that fails the object stays and false is
     * returned.
     */
    @Override
    public boolean DeleteItem(String key) {
        XoneDataObject object = get(key);
        if (object == null) {
            return true;
        }
        object.setRunEvents(runEvents);
        if (!memoryOnly && !object.deleteObject()) {
            return false;
        }
        RemoveItem(key);
        return true;
    }

    public String developMacros(String text) {
        return EvaluateAllMacros(text, false);
    }

    /**
     * Runs a lookup query and returns every matching object, reusing objects already held under
     * the same id. The lookup macro holds macroValue only while the SQL is prepared and is emptied
     * afterwards. A failed load or add returns an empty list. The recordset is closed on every
     * path, and other errors are rethrown unchecked.
     */
    public final List lookupAllObjects(String sql, String macroValue, boolean developValues) {
        try {
            if (!StringUtils.isEmpty(lookupMacro)) {
                setMacro(lookupMacro, macroValue);
            }
            String developedSql = developMacros(connection.PrepareSqlString(sql, false, developValues));
            if (!StringUtils.isEmpty(lookupMacro)) {
                setMacro(lookupMacro, null);
            }
            if (logSql || getOwnerApp().isDebugMode()) {
                Utils.logMessage("XOneDatabase.log", "LookupAllObjects: " + developedSql);
                Logger.log(developedSql);
            }
            Recordset recordset = getConnection().CreateRecordset(developedSql);
            if (recordset == null) {
                String message = messages.fetch("SYS_MSG_COLL_LOOKUPOBJFAIL_02",
                        "{0} failed. Error executing data access query.")
                        .replace("{0}", "CXoneDataCollection::LookupAllObjects");
                throw new XoneException(-5634, message);
            }
            boolean created = true;
            try {
                List list = new ArrayList<>();
                while (recordset.next()) {
                    String key;
                    // A compound id (a comma in idFieldName) builds no key, so every row becomes a
                    // new object.
                    if (!idFieldName.contains(",")) {
                        // Without string keys the id goes through NumberUtils.toInt before it
                        // becomes the key text.
                        Object id = recordset.getValue(idFieldName, getFieldTypeCode(PropType(idFieldName)));
                        if (!usesStringKeys()) {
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
                        // createObject(false) goes through the script-facing overload: false is
                        // not a NativeObject, so no initial values are copied and the object comes
                        // from CreateObject.
                        object = createObject(false);
                        if (object == null) {
                            recordset.close();
                            created = false;
                            break;
                        }
                        isNew = true;
                    } else {
                        isNew = false;
                    }
                    // An object that is already held is reloaded from the row only when
                    // reloadExisting is set.
                    if (isNew || reloadExisting) {
                        loadedOk = object.loadFromRecordset(recordset);
                    }
                    if (!loadedOk) {
                        recordset.close();
                        return new ArrayList<>();
                    }
                    if (isNew && !AddItem(object)) {
                        recordset.close();
                        return new ArrayList<>();
                    }
                    list.add(object);
                }
                if (created) {
                    recordset.close();
                    return list;
                }
            } catch (Exception e) {
                try {
                    recordset.close();
                } catch (DbException ignored) {}
                throw e;
            }
            // Reached only when createObject gave null and the loop stopped.
            String message = messages.fetch("SYS_MSG_COLL_LOOKUPOBJFAIL_03", "{0} failed. CreateObject returned NULL.")
                    .replace("{0}", "CXoneDataCollection::LookupAllObjects");
            throw new XoneException(-5635, message);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Script VariantToString: one argument uses date flags 0, two take the flags from the second,
     * and any other count throws -90105.
     */
    public final Object variantToStringFromScript(String name, Object[] params) {
        checkParams(name, params);
        int length = params.length;
        if (length != 1) {
            if (length != 2) {
                throw new XoneException(-90105,
                        "Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para 'VariantToString'");
            }
            return variantToString(params[0], NumberUtils.toInt(params[1]));
        }
        return variantToString(params[0], 0);
    }
    /**
     * Set once the definition's properties have been read (by countProperties,
     * loadColumnDefinitions or applyLayout). waitAndGetNodes, getIndexes and getFieldProperties
     * poll it, and Reload clears it.
     */
    public boolean initialized = false;

    /**
     * The definition node that property lookups and SQL building read. Reload replaces it, and
     * getProperties falls back to node when it is null.
     */
    public XmlNode definition;

    /**
     * The node's name attribute; loadProperties also copies it into name. It keys the
     * application's property caches.
     */
    public String collectionName;

    /**
     * Set by Lock and cleared by Unlock. While it is set, Clear and LoadAll return true and change
     * nothing.
     */
    public boolean isLocked;

    /**
     * False while LoadAll reloads and after RemoveItem by key, true once a load finishes;
     * buildWhereClause returns the plain access string while it is false.
     */
    public boolean cacheEnabled2;

    /**
     * Maps a field name to the name that queries use. formatFieldName reads it, and Reload clears
     * it.
     */
    public final Map cache2;

    /**
     * When set, lookupObject and queryObject reload an object they already hold from the row they
     * read.
     */
    public boolean isLoaded;

    /**
     * The open cursor of a browse, null when none is open. EndBrowse, and MoveNext once the rows
     * run out, close it.
     */
    public Recordset recordset;

    public Map valueMap;

    /**
     * Row counter of a cursor browse: MoveFirst resets it, and MoveNext stops at browseLimit.
     */
    public long cursorPosition;

    public int flags;

    /**
     * Ends a browse, after cancelling the connection's pending processes. A cached browse
     * (browsing set) just empties the collection. Otherwise the current item is dropped, the
     * recordset is closed and the collection is unregistered from the application. Failures are
     * rethrown as -1009 with their message appended.
     */
    @Override
    public boolean EndBrowse() {

        try {

            if (getConnection() == null) {

                String msg = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").
                        replace("{0}", "CXoneDataCollection::GetConnection");
                String conName = getConnectionName();
                msg = msg.concat("Cannot find connection " + conName);

                throw new XoneException(-1900, msg);
            }

            getConnection().cancelProcesses(0);

            if (browsing) {
                clearContents();
            } else {
                clearCurrentObject();

                final Recordset rs = this.recordset;
                if (rs != null) {

                    rs.close();
                    recordset = null;
                }
                app.removeCollection(this);

            }

            return true;

        } catch (Exception e) {

            String msg = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").
                    replace("{0}", "CXoneDataCollection::EndBrowse");

            String errMsg = e.getMessage();

            if (errMsg == null) {
                errMsg = "";
            }

            msg = msg.concat(errMsg);
            throw new XoneException(-1009, e, msg);
        }
    }

    /**
     * Replaces each ##NAME## in the text with evaluateMacro's value. After a replacement the scan
     * restarts where that macro began, so a value that holds macros is expanded too; a macro that
     * comes back unchanged is skipped. Text that still holds "##" goes to the application's
     * placeholder expansion. Example: "A=##X## AND B=##Y##", with X evaluating to 5 and Y unknown,
     * gives "A=5 AND B=##Y##" before that expansion. Null returns null.
     */
    @Override
    public String EvaluateAllMacros(String strValue, boolean ignoreSelf) {

        if (strValue == null) {
            return null;
        }

        String replacedValue = strValue;
        String macroPrefix = "##";
        int startIndex = 0;

        while (startIndex < replacedValue.length()) {
            final int macroStartIndex = replacedValue.indexOf(macroPrefix, startIndex);

            if (macroStartIndex == -1) {
                break;
            }

            // The closing ## is searched for after the opening one, and macroName keeps both
            // delimiters, as in "##X##".
            final int macroEndIndex = replacedValue.indexOf(macroPrefix, macroStartIndex + macroPrefix.length());

            if (macroEndIndex == -1) {
                break;
            }

            final String macroName = replacedValue.substring(macroStartIndex, macroEndIndex + 2);
            String macroValue;

            // When ignoreSelf is false, a macro that is exactly the collection's filter is left in
            // place.
            if (!ignoreSelf && !StringUtils.isEmpty(filter) && filter.equals(macroName)) {
                macroValue = macroName;
            } else {
                macroValue = evaluateMacro(macroName);
            }

            if (!macroName.equals(macroValue)) {
                replacedValue = StringUtils.replaceText(replacedValue, macroName, macroValue);
                startIndex = macroStartIndex;
            } else {
                startIndex = macroEndIndex + 2;
            }
        }

        if (replacedValue.contains(macroPrefix)) {
            replacedValue = app.expandPlaceholders(replacedValue);
        }

        return replacedValue;
    }

    /**
     * Runs the named action of the coll-actions node without parameters.
     */
    @Override
    public Object ExecuteAction(String actionName) {
        return ExecuteCollAction("coll-actions", actionName, null);
    }

    @Override
    public Object ExecuteCollAction(String actionSetName, String actionName) {
        return ExecuteCollAction(actionSetName, actionName, null);
    }

    /**
     * Value of one ##NAME## macro. A non-empty value set with setMacro wins, prepared by the
     * connection. Without one, a macro node supplies either its value attribute or, from its first
     * id-list Node child whose rules pass, a list of ids queried on a new connection. The result
     * is prepared, custom ##BIT## operators are replaced, and with filter="true" its field names
     * are qualified by applyMask. An undefined macro returns its own name, which EvaluateAllMacros
     * takes as unknown.
     */
    public final String evaluateMacro(String macroName) {

        XmlNode xmlMacro = GetNode("macro", "name", macroName);

        boolean applyMask = false;

        if (xmlMacro != null) {
            applyMask = StringUtils.toBoolean(NodeUtils.getAttribute(xmlMacro, "filter"), false);
        }

        if (macros.has(macroName)) {

            final Object macroValue = macros.get(macroName);

            String macro = null;

            // With the filter flag the value is developed as a quoted SQL value through
            // formatDateValue; otherwise its plain text is used.
            if (applyMask) {
                macro = formatDateValue(macroValue);
            } else {
                macro = StringUtils.asString(macroValue);
            }

            if (!StringUtils.isEmpty(macro)) {

                String parsedValue = requireConnection().PrepareSqlString(macro);

                if (applyMask) {
                    parsedValue = applyMask(parsedValue);
                }

                return parsedValue;
            }
        }

        if (xmlMacro == null) {
            return macroName;
        }

        String sql = NodeUtils.getAttribute(xmlMacro, "value");

        if (StringUtils.isEmpty(sql)) {

            XmlNodeList xmlNodes = xmlMacro.getElementsByName("Node");

            String macroValue = "";
            sql = "";

            for (int i = 0; i < xmlNodes.count(); i++) {
                XmlNode xmlNode = xmlNodes.get(i);

                if (!checkNodeRules(xmlNode)) {
                    continue;
                }

                String nodeName = NodeUtils.getAttribute(xmlNode, "name");

                // The query's N column supplies the ids: rows 3 and 7 with mask "ID IN (##LIST##)"
                // give "ID IN (3,7)", and no rows put NULL into the list.
                if ("id-list".equals(nodeName)) {

                    String mask = NodeUtils.getAttribute(xmlNode, "mask");
                    sql = NodeUtils.getAttribute(xmlNode, "sql");

                    final XoneDataObject company = app.getCurrentCompany();

                    if (company != null) {
                        sql = company.PrepareSqlString(sql);
                    }

                    Recordset rs = null;

                    try {

                        DbConnection dbConn = connection.GetNewConnection(10, true);

                        if (dbConn == null) {
                            String msg = messages.fetch("SYS_MSG_COLL_EVALMACROFAIL_01", "{0} failed. Error evaluating macro '{1}'. Cannot create new data connection.").
                                    replace("{0}", "CXoneDataCollection::EvaluateMacro").
                                    replace("{1}", macroName);
                            throw new XoneException(-3998, msg);
                        }

                        if (isSqlLogEnabled() || getOwnerApp().isDebugMode()) {
                            Utils.logMessage("XOneDatabase.log", "EvaluateMacros (id-list): " + sql);
                            Logger.log(sql);
                        }

                        rs = connection.CreateRecordset(dbConn, sql);

                        if (rs != null) {

                            while (rs.next()) {

                                final String idValue = String.valueOf(RecordsetUtils.getValue(rs, "N"));

                                if (!StringUtils.isEmpty(macroValue)) {
                                    macroValue = macroValue + ",";
                                }

                                macroValue = macroValue + idValue;
                            }

                            rs.close();

                        } else {
                            String msg = messages.fetch("SYS_MSG_COLL_EVALMACROFAIL_02", "{0} failed. Error evaluating macro '{1}'. Error executing SQL query.").
                                    replace("{0}", "CXoneDataCollection::EvaluateMacro").
                                    replace("{1}", macroName);
                            throw new XoneException(-3999, msg);
                        }
                    } catch (Exception e) {

                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (DbException dbe) {
                            }
                        }

                        throw e;
                    }

                    if (StringUtils.isEmpty(macroValue)) {
                        macroValue = "NULL";
                    }

                    sql = StringUtils.replaceText(mask, "##LIST##", macroValue);
                    break;
                }

            }

        }

        // A macro node with no value attribute and no usable id-list node leaves the SQL empty at
        // this point.
        sql = getConnection().PrepareSqlString(sql);

        if (sql.contains("##")) {
            sql = getConnection().ReplaceCustomOper(this, sql, "##BIT##");
        }

        if (applyMask) {
            sql = applyMask(sql);
        }

        return sql;
    }

    /**
     * Finds the first database row that matches a query object and returns the object for it. An
     * object already held under that id is reused, and reloaded only when isLoaded is set;
     * otherwise a new object is loaded and added. Returns null when there is no row or the load or
     * add fails; a null recordset throws -5634. The recordset is closed on every path.
     */
    @SneakyThrows
    public final XoneDataObject lookupObject(IXoneObject query) {

        Recordset rs = null;

        try {

            rs = getConnection().CreateRecordset(null, new ObjectHolder(query), -1);

            if (rs != null) {

                if (rs.next()) {

                    String strId = null;
                    // A compound id gives no key, so a new object is made; a failure reading the
                    // id is printed and handled the same way.
                    if (!idFieldName.contains(",")) {

                        try {
                            Object id = rs.getValue(idFieldName, getFieldTypeCode(PropType(idFieldName)));

                            id = usesStringKeys() ? id : NumberUtils.toInt(id);

                            strId = formatDateValue(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    XoneDataObject currentItem = null;

                    if (!StringUtils.isEmpty(strId) && itemsByKey.containsKey(strId)) {
                        currentItem = (XoneDataObject) itemsByKey.get(strId);
                    }

                    boolean addItem = false;
                    boolean currentObjectOk = true;

                    if (currentItem == null) {

                        currentItem = createItem(false);
                        addItem = true;

                        if (currentItem == null) {
                            rs.close();
                            rs = null;

                            String msg = messages.fetch("SYS_MSG_COLL_LOOKUPOBJFAIL_03", "{0} failed. CreateObject returned NULL.").
                                    replace("{0}", "CXoneDataCollection::LookupObject");

                            throw new XoneException(-5635, msg);
                        }

                    }

                    if (addItem || isLoaded) {
                        currentObjectOk = currentItem.loadFromRecordSet(rs);
                    }

                    rs.close();
                    rs = null;

                    if (!currentObjectOk) {
                        return null;
                    }

                    if (addItem) {
                        if (!AddItem(currentItem)) {
                            return null;
                        }
                    }

                    return currentItem;
                }

                rs.close();
                return null;
            }

            String msg = messages.fetch("SYS_MSG_COLL_LOOKUPOBJFAIL_02", "{0} failed. Error executing data access query.").
                    replace("{0}", "CXoneDataCollection::LookupObject");
            throw new XoneException(-5634, msg);

        } catch (Exception e) {

            if (rs != null) {
                try {
                    rs.close();
                } catch (DbException dbe) {
                }
            }

            throw e;
        }

    }

    @Override
    public XoneDataObject get(int index) {
        return getItemAt(index);
    }

    /**
     * A field exists when the definition has a prop or button of that name or it is the id field;
     * otherwise the parent collection is asked. A parent that is named but cannot be found throws
     * -17778.
     */
    @Override
    public boolean FieldExists(String fieldName) {

        XmlNode defNode = definition.createChildElement("prop", "name", fieldName);

        if (defNode != null) {
            return true;
        }

        defNode = definition.createChildElement("button", "name", fieldName);

        if (defNode != null) {
            return true;
        }

        if (idFieldName.equals(fieldName)) {
            return true;
        }

        if (StringUtils.isEmpty(parentName)) {
            return false;
        }

        if (getParentCollection() == null) {

            String msg = messages.fetch("SYS_MSG_COLL_FIELDEXISTSFAIL",
                    "CXoneDataCollection::FieldExists failed. Collection '{0}' inherits '{1}' and it cannot be found.").
                    replace("{0}", collectionName).
                    replace("{1}", parentName);
            throw new XoneException(-17778, msg);
        }

        return getParentCollection().FieldExists(fieldName);
    }

    /**
     * Counts the selected prop nodes for the field and property that are not redefinitions (no
     * redef attribute), then adds the parent collection's count.
     */
    @Override
    public int FieldPropValueCount(String fieldId, String propertyName) {

        int valueCount = 0;

        final XmlNodeList propNodes = GetNodeList("prop", fieldId, propertyName, true);

        for (int i = 0; i < propNodes.count(); i++) {
            XmlNode overriddenNode = propNodes.get(i);
            if (StringUtils.isEmpty(NodeUtils.getAttribute(overriddenNode, "redef"))) {
                valueCount++;
            }
        }

        if (getParentCollection() != null) {
            valueCount += getParentCollection().FieldPropValueCount(fieldId, propertyName);
        }

        return valueCount;
    }

    /**
     * Value of a field attribute. Lookup order: the application cache, the platform child of the
     * field's prop or button node, the node itself, "B" as a button's type, then stylesheet rules
     * by class. Found values, and a final "", are cached. A field with no node here goes to the
     * parent collection (-17171 when it cannot be found), whose answer is not cached here. An
     * empty field name throws, and a missing definition gives "".
     */
    @Override
    public String FieldPropertyValue(final String fieldName, String propertyName) {

        if (TextUtils.isEmpty(fieldName)) {
            throw new IllegalArgumentException("Empty field name passed to XoneDataCollection.FieldPropertyValue()." +
                    " Collection name: " + getName());
        }

        if (definition == null) {
            return "";
        }

        final Map propCache = app.getCollPropValueCache(collectionName, "prop", fieldName);

        if (propCache != null && propCache.containsKey(propertyName)) {
            return (String) propCache.get(propertyName);
        }

        XmlNode defNode = definition.createChildElement("prop", "name", fieldName);

        if (defNode == null) {
            defNode = definition.createChildElement("button", "name", fieldName);
        }

        if (defNode != null) {

            String platform = getOwnerApp().getPlatform();

            if (!StringUtils.isEmpty(platform)) {

                final XmlNode platformNode = defNode.createChildElement("platform", "name", platform);

                if (platformNode != null) {
                    String platformPropertyValue =
                            NodeUtils.getAttribute(platformNode, propertyName);

                    if (!StringUtils.isEmpty(platformPropertyValue)) {

                        if (propCache != null) {
                            propCache.put(propertyName, platformPropertyValue);
                        }

                        return translateOrLog(fieldName, propertyName, platformPropertyValue);
                    }
                }

            }

            String propertyValue = NodeUtils.getAttribute(defNode, propertyName);

            if (!StringUtils.isEmpty(propertyValue)) {

                if (propCache != null) {
                    propCache.put(propertyName, propertyValue);
                }
                return translateOrLog(fieldName, propertyName, propertyValue);
            }

            if (propertyName.equals("type") && defNode.getName().equals("button")) {

                if (propCache != null) {
                    propCache.put(propertyName, "B");
                }

                return "B";
            }

            if (app.hasVisualConditions()) {

                final String propertyType = defNode.getAttribute("type");
                String classNames = defNode.getAttribute("class");

                // A field without a class uses the collection's class when the application makes
                // collection classes inherited.
                if (StringUtils.isEmpty(classNames) && app.inheritsCollectionClass()) {
                    classNames = definition.getAttribute("class");
                }

                StyleRule rule = null;

                if (!StringUtils.isEmpty(classNames)) {

                    // For class="a b" on a field of type N, the rules tried are prop.b:N, prop.b
                    // and .b, then the same three for a, stopping at the first rule found.
                    final List classArray = Arrays.asList(classNames.split(" "));

                    //las clases especificadas en final orden priman sobre las primeras clases especificadas
                    Collections.reverse(classArray);

                    for (Object value : classArray) {

                        final String attKey = ((String) value).trim();

                        if (TextUtils.isEmpty(attKey)) {
                            continue;
                        }

                        rule = app.FindStylesheetByClassName("prop." + attKey + ":" + propertyType, propertyName);

                        if (rule == null) {
                            rule = app.FindStylesheetByClassName("prop." + attKey, propertyName);

                            if (rule == null) {
                                rule = app.FindStylesheetByClassName("." + attKey, propertyName);
                            }
                        }

                        if (rule != null) {
                            break;
                        }

                    }
                } else {
                    rule = app.FindStylesheetByClassName("prop:" + propertyType, propertyName);

                    if (rule == null) {
                        rule = app.FindStylesheetByClassName("prop", propertyName);
                    }
                }

                if (rule != null) {

                    propertyValue = rule.getProperty(propertyName);

                    if (!StringUtils.isEmpty(propertyValue)) {
                        if (propCache != null) {
                            propCache.put(propertyName, propertyValue);
                        }

                        return translateOrLog(fieldName, propertyName, propertyValue);
                    }
                }
            }

            if (propCache != null) {
                propCache.put(propertyName, "");
            }

            return "";
        } else if (!StringUtils.isEmpty(parentName)) {

            if (getParentCollection() == null) {
                String msg = messages.fetch("SYS_MSG_COLL_XPROPVALUEFAIL", "{0} failed for collection '{1}'." +
                        " Cannot get parent collection '{2}'").
                        replace("{0}", "CXoneDataCollection::FieldPropertyValue").
                        replace("{1}", collectionName).
                        replace("{2}", parentName);

                throw new XoneException(-17171, msg);

            }

            return getParentCollection().FieldPropertyValue(fieldName, propertyName);
        } else {
            if (propCache != null) {
                propCache.put(propertyName, "");
            }
            return "";
        }
    }

    /**
     * True when every rule child with scope current-enterprise passes the current company's
     * checkRule; rules with other scopes are not checked. Without a company such a rule fails, and
     * a null scope throws. The company is fetched once, for the first rule that needs it.
     */
    public final boolean checkNodeRules(XmlNode xmlNode) {

        XmlNodeList nodeRules = xmlNode.getElementsByName("rule");
        XoneDataObject company = null;

        for (int j = 0; j < nodeRules.count(); j++) {
            XmlNode nodeRule = nodeRules.get(j);

            String nodeRuleScope = NodeUtils.getAttribute(nodeRule, "scope");

            if (nodeRuleScope == null) {
                throw new IllegalArgumentException("Empty scope value while evaluating node rule");
            }

            if (nodeRuleScope.equals("current-enterprise")) {

                if (company == null) {
                    company = app.getCompany();
                }

                if (company == null) {
                    return false;
                }

                if (!company.checkRule(nodeRule)) {
                    return false;
                }

            }
        }

        return true;
    }

    /**
     * Runs a SQL query and returns the object for its first row, reusing and adding objects as
     * lookupObject does. The filter macro holds filterValue only while the SQL is prepared; the
     * collection's macros are then expanded, and the statement is logged when SQL debugging or
     * debug mode is on. Returns null when there is no row or the load or add fails; a null
     * recordset throws -5634.
     */
    @SneakyThrows
    public final XoneDataObject queryObject(String sql, String filterValue, boolean useSynchConn) {

        Recordset rs = null;

        try {

            if (!StringUtils.isEmpty(filter)) {
                setMacro(filter, filterValue);
            }

            sql = connection.PrepareSqlString(sql, false, useSynchConn);
            sql = evaluateMacros(sql);

            if (!StringUtils.isEmpty(filter)) {
                setMacro(filter, null);
            }

            if (logSql || getOwnerApp().isDebugMode()) {
                Utils.logMessage("XOneDatabase.log", "LookupObject: " + sql);
                Logger.log(sql);
            }

            rs = getConnection().CreateRecordset(sql);

            if (rs != null) {

                if (rs.next()) {

                    String strId = null;
                    if (!idFieldName.contains(",")) {
                        Object id = rs.getValue(idFieldName, getFieldTypeCode(PropType(idFieldName)));
                        // Without string keys the id is converted to an int before it becomes the
                        // cache key. With them, the raw value is used.
                        id = usesStringKeys() ? id : NumberUtils.toInt(id);

                        strId = formatDateValue(id);
                    }

                    XoneDataObject currentItem = null;

                    if (!StringUtils.isEmpty(strId) && itemsByKey.containsKey(strId)) {
                        currentItem = (XoneDataObject) itemsByKey.get(strId);
                    }

                    boolean addItem = false;
                    boolean currentObjectOk = true;

                    if (currentItem == null) {

                        currentItem = createItem(false);
                        addItem = true;

                        if (currentItem == null) {
                            rs.close();
                            rs = null;

                            String msg = messages.fetch("SYS_MSG_COLL_LOOKUPOBJFAIL_03", "{0} failed. CreateObject returned NULL.").
                                    replace("{0}", "CXoneDataCollection::LookupObject");

                            throw new XoneException(-5635, msg);
                        }
                    }

                    if (addItem || isLoaded) {
                        currentObjectOk = currentItem.loadFromRecordSet(rs);
                    }

                    rs.close();
                    rs = null;

                    if (!currentObjectOk) {
                        return null;
                    }

                    if (addItem) {
                        if (!AddItem(currentItem)) {
                            return null;
                        }
                    }

                    return currentItem;
                }

                rs.close();

                return null;
            }

            String msg = messages.fetch("SYS_MSG_COLL_LOOKUPOBJFAIL_02", "{0} failed. Error executing data access query.").
                    replace("{0}", "CXoneDataCollection::LookupObject");
            throw new XoneException(-5634, msg);

        } catch (Exception e) {

            if (rs != null) {
                try {
                    rs.close();
                } catch (DbException dbe) {
                }
            }

            throw e;
        }

    }

    @Override
    public XoneDataObject get(String key) {
        return getObjectByKey(key);
    }

    /**
     * Names of the prop nodes, then the button nodes, then all of the parent's fields; duplicates
     * are not removed. A parent that is named but missing throws -17778.
     */
    @Override
    public ArrayList GetFields() {

        ArrayList fieldsList = new ArrayList();

        Iterator definitionNodes = definition.getElementsByName("prop").iterator();
        while (definitionNodes.hasNext()) {
            fieldsList.add(((XmlNode) definitionNodes.next()).getAttribute("name"));
        }

        definitionNodes = definition.getElementsByName("button").iterator();
        while (definitionNodes.hasNext()) {
            fieldsList.add(((XmlNode) definitionNodes.next()).getAttribute("name"));
        }

        if (StringUtils.isEmpty(parentName)) {
            return fieldsList;
        }

        if (getParentCollection() == null) {

            String msg = messages.fetch("SYS_MSG_COLL_FIELDEXISTSFAIL",
                    "CXoneDataCollection::GetFields failed. Collection '{0}' inherits '{1}' and it cannot be found.").
                    replace("{0}", collectionName).
                    replace("{1}", parentName);
            throw new XoneException(-17778, msg);
        }

        fieldsList.addAll(getParentCollection().GetFields());

        return fieldsList;
    }

    /**
     * The definition's node for the text, else the parent collection's; a failure resolving the
     * parent is printed and the result stays null.
     */
    @Override
    public XmlNode GetNode(String nodeText) {

        XmlNode node = definition.createTextNode(nodeText);

        if (node != null) {
            return node;
        }

        if (StringUtils.isEmpty(parentName)) {
            return null;
        }

        try {

            XoneDataCollection parentCollection = getParentCollection();

            if (parentCollection != null) {
                node = parentCollection.GetNode(nodeText);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return node;
    }

    /**
     * Selects nodes of a type whose attribute matches, passing includeParent on to the node
     * search; null when there is no definition.
     */
    public XmlNodeList GetNodeList(String nodeType, String nodeAttName, String nodeAttValue, boolean includeParent) {

        if (definition == null) {
            return null;
        }

        return definition.selectNodesWithFlag(nodeType, nodeAttName, nodeAttValue, includeParent);

    }

    /**
     * A property object wrapping the name and arguments, with the type information that the
     * application's stylesheet cache holds for the name.
     */
    @Override
    public Object GetPropertyManager(String name, Object[] args) {

        PropertyRuntimeObject result = new PropertyRuntimeObject(name, this, getOwnerApp(), GetTypeInfo(name));
        result.setArgs(args);

        return result;
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        return getOwnerApp().getCachedStylesheet("XoneDataCollection", name);
    }

    /**
     * Name of the group at the index among the group nodes (the collection's own, or the parent's
     * when it has none); null past the end.
     */
    @Override
    public String Group(final int groupIdx) {

        final XmlNodeList groupNodes = GetNodeList("group");
        final XmlNode groupNode = (groupIdx < groupNodes.count()) ? groupNodes.get(groupIdx) : null;

        return (groupNode != null) ? NodeUtils.getAttribute(groupNode, "name") : null;
    }

    /**
     * When set, LoadAll leaves the collection empty if the owner object's key text is "NULL".
     */
    public boolean checkNullRow;

    /**
     * Returned by getFieldProperties; a clone shares its source's table.
     */
    public Hashtable cachedResults;

    /**
     * When set, query builders add conditions into the parsed statement with embedFilters instead
     * of wrapping the SQL as a subquery, and qualifyField qualifies names only in this case.
     */
    public boolean isAggregate;

    public String description;

    /**
     * Whether the last LoadAll or beginBrowse had a link filter or a filter.
     */
    public boolean hasRestrictions;

    public boolean cacheEnabled;

    /**
     * Row count of the browse, -1 when unknown; a cached browse sets it to the item count.
     */
    public long cachedSize;

    /**
     * Returned by getIndexes; shared by clones.
     */
    public Hashtable quotedNames;

    public boolean keepCurrentItem;

    /**
     * Position in items during a cached browse; MoveNext sets -1 after the last item.
     */
    public long arrayPosition;

    /**
     * Parsed statement that qualifyField and translateCondition use to qualify names.
     * initRowIdMatcher builds it, and setMacro drops it when a macro of the access string changes.
     */
    public ParsedSql formulaCache2;

    public String copyName;

    public HashMap cache;

    public boolean hasXlat;

    public String objectName;

    public int options;

    public boolean isCalculated;

    /**
     * Browse step counter: MoveFirst sets 1 and MoveLast -1, MoveNext and MovePrevious step it,
     * and MoveTo sets it to the position.
     */
    public long browseTimestamp;

    /**
     * The object made from the browse's current row; clearCurrentObject drops it.
     */
    public XoneDataObject currentItem;

    /**
     * When above zero, the most rows that MoveNext goes through in a cursor browse.
     */
    public long browseLimit;

    /**
     * Binding lists by event name, a ConcurrentHashMap created on the first bind.
     */
    public Map eventCallbacks;

    /**
     * The owner object's contents collections that share this collection's name; empty without an
     * owner.
     */
    public final List getSameNamedCollections() {
        XoneDataObject ownerObject = getOwnerObject();
        if (ownerObject == null) return new ArrayList();

        List retValue=new ArrayList();

        List<IXoneCollection> contents = (List<IXoneCollection>) ownerObject.GetAllContents();

        String selfName = getName();
        for(IXoneCollection collection : contents) {
            if(TextUtils.equals(collection.getName(),selfName))
                retValue.add(collection);
        }

        return retValue;
    }

    /**
     * Value of a group attribute, the group found by its id. Order: the cache, the group's
     * platform child, the group node, the parent's group, then stylesheet rules by class. A group
     * missing here goes to the parent (-17171 when it cannot be found), or gives "" without one.
     * Found values and a final "" are cached.
     */
    @Override
    public String GroupPropertyValue(String groupName, String propertyName) {
        if(null==node) return "";

        Map<String, String> cache = app.getCollPropValueCache(collectionName, "group",groupName);
        if(null!=cache && cache.containsKey(propertyName)) return cache.get(propertyName);

        XmlNode groupNode = node.createChildElement("group","id",groupName);
        if(null == groupNode) {
            if(!StringUtils.isNullOrEmpty(parentName)) {
                XoneDataCollection parent = getParentCollection();
                if(null == parent) {
                    String messageTemplate = messages.fetch("SYS_MSG_COLL_XPROPVALUEFAIL", "{0} failed for collection '{1}'. Cannot get parent collection '{2}'").replace("{0}","CXoneDataCollection::GroupPropertyValue").replace("{1}",collectionName).replace("{2}",parentName);
                    throw new XoneException(-17171, messageTemplate);
                }
                return parent.GroupPropertyValue(groupName, propertyName);
            }
            if(null!=cache) cache.put(propertyName, "");
            return "";
        }

        String platform = getOwnerApp().getPlatform();
        XmlNode platformNode;
        String retValue;

        if(!StringUtils.isNullOrEmpty(platform)) {
            platformNode = groupNode.createChildElement("platform","name",platform);
            if(null != platformNode) {
                retValue = NodeUtils.getAttribute(platformNode,propertyName);
                if(!StringUtils.isNullOrEmpty(retValue)) {
                    if(null!=cache) cache.put(propertyName, retValue);
                    return retValue;
                }
            }
        }
        retValue = NodeUtils.getAttribute(groupNode,propertyName);
        if(StringUtils.isNullOrEmpty(retValue) && !StringUtils.isNullOrEmpty(parentName))
            if(null != getParentCollection()) retValue = getParentCollection().GroupPropertyValue(groupName, propertyName);

        if(!StringUtils.isNullOrEmpty(retValue)) {
            if(null != cache) cache.put(propertyName, retValue);
            return retValue;
        }

        if(app.hasVisualConditions()) {
            String classNames =groupNode.getAttribute("class");

            // The collection's class is borrowed only while the application is debugging.
            if(StringUtils.isNullOrEmpty(classNames) && app.isDebugging()) {
                classNames = this.node.getAttribute("class");
            }

            StyleRule xrule=null;

            if(!StringUtils.isNullOrEmpty(classNames)) {
                List<String> classNameArray = Arrays.asList(classNames.split(" "));
                Collections.reverse(classNameArray);
                for(String className : classNameArray){
                    className = className.trim();
                    if(TextUtils.isEmpty(className)) continue;
                    // Class names are tried last-listed first, each as "group.<class>" and then
                    // ".<class>"; without classes the "group" rule is used.
                    xrule = app.FindStylesheetByClassName("group." + className, propertyName);
                    if(null == xrule) xrule = app.FindStylesheetByClassName("." + className, propertyName);
                    if(null != xrule) break;
                }
            }
            else
                xrule = app.FindStylesheetByClassName("group", propertyName);


            if(null!=xrule) {
                retValue = xrule.getProperty(propertyName);
                if(!StringUtils.isNullOrEmpty(retValue)) {
                    if(null!=cache) cache.put(propertyName, retValue);
                    return retValue;
                }
            }
        }

        if(null!=cache) cache.put(propertyName, "");
        return "";
    }

    /**
     * True when every named connection child of the node is either registered with the application
     * or accepted by hasValidConnection; connection nodes without a name pass.
     */
    public final boolean allConnectionsValid() {
        XmlNodeList nodes = node.getElementsByName("connection");
        int i,count;
        count = nodes.count();
        XmlNode child;
        boolean valid;
        String cnnName;
        for(i=0; i<count; i++) {
            child=nodes.get(i);
            cnnName = child.getAttribute("name");
            valid = true;
            if(!StringUtils.isNullOrEmpty(cnnName)) {
                valid = false;
                if(null != app.getConnection2(cnnName)) {
                    valid = true;
                }
                else {
                    if(app.hasValidConnection(child)) valid = true;
                }
            }
            if(!valid) return false;
        }
        return true;
    }

    /**
     * Field name as queries use it, mapped through cache2 and never quoted.
     */
    public String mapFieldName(String fieldName) {
        return formatFieldName(fieldName,false);
    }

    @Override
    public String resolveFieldName(String fieldName) {
        return mapFieldName(fieldName);
    }

    /**
     * Object whose field holds the value; this may query the database and add the object it finds.
     */
    @Override
    public XoneDataObject get(String fieldName, Object searchValue) {
        return findObjectByField(fieldName, searchValue);
    }

    /**
     * An empty name is returned as is. The cache2 mapping applies first; with check set, a name
     * that holds a space, such as "ORDER DATE", is quoted by the connection.
     */
    public String formatFieldName(String fieldName, boolean check) {
        if(StringUtils.isNullOrEmpty(fieldName)) return fieldName;
        if(cache2.containsKey(fieldName)) fieldName = (String)cache2.get(fieldName);

        if(fieldName.indexOf(' ')!=-1 && check)
            return getConnection().QuoteFieldName(fieldName);


        return fieldName;
    }

    /**
     * Entry point for script calls. The name is lower-cased with the US locale and matched: known
     * properties go to accessProperty with the call type, macro and variables go to
     * accessIndexedProperty, and the rest go to their methods. getproperties and getxmlnode wrap
     * the node given at construction. An unknown name throws -91100.
     */
    @Override
    @SneakyThrows
    public Object Invoke(String name, int type, Object[] args) {
        String lowerName = name.toLowerCase(Locale.US);
        switch(lowerName) {
            case "full":
            case "count":
            case "groupcount":
            case "ownerapp":
            case "name":
            case "ownerobject":
            case "propertycount":
            case "accessstring":
            case "developedaccessstring":
            case "linkfilter":
            case "developedlinkfilter":
            case "filter":
            case "developedfilter":
            case "sort":
            case "stringkey":
            case "multiplekey":
            case "islocked":
            case "isbrowsing":
            case "browselength":
            case "idfieldname":
            case "idoutcurrency":
            case "updateidfieldname":
            case "macrocount":
                return accessProperty(lowerName, type, args);
            case "variables":
            case "macro":
                // The original name is passed, and accessIndexedProperty lower-cases it itself.
                return accessIndexedProperty(name, type, args);
            case "item":
                return invokeItem(args);
            case "objectindex":
                return getObjectIndexValue(args);
            case "collpropertyvalue":
                return invokeCollPropertyValue(args);
            case "group":
                return invokeGroup(args);
            case "propertyname":
                return propertyNameFromArgs(args);
            case "propertytitle":
                return propertyTitleFromArgs(args);
            case "propertygroup":
                return propertyGroupFromArgs(args);
            case "proptype":
                return getPropTypeValue(args);
            case "propvisibility":
                return getPropVisibilityValue(args);
            case "createobject":
                return invokeCreateObject(args);
            case "additem":
                return invokeAddItem(args);
            case "deleteitem":
                return invokeDeleteItem(args);
            case "clear":
                return Clear();
            case "getproperties":
            case "getxmlnode":
                return new XoneXmlObjectWrapper(app,node);
            case "deleteall":
                return endAndClear();
            case "loadall":
                return LoadAll();
            case "saveall":
                return SaveAll();
            case "executesqlstring":
                return invokeExecuteSqlString(args);
            case "movefirst":
                return MoveFirst();
            case "movelast":
                return MoveLast();
            case "movenext":
                return MoveNext();
            case "moveprevious":
                return movePrevious2();
            case "lock":
                Lock();
                return null;
            case "unlock":
                Unlock();
                return null;
            case "findobject":
                return invokeFindObject(args);
            case "reload":
                return reloadFromArgs(args);
            case "currentitem":
                return getCurrentItem()==null?null:getCurrentItem();
            case "startbrowse":
                return startBrowseVbs(args);
            case "endbrowse":
                return EndBrowse();
            case "removeitem":
                return removeItemVbs(args);
            case "varianttostring":
                return variantToStringVbs(name, args);
            case "generaterowid":
                return generateRowId();
            case "swapitems":
                return wrapSwapItemsVbs(args);
            case "dosearch":
                return doSearchVbs(args);
            case "createclone":
                return CreateClone();
            case "browsedeleteall":
                return deleteAllByBrowse();
            case "browsedeletewithnorules":
                return reload2();
            case "setcnnstring":
                return setConnectionString(args);
            case "loadfromjson":
                // The first argument must be a script array.
                return loadFromJson((NativeArray) args[0]);
        }

        String errorMessage = messages.fetch("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", name);
        throw new XoneException(-91100, errorMessage);
    }

    /**
     * Returns every object that matches a SQL condition, which is used as given because
     * buildKeyCondition returns it unchanged. The collection's filters are ANDed after it, and the
     * statement is built as a table query (dirty), a subquery or, for aggregates, an embedded
     * filter. In a plain collection without a link filter, filter ACTIVE=1 and condition ID>5 give
     * SELECT * FROM (<access>) rrss WHERE ID>5 AND ((ACTIVE=1)). An empty condition returns an
     * empty list, and errors are rethrown as -1002.
     */
    public List findObjects(String keyValue) {
        String filterString;

        try {
            getOwnerApp().clearError();

            if(StringUtils.isNullOrEmpty(keyValue)) {
                return new ArrayList();
            }

            filterString = buildWhereSql(false);
            if(!StringUtils.isNullOrEmpty(filterString)) filterString = " AND (" + filterString + ")";

            filterString = buildKeyCondition(keyValue) + filterString;

            if(dirty) {
                filterString = "SELECT * FROM " + getAccessString() + " rrss WHERE " + filterString;
            }
            else {
                if(!isAggregate)
                    filterString = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + filterString;
                else filterString = embedFiltersDefault(filterString);
            }

            return lookupAllObjects(filterString, null, isSqlPrefiltered());
        }
        catch(Exception ex) {
            String messageString = ex.getMessage();
            filterString = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::FindObject");
            if(!StringUtils.isNullOrEmpty(messageString)) filterString = filterString.concat(messageString);
            throw new XoneException(-1002, ex, filterString);
        }
    }

    /**
     * Steps back one. The counter stops at 1; a cached browse moves arrayPosition back, not below
     * 0, and loads that item, while a cursor browse calls moveCursor(4).
     */
    public boolean movePrevious2() {
        browseTimestamp--;
        if(browseTimestamp<1) browseTimestamp = 1;

        if(browsing) {
            arrayPosition -= (arrayPosition<=0?0:1);
            return loadCurrentItem();
        }
        else {
            return moveCursor(4);
        }
    }

    /**
     * Row count of the browse, -1 when unknown.
     */
    public long getTotalCount() {
        return cachedSize;
    }

    /**
     * As findObjects, but returns only the first matching object, through queryObject; null for an
     * empty condition.
     */
    public XoneDataObject findFirstObject(String keyValue) {
        String filterString;

        try {
            getOwnerApp().clearError();

            if(StringUtils.isNullOrEmpty(keyValue)) {
                return null;
            }

            filterString = buildWhereSql(false);
            if(!StringUtils.isNullOrEmpty(filterString)) filterString = " AND (" + filterString + ")";

            filterString = buildKeyCondition(keyValue) + filterString;

            if(dirty) {
                filterString = "SELECT * FROM " + getAccessString() + " rrss WHERE " + filterString;
            }
            else {
                if(!isAggregate)
                    filterString = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + filterString;
                else filterString = embedFiltersDefault(filterString);
            }

            return queryObject(filterString, null, isSqlPrefiltered());
        }
        catch(Exception ex) {
            String messageString = ex.getMessage();
            filterString = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::FindObject");
            if(!StringUtils.isNullOrEmpty(messageString)) filterString = filterString.concat(messageString);
            throw new XoneException(-1002, ex, filterString);
        }
    }

    public String getConnectionName() {
        return connectionName;
    }

    /**
     * String keys are quoted with inner quotes doubled, so O'Neil becomes 'O''Neil'; numeric keys
     * go through escapeQuotes.
     */
    public final String quoteValue(String fieldValue) {
        if(usesStringKeys()) {
            return "'" + (fieldValue == null ? null : fieldValue.replace("'", "''")) + "'";
        } else {
            return StringUtils.escapeQuotes(fieldValue, "'");
        }
    }

    // whence: 1 = first, 2 = last, 3 = next, 4 = previous
    public final boolean moveCursor(int whence) {
        // Moves the browse cursor, then reloads currentItem. First reads the next row and resets
        // the counter; last only sets the counter to browseLimit-1; next reads one more row while
        // under the limit; previous only lowers the counter, not below 0. Without a recordset the
        // current item is dropped and false is returned. Any error ends the browse and throws
        // -1010.
        Recordset rs = null;
        boolean movePtr;

        try {
            rs = recordset;
            movePtr = true;
            boolean more = false;

            if(rs != null) {
                switch(whence) {
                    case 1:
                        rs.next();
                        cursorPosition = 0;
                        if(keepCurrentItem && currentItem != null) {
                            currentItem = null;
                        }
                        break;
                    case 2:
                        if((browseLimit>0)) cursorPosition = browseLimit-1;
                        break;
                    case 3:
                        if(browseLimit>0) {
                            if(cursorPosition<browseLimit) {
                                more = true;
                                cursorPosition++;
                            }
                        }
                        else {
                            more = true;
                        }
                        // When the limit is reached or the rows run out, the recordset is closed
                        // and the collection unregistered; loadCurrentItem then finds no
                        // recordset, drops the current item and returns true.
                        if(more) more = rs.next();
                        if(!more) {
                            recordset.close();
                            recordset = null;
                            app.removeCollection(this);
                        }
                        break;
                    case 4:
                        cursorPosition--;
                        if(cursorPosition<0) cursorPosition=0;
                        break;
                }
            } else
                movePtr = false;

            if(movePtr) {
                return loadCurrentItem();
            }

            clearCurrentObject();
        }
        catch(Exception ex) {
            EndBrowse();
            String messageTemplate = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::MovePtr");
            String errorMessage = ex.getMessage();
            if(TextUtils.isEmpty(errorMessage)) {
                ex.printStackTrace();
            }
            else
                messageTemplate=messageTemplate.concat(errorMessage);
            throw new XoneException(-1010, ex, messageTemplate);
        }
        return false;
    }

    /**
     * The connection, or a NullPointerException naming the collection and connection when there is
     * none.
     */
    public XoneConnectionData requireConnection() {
        XoneConnectionData connection = getConnection();
        if (connection != null) return connection;

        StringBuilder sb = new StringBuilder();

        sb.append("Cannot obtain connection while evaluating macros.");

        if (!TextUtils.isEmpty(collectionName))
            sb.append("\nIn data collection: ").append(collectionName);

        if (!TextUtils.isEmpty(connectionName))
            sb.append("\nWith connection name: ").append(connectionName);

        throw new NullPointerException(sb.toString());
    }

    /**
     * Reloads every row into the collection. A locked collection is left as it is, and a cached
     * browse loads the open browse's rows. Otherwise the collection is emptied first, even when it
     * then returns early for a "NULL" owner key or an empty access string the connection will not
     * run. The SQL gets the filters, ORDER BY, prepareSql, the owner's preparation and macros, and
     * each row becomes an object whose MAP_SYS_ORDER is its 0-based index (0, 1, 2 for three
     * rows). XoneException passes through; other errors become -1006.
     */
    @Override
    public boolean LoadAll() {
        long itemIndex;

        if(isLocked) return true;

        if(browsing) {
            boolean retValue = loadBrowseRows();
            cacheEnabled2=true;
            return retValue;
        }

        Recordset rs = null;
        String sql = null;
        XoneDataObject currentObject;
        boolean applyMesh = false;
        try {
            cacheEnabled2 = false;
            clearContents();

            if(checkNullRow) {
                currentObject = this.currentObject;
                if(null!=currentObject) {
                    if(currentObject.getKeyText(true).equals("NULL"))
                        return true;
                }
            }

            itemIndex = 1;

            sql = getAccessString();

            if (StringUtils.isNullOrEmpty(sql) && !getConnection().acceptsEmptyQueries()) {
                return true;
            }

            hasRestrictions = !StringUtils.isEmpty(linkFilter) || !StringUtils.isEmpty(filter);
            if (hasRestrictions) {
                if(dirty) {
                    sql = "SELECT * FROM " + sql + " rrss";
                }
                else {
                    if(!isAggregate) {
                        sql = "SELECT * FROM (" + sql + ") rrss";
                    }
                }

                if(isAggregate && !dirty) applyMesh=isSqlPrefiltered();

                // A plain query gets " WHERE (...)" appended to its subquery; an aggregate embeds
                // the filters into its parsed SQL instead.
                if(!isAggregate) sql = sql + buildWhereSql(true);
                else sql = embedFiltersDefault(null);
            }

            String sqlSort=formatSortOrder(this.sort);
            if(!StringUtils.isNullOrEmpty(sqlSort))  sql = sql + " ORDER BY " + sqlSort;

            sql = buildSqlQuery(sql,false,applyMesh);

            currentObject=this.currentObject;
            if(null!=currentObject) sql = currentObject.PrepareSqlString(sql);
            sql = EvaluateAllMacros(sql, true);

            if(logSql) {
                app.appendConsole("\r\n" + sql + "\r\n");
            }

            if(logSql || getOwnerApp().isDebugMode()) {
                Utils.logMessage("XOneDatabase.log", "LoadAll: " + sql);
                Logger.log(sql);
            }

            getConnection().cancelProcesses(0);
            rs = getConnection().CreateRecordset(sql);
            if(null==rs) {
                String errorMessage = messages.fetch("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.").replace("{0}", "CXoneDataCollection::LoadAll");
                throw new XoneException(-2999, errorMessage);
            }

            while(rs.next()) {
                currentObject = createItem(false);
                if(currentObject == null) {
                    String errorMessage = messages.fetch("SYS_MSG_COLL_LOADALLFAIL_02", "{0} cannot create a new object. CreateObject failed.").replace("{0}", "CXoneDataCollection::LoadAll");
                    throw new XoneException(-1005, errorMessage);
                }
                currentObject.SetPropertyValue("MAP_SYS_ORDER", itemIndex-1);

                if(!currentObject.loadFromRecordSet(rs)) {
                    String errorMessage = messages.fetch("SYS_MSG_COLL_LOADALLFAIL_03", "{0} failed. Call to XoneDataObject::Load failed.").replace("{0}", "CXoneDataCollection::LoadAll");
                    throw new XoneException(-10051, errorMessage);
                }
                currentObject.GetObjectIdString();
                AddItem(currentObject);
                itemIndex++;
            }

            rs.close();
            rs = null;
            // The cache flag is set only once every row has loaded; a failing row leaves it false.
            cacheEnabled2=true;
            refreshContentLinks();
            return true;
        }
        catch(XoneException e) {
            if(rs != null) {
                try {
                    rs.close();
                }
                catch(DbException ignored) {
                }
            }
            throw e;
        }
        catch(Exception ex) {
            if(rs != null) {
                try {
                    rs.close();
                }
                catch(DbException ignored) {
                }
            }
            throw new XoneException(-1006, ex);
        }
    }

    @Override
    public void Lock() {
        isLocked=true;
    }

    /**
     * Equality condition on one field. The id field is compared with quoteValue; other fields with
     * their developed SQL value. A mapped numeric field compared with 0 also matches NULL: QTY and
     * 0 give ((T.QTY=0) OR (T.QTY IS NULL)) when the name qualifies as T.QTY and the connection
     * develops 0 as 0. When the collection has no filter, its link filter is ANDed after the
     * condition.
     */
    public final String buildCondition(String whereProp, Object whereValue) {
        String idFieldName=getIdFieldName();
        String fieldName = qualifiedFieldName(whereProp);
        String whereString;

        if(whereProp.equals(idFieldName)) {
            whereString = fieldName + "=" + quoteValue(whereValue.toString());
            return whereString;
        }
        whereString = fieldName + "=" + formatDateValue(whereValue);

        if(hasFieldMapping(whereProp)) {
            if(FieldPropertyValue(whereProp, "type").equals("N")) {
                try {
                    if(NumberUtils.parseNumber(whereValue)==0)
                        whereString = "((" + whereString + ") OR (" + fieldName + " IS NULL))";
                }
                catch(Exception e) {
                }
            }
        }

        if(StringUtils.isNullOrEmpty(filter)) {
            String filterString = buildWhereSql(false);
            if(!StringUtils.isNullOrEmpty(filterString)) whereString = whereString + " AND (" + filterString + ")";
        }

        return whereString;
    }

    /**
     * Builds a new ParsedSql and parses the current item's row id with it. With no row id it
     * returns true and keeps the unparsed statement; otherwise the statement is kept only when the
     * parse gives a SELECT, and on failure it is dropped and false is returned.
     */
    public final boolean initRowIdMatcher() {
        formulaCache2 = new ParsedSql(connection.getRowIdFieldName(),messages);
        String rowId = getCurrentRowId();
        boolean retValue = false;

        if(TextUtils.isEmpty(rowId)) return true;

        retValue = (formulaCache2.parse(rowId) == ParsedSql.SELECT);

        if(!retValue) formulaCache2 = null;

        return retValue;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * A cached browse goes to item 0; a cursor browse reads the first row.
     */
    @Override
    public boolean MoveFirst() {
        browseTimestamp=1;
        if(browsing) {
            arrayPosition=0;
            return loadCurrentItem();
        }
        else {
            return moveCursor(1);
        }
    }

    /**
     * A cached browse goes to the last item, or 0 when the size is 0 or unknown; a cursor browse
     * only sets its counter.
     */
    @Override
    public boolean MoveLast() {
        browseTimestamp=-1;
        if(browsing) {
            arrayPosition=(cachedSize>0)?(cachedSize-1):0;
            return loadCurrentItem();
        }
        else {
            return moveCursor(2);
        }
    }

    /**
     * In a cached browse, stepping past the last item sets position -1: with 3 items, position 2
     * becomes -1, which loadCurrentItem reads as no item in special mode.
     */
    @Override
    public boolean MoveNext() {
        browseTimestamp++;
        if(browsing) {
            arrayPosition++;
            if(arrayPosition>=cachedSize) arrayPosition=-1;
            return loadCurrentItem();
        }
        else {
            return moveCursor(3);
        }
    }

    /**
     * Moves the open cursor to a position. A failed move closes the recordset and returns true
     * with no item. Without a recordset, a counter below the position returns true without
     * loading.
     */
    @Override
    public boolean MoveTo(int position) {
        Recordset rs = null;

        clearCurrentObject();

        rs = recordset;
        if(rs!=null) {
            if(rs.moveToPosition(position)==false) {
                rs.close(); recordset=null; return true;
            }
            browseTimestamp=position;
        }
        if(browseTimestamp<position) return true;
        return loadCurrentItem();
    }

    /**
     * Query for one object by id, with ##ID## left for replaceSqlMacros to fill from the current
     * object. For "ID", a plain collection gives SELECT * FROM (<access>) rrss WHERE ID=##ID##; a
     * dirty one qualifies the name as rrss.ID; an aggregate qualifies the name and embeds the
     * condition.
     */
    public String buildIdQuery(String idQuery) {
        if(dirty) {
            return "SELECT * FROM (" + getAccessString() + ") rrss WHERE rrss." + idQuery + "=##ID##";
        }
        else {
            if(isAggregate) {
                idQuery = qualifiedFieldName(idQuery);
                idQuery = embedFiltersDefault(idQuery + "=##ID##");
                return idQuery;
            }
            else {
                return "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + idQuery + "=##ID##";
            }
        }
    }

    /**
     * Object name adjusted to the connection's syntax.
     */
    public String getFixedObjectName() {
        return getConnection().FixObjectName(objectName);
    }

    /**
     * Whether a node of the type with that name exists here or, failing that, in the parent; an
     * error in the parent lookup is printed and gives false.
     */
    @Override
    public boolean NodeExists(String nodeType, String nodeName) {
        if(node.createChildElement(nodeType,"name",nodeName)!=null) return true;
        if(!StringUtils.isNullOrEmpty(parentName)) {
            try {
                XoneDataCollection parent = getParentCollection();
                if(parent != null) return parent.NodeExists(nodeType,nodeName);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Name of the first colorview field, copied into the view layout by RebuildLayout.
     */
    public String colorViewFieldName;

    /**
     * Name of the first field marked datefrom; RebuildLayout passes it to the view layout.
     */
    public String cachedValue;

    public String sortExpression;

    /**
     * Name of the first field marked dateto; RebuildLayout passes it to the view layout.
     */
    public String dateToFieldName;

    /**
     * Full item list saved before doSort or doSearch reorder or narrow items. An empty doSearch
     * restores it, and adding or removing an item discards it.
     */
    public Vector deletedObjects;

    public Map attributeCache;

    public String groupByClause;

    public int rowLimit;

    public String dataConnector;

    public String selectClause;

    public String updateObjectName;

    public boolean readOnly;

    public boolean loadAllObjects;

    public boolean itemsSynced;

    /**
     * Turns on name qualifying in translateCondition and normalizeOrderBy, and the
     * parsed-statement path of buildWhereClause.
     */
    public boolean isRecordsetNew;

    /**
     * Written to and read from the Parcel; 0 for collections built by the constructors that take a
     * node.
     */
    public final int collectionIndex;

    public int recordCount;

    /**
     * How many property indexes PropertyName hands to the parent before indexing its own nodes.
     */
    public int parentPropertyCount;

    /**
     * Returned by getItemList; a vector separate from items.
     */
    public final Vector itemList = new Vector();

    /**
     * The prop nodes that PropertyName and RebuildLayout index, filled by countProperties.
     */
    public NodeList nodes;

    public HashMap propertyMap;

    /**
     * Parent collection, resolved from parentName on first use by getParentCollection and then
     * cached.
     */
    public XoneDataCollection parentCollection;

    /**
     * Value of attribute propertyKey on the nodeName child named propertyName, cached per node.
     * Order: the platform child, the node itself, then stylesheet rules by class. Only a missing
     * node goes to the parent, and -17171 is thrown when the parent cannot be found. Found values
     * and a final "" are cached.
     */
    @Override
    public String NodePropertyValue(String nodeName, String propertyName, String propertyKey) {
        if (definition == null)
            return "";
        Map nodeCacheValues = app.getCollPropValueCache(collectionName, nodeName, propertyName);
        if ((nodeCacheValues != null) && (nodeCacheValues.containsKey(propertyKey))) {
            return (String) nodeCacheValues.get(propertyKey);
        }
        XmlNode platNode;
        String value, classNames, platform;
        XmlNode defNode = definition.findChild(nodeName, "name", propertyName);
        if (defNode != null) {
            // Buscamos en el definition
            platform = getOwnerApp().getPlatform();
            if (  !(StringUtils.isEmpty(platform)) &&
                  (platNode = defNode.findChild("platform", "name", platform)) != null) {

                value = NodeUtils.getAttribute(platNode, propertyKey);
                if (!StringUtils.isEmpty(value)) {
                    if (nodeCacheValues != null)
                        nodeCacheValues.put(propertyKey, value);
                    return translateOrLog(propertyName, propertyKey, value);
                }
            }
            if (!StringUtils.isEmpty(value = defNode.getAttributeValue(propertyKey))) {
                if (nodeCacheValues != null)
                    nodeCacheValues.put(propertyKey, value);
                return translateOrLog(propertyName, propertyKey, value);
            }
            StyleRule stylerule;
            // Buscamos en el stylesheet
            if (app.hasVisualConditions()) {
                // La clase tiene prioridad con las clases de cada propiedad
                if (StringUtils.isEmpty(classNames = defNode.getAttributeValue("class")))
                    if (app.isDebugging())
                        classNames = definition.getAttributeValue("class");

                if (!StringUtils.isEmpty(classNames)) {
                    // La busqueda debe ser primero por clase especifica de la propiedad y si no por genericas s/collection
                    List classArray = Arrays.asList(classNames.split(" "));
                    Collections.reverse(classArray);
                    Iterator it = classArray.iterator();
                    stylerule = null;

                    String classKey;
                    while (it.hasNext()) {
                        classKey = ((String)it.next()).trim();
                        if (TextUtils.isEmpty(classKey))
                            continue;

                        // Each class, last-listed first, tries "<nodeName>.<class>" and then
                        // ".<class>".
                        if ((stylerule =
                             app.FindStylesheetByClassName(nodeName + "." + classKey, propertyKey)) == null)
                            stylerule = app.FindStylesheetByClassName("." + classKey, propertyKey);
                        if (stylerule != null)
                            break;
                    }
                }
                else {
                    stylerule = app.FindStylesheetByClassName(nodeName, propertyKey);
                }

                if (stylerule != null && !StringUtils.isEmpty(value = stylerule.getProperty(propertyKey))) {
                    if (nodeCacheValues != null)
                        nodeCacheValues.put(propertyKey, value);
                    return translateOrLog(propertyName, propertyKey, value);
                }
            }
            if (nodeCacheValues != null)
                nodeCacheValues.put(propertyKey, "");
            return "";
        }
        else {
            // Si existe getParentCollection debemos envïarle el comando y no se encontro nada
            if (StringUtils.isEmpty(parentName) == false) {
                XoneDataCollection coll = getParentCollection();
                if (coll != null) {
                    return coll.NodePropertyValue(nodeName, propertyName, propertyKey);
                }
                else {
                    throw new XoneException(
                                -17171,
                                messages.fetch(
                                           "SYS_MSG_COLL_XPROPVALUEFAIL",
                                           "{0} failed for collection '{1}'. Cannot get parent collection '{2}'.")
                                .replace("{0}", "CXoneDataCollection::NodePropertyValue")
                                .replace("{1}", collectionName)
                                .replace("{2}", parentName));
                }
            }

            if (nodeCacheValues != null)
                nodeCacheValues.put(propertyKey, "");
            return "";
        }
    }

    /**
     * A new row id for the collection's object, generated by the connection.
     */
    public String getRowId() {
        return getConnection().GenerateRowId(getFixedObjectName());
    }

    public String qualifyCondition(String condition) {
        return translateCondition(condition, null);
    }

    /**
     * Finds an object by key text, by query for a runtime object, or by a numeric key converted
     * with NumberUtils.toKey.
     */
    final public XoneDataObject getObject(Object keyValue) {
        if (keyValue instanceof String)
            return get(keyValue.toString());
        else if (keyValue instanceof IRuntimeObject)
            return findObject2((IRuntimeObject) keyValue);
        else
            return get(NumberUtils.toKey(keyValue));
    }

    /**
     * Obtiene el orinal que corresponde a la colección.
     * @param object Objeto a buscar en el arreglo.
     * @return Indice correspondiente al objeto (o -1 si no existe)
     */
    @Override
    public int ObjectIndex(IXoneObject object) {
        // An object in the list is scanned twice, once by contains and once below; the index
        // returned is that of the first equal object.
        if (!items.contains(object)) {
            return -1;
        }
        int i = 0;
        int rc = -1;
        XoneDataObject obj;
        while (i < items.size()) {
            if ((obj = (XoneDataObject) items.elementAt(i)).equals(object)) {
                rc = i;
                break;
            }
            i++;
        }
        return rc;
    }

    /**
     * Devuelve el constructor del WHERE de un recordset teniendo en cuenta
     * si se debe completar la cláusula WHERE o bien retornar la
     * cláusula de acceso.<br>
     * Este método también tiene encuenta si es una SELECT UNION donde se asegura el
     * anidamiento del FROM.
     *
     * @param sqlWhere WHERE a incluir en la cadena.
     *
     * @return WHERE ok.
     */
    public final String buildWhereClause(String sqlWhere) {
        // For a new-style recordset no wrapping is done: the plain access string is returned
        // before the cache is on, "" when no row-id matcher can be built or it selects no fields,
        // and otherwise the condition embedded in the parsed SQL.
        if (this.isRecordsetNew) {
            if (!cacheEnabled2)
                return getAccessString();

            if ((formulaCache2 == null) && (!initRowIdMatcher()))
                return "";
            return ((formulaCache2 == null) || (formulaCache2.getSelectFields().size() == 0)) ?
                    "" : embedFiltersDefault(sqlWhere);
        }

        StringBuilder sb = new StringBuilder();
        if (this.dirty) {
            sb.append("SELECT * FROM ");
            sb.append(getAccessString());
            sb.append(" rrss WHERE ");
            sb.append(sqlWhere);
        }
        else {
            // Si es un SQL UNION mejor embeberlo en el FROM para no acarrear problemas.
            sb.append("SELECT * FROM (").append(getAccessString()).append(") rrss WHERE ").append(sqlWhere);
        }
        return sb.toString();
    }

    /**
     * Devuelve las banderas de caracteristicas de la colección.
     * @return Valor formado por flags asignados.
     */
    public int getFlags() {
        return flags;
    }

    @Override
    public String PropType(String fieldName) {
        String proptype = FieldPropertyValue(fieldName, "type");

        // The id field's type ignores its declared type: "N" without string keys, "T" with them.
        // getFieldValue relies on the same rule to return the id as a Long.
        if (fieldName.equals(idFieldName)) {
            return !usesStringKeys() ? "N" : "T";
        }
        // Fields other than the id default to "T" when no type is declared.
        return StringUtils.isEmpty(proptype) ?
                "T" :
                proptype;
    }

    /**
     * Visibility as text: none declared gives "1", true and false become "1" and "0", and any
     * other value, such as an expression, is returned unchanged.
     */
    @Override
    public String PropVisibility(String fieldName) {
        String value = FieldPropertyValue(fieldName, "visible");
        if (StringUtils.isEmpty(value))
            return "1";
        if (value.equals("true"))
            value = "1";
        else if (value.equals("false"))
            value = "0";
        return value;
    }

    /**
     * Title of a field's group. Finds the field's prop or button node up the inheritance chain,
     * and its group attribute; "General" when either is missing. Then finds the group node by id
     * up the chain, and returns the group's platform title, its own title, or its name.
     */
    public String PropertyGroup(String property) {
        // Recorre jerarquia y devuelve grupo
        XmlNode prop, group, groupplatform;

        XoneDataCollection col = this;
        do {
            if ((prop = col.GetNode("prop", "name", property)) != null)
                break;

            // ##Button
            if ((prop = col.GetNode("button", "name", property)) != null)
                break;

        } while ((col = col.getParentCollection()) != null);

        if (prop == null)
            return "General";

        String groupId = NodeUtils.getAttribute(prop, "group");
        if (StringUtils.isEmpty(groupId))
            return "General";
        col = this;


        do {
            // The group may be defined in a different ancestor from the one that holds the field.
            group = col.GetNode("group", "id", groupId);
        } while ((group == null) && ((col = col.getParentCollection()) != null));

        String platform = getOwnerApp().getPlatform();
        groupplatform =  StringUtils.isEmpty(platform) ?
                         null :
                         group.findChild("platform", "name", platform);

        String groupTitle;
        if (!StringUtils.isEmpty(groupTitle =
                   groupplatform == null ? "" : NodeUtils.getAttribute(groupplatform, "title")))
            return groupTitle;

        if (!StringUtils.isEmpty(groupTitle = NodeUtils.getAttribute(group, "title")))
            return groupTitle;

        return NodeUtils.getAttribute(group, "name");
    }

    
    /**
     * Indexes below parentPropertyCount belong to the parent, and the rest index this collection's
     * nodes: with 4 parent properties, index 6 reads nodes[2]. The node list is filled on first
     * use, while holding lock.
     */
    @Override
    public String PropertyName(int index) {
        String rc = null;
        if (index < parentPropertyCount) {
            if (getParentCollection() != null) {
                rc = getParentCollection().PropertyName(index);
            }
        }
        else {
            XmlNode n;
            synchronized (lock) {
                if ((nodes.count() == 0) && (!initialized))
                    countProperties();
            }
            if ((n = nodes.get(index - parentPropertyCount)) != null)
                rc = NodeUtils.getAttribute(n, "name");
        }
        return rc;
    }

    // Devuelve el titulo para un campo
    @Override
    public String PropertyTitle(String fieldName) {
        // Display title of a field: its title or caption property; else its node's platform title
        // or caption, or the node's title, caption or text. A field with no node, and a non-button
        // field without text, return the field name; a button can return an empty title.
        String title = FieldPropertyValue(fieldName, "title");
        if (!StringUtils.isEmpty(title))
            return title;

        title = FieldPropertyValue(fieldName, "caption");
        if (!StringUtils.isEmpty(title))
            return title;
        XoneDataCollection col = this;

        XmlNode prop;
        // El campo puede ser de un padre
        do {
            if ((prop = col.GetNode("prop", "name", fieldName)) != null)
                break;

            // ##Button
            if ((prop = col.GetNode("button", "name", fieldName)) != null)
                break;

        } while ((col = col.getParentCollection()) != null);

        if (prop == null)
            return fieldName;

        String platform = getOwnerApp().getPlatform();
        XmlNode platformNode =  StringUtils.isEmpty(platform) ?
            null :
            prop.findChild("platform", "name", platform);

        String nTitle = platformNode == null ?
                            "" :
                            StringUtils.isEmpty((nTitle = NodeUtils.getAttribute(platformNode, "title"))) ?
                                platformNode.getAttributeValue("caption") :
                                nTitle;

        if (!StringUtils.isEmpty(nTitle))
            return nTitle;

        if (!StringUtils.isEmpty(nTitle = NodeUtils.getAttribute(prop, "title")))
            return nTitle;

        if (StringUtils.isEmpty(nTitle = prop.getAttributeValue("caption")))
            nTitle = prop.getText();
        if (!StringUtils.isEmpty(nTitle))
            return nTitle;

        if (!prop.getName().equals("button")) {
            String type = prop.getAttributeValue("type");
            if (StringUtils.isEmpty(type) || !type.equals("B"))
                return fieldName;
        }
        return nTitle;
    }

    /**
     * Qualifies the field names of a SQL condition for a new-style recordset and leaves the
     * condition unchanged otherwise. Each word before a separator or operator goes through
     * qualifyField unless it is is, and, or, in, between or not, and quoted strings are copied as
     * they are. For "A=1", when qualifyField maps A to T.A, the result is "T.A=1". The first
     * character of a word is read twice (pos-- and then the loop's pos++) to open the word.
     */
    public String translateCondition(String sqlCondExp, ParsedSql parsed) {
        final char SQLCHAR_OPERATOR_LB      = '(';
        final char SQLCHAR_OPERATOR_RB      = ')';
        final char SQLCHAR_OPERATOR_LT      = '<';
        final char SQLCHAR_OPERATOR_EQ      = '=';
        final char SQLCHAR_OPERATOR_GT      = '>';

        StringBuilder sb = new StringBuilder();
        StringBuilder operator = new StringBuilder();
        String possibleField = "";

        if (StringUtils.isEmpty(sqlCondExp))
            return sqlCondExp;

        boolean isOper = false,
                isFieldName = false,
                isString = false;
        int pos;
        if (!isRecordsetNew)
            return sqlCondExp;

        if (parsed == null) {
            if (this.formulaCache2 == null)
                initRowIdMatcher();
            parsed = this.formulaCache2;
        }

        if (parsed != null) {
            // A parsed statement without a condition means there is nothing to qualify, so the
            // input is returned unchanged.
            if (parsed.getWhere() == null)
                return sqlCondExp;
        }

        int len = sqlCondExp.length();
        char ch;
        for (pos = 0; pos < len; pos++) {
            ch = sqlCondExp.charAt(pos);
            boolean isSeparator = false;

            switch(ch) {
                // Separadores
                case ',':
                case ' ':
                // Operators
                case SQLCHAR_OPERATOR_LT:
                case SQLCHAR_OPERATOR_EQ:
                case SQLCHAR_OPERATOR_GT:
                case SQLCHAR_OPERATOR_LB:
                case SQLCHAR_OPERATOR_RB:
                    isSeparator = true;
                    break;

                case '\'':
                    // El campo pendiente se copia tal cual antes de la cadena
                    if (!StringUtils.isEmpty(possibleField)) {
                        sb.append(possibleField);
                        possibleField = "";
                        isOper = false;
                        isFieldName = false;
                    }
                    isString = !isString;
                    sb.append(ch);
                    break;

                default:
                    if (isOper)
                        possibleField = possibleField + ch;
                    else {
                        if (isString)
                            sb.append(ch);
                        else {
                            // Operator begin
                            pos--;
                            isOper = true;
                        }
                    }
            }

            if (isSeparator) {
                if (isOper && (!isString)) {
                    // The run of operator characters (<, >, =, !) and the spaces after it are kept
                    // in operator and written after the qualified word.
                    operator = new StringBuilder();
                    // Ver si el proximo caracter es un operador
                    while ((pos < len) &&
                           ((sqlCondExp.charAt(pos) != ' ') &&
                            (isSqlOperatorChar(sqlCondExp.charAt(pos)))))
                        operator.append(sqlCondExp.charAt(pos++));

                    // Coloca todas las tabuladoras
                    while ((pos < len) &&
                        (sqlCondExp.charAt(pos) == ' '))
                        operator.append(sqlCondExp.charAt(pos++));

                    pos--;
                    isOper = false;
                    isFieldName = true;
                }
                else
                    sb.append(ch);
            }

            if (isFieldName) {
                // Verificar si es un nombre/funcion pura, si es "is" y otros
                // operadores dejar el nombre tal cual esta
                String lowerWord = possibleField.toLowerCase();
                if (!(lowerWord.equals("is") || lowerWord.equals("and") ||
                      lowerWord.equals("or") || lowerWord.equals("in") ||
                      lowerWord.equals("between") || lowerWord.equals("not")))
                    possibleField = qualifyField(possibleField, parsed);
                sb.append(possibleField);
                sb.append(operator);
                possibleField = "";
                isFieldName = false;
            }
        }

        return sb.append(possibleField).toString();
    }

    public boolean hasRecordset() {
        return recordset != null;
    }

    public boolean isLogSql() {
        return logSql;
    }

    // Reconstruye la visualizacion de forma automatica
    @Override
    public void RebuildLayout() {
        int i;
        // A fresh layout is built from a refreshed property list, and fields with subject="true"
        // are added to it as subjects.
        viewLayout = new ViewLayout();
        countProperties();
        viewLayout.build(this, -1);
        viewLayout.setColorViewField(this.colorViewFieldName);
        viewLayout.cachedValue = this.cachedValue;
        viewLayout.dateToFieldName = this.dateToFieldName;
        for (i = 0; i < nodes.count(); i++) {
            XmlNode prop = nodes.get(i);
            if (!StringUtils.parseBoolean(prop.getAttributeValue("subject"), false))
                continue;

            viewLayout.addSubject(prop.getAttributeValue("name"));
        }
    }

    @Override
    public boolean Reload(XmlNode node) {
        return Reload(node, false);
    }

    /**
     * Removes the object at the index from items and from the key index; an index out of range
     * changes nothing. The full list saved by a sort or search is discarded first. Returns true.
     */
    @Override
    public boolean RemoveItem(int index) {
        if (deletedObjects != null) {
            deletedObjects.removeAllElements();
            deletedObjects = null;
        }

        if ((index >= 0) && (index < items.size())) {
            XoneDataObject obj = (XoneDataObject) items.elementAt(index);
            items.removeElement(obj);
            final String objKey;
            if (!TextUtils.isEmpty(objKey = obj.GetObjectIdString())) {
                itemsByKey.remove(objKey);
            }
        }
        if (browsing)
            cachedSize = items.size();
        itemsSynced = false;
        return true;
    }

    /**
     * Cleans a sort text. Any entry holding %, $ or # is cut from that character up to its comma,
     * so "%X,NAME" and "NAME,%X" both become "NAME". For a new-style recordset that is not a
     * UNION, each word other than asc and desc is then quoted through quotedFieldName, and doubled
     * spaces or commas between words are collapsed.
     */
    public final String normalizeOrderBy(String sqlOrder) {
        if (StringUtils.isEmpty(sqlOrder))
            return sqlOrder;

        String orderBy, ch, operator, field;
        int i, j;

        // Eliminar los flags constantes
        orderBy = sqlOrder.trim();
        if (StringUtils.isEmpty(orderBy))
            return orderBy;

        for (i = 0, j = orderBy.length(); i < j; i++) {
            ch = orderBy.substring(i, i + 1);
            if (ch.equals("%") || ch.equals("$") || ch.equals("#")) {
                int commaIndex = orderBy.indexOf(",", i);
                if (commaIndex == -1) {
                    if (i > 0) {
                        ch = orderBy.substring(i - 1, i);
                        if (ch.equals(","))
                            return orderBy.substring(0, i - 1);
                        else
                            return orderBy.substring(0, i);
                    }
                    return "";
                }
                else {
                    if (i > 0) {
                        ch = orderBy.substring(i - 1, i);
                        if (ch.equals(","))
                            orderBy = orderBy.substring(0, i - 1) +
                                      orderBy.substring(commaIndex + 1);
                        else
                            orderBy = orderBy.substring(0, i) +
                                      orderBy.substring(commaIndex + 1);
                    }
                    else
                        orderBy = orderBy.substring(commaIndex + 1);
                    j = orderBy.length();
                    i = -1;
                }
            }
        }
        orderBy = orderBy.trim();
        if (StringUtils.isEmpty(orderBy))
            return orderBy;

        // si es un query tipo UNION no se debe asegurar
        if (isRecordsetNew && !isUnionQuery()) {
            StringBuilder sb = new StringBuilder();

            boolean isOper = false,
                    isFieldName = false;
            int len, pos;

            operator = "";
            field = "";
            len = orderBy.length();
            for (pos = 0; pos < len; pos++) {
                ch = orderBy.substring(pos, pos + 1);
                // Separadores de distritos
                if ((ch.equals(" ")) || (ch.equals(","))) {
                    if (isOper) {
                        operator = orderBy.substring(pos, pos + 1);
                        // Coloca todas las tabuladoras
                        while ((pos < len) &&
                            (orderBy.substring(pos + 1, pos + 2).equals(" "))) {
                            operator = operator + orderBy.substring(pos, ++pos);
                        }

                        isOper = false;
                        isFieldName = true;
                    }
                    else
                        sb.append(ch);
                }
                else {
                    if (isOper)
                        field = field + ch;
                    else
                        pos--;
                    isOper = true;
                }

                if (isFieldName) {
                    // Verificar si es un nombre/funcion pura, si es "asc" o "desc"
                    // dejar el nombre tal cual esta
                    String word = field.toLowerCase();

                    if (word.equals("asc") || word.equals("desc"))
                        word = field;
                    else
                        word = quotedFieldName(field);

                    if (operator.contains("  "))
                        operator = StringUtils.replaceText(operator, "  ", " ");
                    if (operator.contains(",,"))
                        operator = StringUtils.replaceText(operator, ",,", ",");
                    sb.append(word).append(operator);
                    operator = field = "";
                    isFieldName = false;
                }
            }
            if (!StringUtils.isEmpty(field)) {
                String word = field.toLowerCase();
                if (!(word.equals("asc") ||
                      word.equals("desc")))
                    word = quotedFieldName(field);
                else
                    word = field;
                sb.append(word);
                sb.append(operator);
            }

            orderBy = sb.toString();
        }

        return orderBy;
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Saves the objects in order and stops at the first that fails, returning false; the objects
     * after it are not saved.
     */
    @Override
    public boolean SaveAll() {
        int i = 0;
        while (i < items.size()) {
            XoneDataObject obj = (XoneDataObject) items.elementAt(i++);
            if (!obj.Save()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a browse without counting its rows.
     */
    @Override
    public boolean StartBrowse() {
        return beginBrowse(false);
    }

    /**
     * The collection's SQL with its macros expanded; the expansion is skipped when the SQL holds
     * no "##".
     */
    public final String resolveAccessString() {
        return !accessString.contains("##") ?
                accessString :
                evaluateMacros(accessString);
    }

    /**
     * Obtiene la lista de objetos XoneDataObject que pertenecen a esta colección.
     * @return Vector conteniendo a los objetos.
     */
    public Vector getItemList() {
        return this.itemList;
    }

    public boolean isLoadAllObjects() {
        return loadAllObjects;
    }

    @Override
    public void Unlock() {
        this.isLocked = false;
    }

    /**
     * Get the current macros defined in this collection.
     * @return All macros defined.
     */
    public final Map getMacroMap() {
        // A new map is built on each call, so changes to it do not reach the collection's macros.
        Map current = new java.util.HashMap();
        if (macros == null)
            return current;

        Enumeration keys = macros.keys();
        String macroName;
        while (keys.hasMoreElements()){
            macroName = (String)keys.nextElement();

            current.put(macroName, macros.get(macroName));
        }
        return current;
    }

    /**
     * Runs the onprepare action and returns its result as a boolean; false when the definition has
     * no such node.
     */
    public final boolean executeOnPrepare() {
        if (GetNode("onprepare") == null)
            return false;

        return (Boolean) ExecuteCollAction("onprepare");
    }

    /**
     * Parent named by the inherits property, resolved through the application once and then
     * cached. No name gives null, and a parent with the collection's own name throws -2322;
     * loadProperties already clears such a name.
     */
    @Override
    public XoneDataCollection getParentCollection() {
        if (parentCollection != null)
            return parentCollection;
        else if (StringUtils.isEmpty(parentName))
            return null;
        else if (!collectionName.equals(parentName))
            return parentCollection = app.GetCollection(parentName);

        throw new XoneException(-2322, "CXoneDataCollection::ParentCollection has failed for collection " +
                                       collectionName + ". Cannot define a parent collection as its own.");
    }

    /**
     * Maps all available variables.
     *
     * @return All available variables.
     */
    public final Map getVariableMap() {
        // A new map on each call, as in getMacroMap.
        HashMap current = new HashMap();

        if (variables == null)
            return current;

        Enumeration keys = variables.keys();
        String varName;
        while(keys.hasMoreElements()) {
            varName = (String)keys.nextElement();

            current.put(varName, variables.get(varName));
        }

        return current;
    }

    /**
     * Cambia el string formateado adecuadamente para que sea enviado hacia el DBMS.
     * El string es evaluado conforme a lo que contiene y se le asigna, desasignan
     * macros y se formateas las fechas.
     *
     * Los siguientes son macros:
     *    ##FILTER##
     *    ##LINKFILTER##
     *    ##ACCESS_STRING##
     *    ##ROWID##
     * @param strIn Cadena de entrada a ser preparada.
     * @return Cadena preparada para el DBMS.
     */
    public String prepareSql(
            String strIn,
            boolean replaceGlobalVars,
            boolean dateTimeStamp) {
        // Text without "##", or a collection without a connection, returns the input. After each
        // replacement below, the text is checked again and returned as soon as no "##" remains.
        if (StringUtils.isEmpty(strIn))
            return strIn;

        // No hace falta analizarla
        if (!strIn.contains("##"))
            return strIn;

        // No hay conexion
        if (getConnection() == null)
            return strIn;

        // Solo hacer el filter, intercambia y otras macros
        if (strIn.contains("##FILTER##")) {
            strIn = StringUtils.replaceText(strIn, "##FILTER##", StringUtils.quote(this.filter));
            if (!strIn.contains("##"))
                return strIn;
        }

        // Filtro de la relacion
        if (strIn.contains("##LINKFILTER##")) {
            strIn = StringUtils.replaceText(strIn, "##LINKFILTER##", StringUtils.quote(this.linkFilter));
            if (!strIn.contains("##"))
                return strIn;
        }

        // Acceso de la coleeccion
        if (strIn.contains("##ACCESS_STRING##")) {
            strIn = StringUtils.replaceText(strIn, "##ACCESS_STRING##", StringUtils.quote(resolveAccessString()));
            if (!strIn.contains("##"))
                return strIn;
        }

        String strOut;
        strOut = strIn.contains("##ROWID##") ?
            StringUtils.replaceText(strIn, "##ROWID##", StringUtils.quote(getRowId())) :
            strIn;

        // The connection then does its own preparation, followed by custom ##BIT## operators and
        // the application's placeholders.
        XoneConnectionData conn = getConnection();
        strOut = conn.PrepareSqlString(strOut, replaceGlobalVars, dateTimeStamp);
        if (strOut.contains("##BIT##"))
            strOut = conn.ReplaceCustomOper(this, strOut, "##BIT##");
        // Procesar ## para interactuar ;).
        if (strOut.contains("##"))
            strOut = app.expandPlaceholders(strOut);
        return strOut;
    }

    /**
     * Waits until the property nodes have been read: on the loader when there is one, else by
     * waiting on this object's monitor in 5 ms steps until initialized is set. An interrupt ends
     * the wait early, and the nodes are returned as they are.
     */
    public NodeList waitAndGetNodes() {
        try {
            if (loader != null)
                loader.await();
            else {
                synchronized (this) {
                    while (!initialized)
                        wait(5);
                }
            }
        }
        catch (InterruptedException e) {

        }
        return this.nodes;
    }

    /**
     * Reads a field from the current row of the open recordset, using the field's type code. No
     * recordset, or any error, gives null.
     */
    public Object getFieldValue(String name) {
        if (recordset == null)
            return null;

        try {
            Object rc;
            rc = recordset.getValue(name, getFieldTypeCode(PropType(name)));
            // Si el campo es el ID de la coleccion y no es N entonces devolver
            // el valor como long.
            if (name.equals(idFieldName)) {
                // Without string keys, the id is always returned as a Long, whatever type the
                // recordset produced.
                if ((!usesStringKeys()) && (!(rc instanceof Long)))
                    rc = Long.valueOf(NumberUtils.toLong(rc));
            }

            return rc;
        }
        catch(Exception e){
            return null;
        }
    }

    public String auxiliaryText;

    public XoneDataObject lastObject;

    public long lastTimestamp;

    public boolean hasFormulas;

    public boolean pendingReload;

    public boolean isDone;

    public final Map fieldCache = new Hashtable();

    /**
     * Properties registered by loadColumnDefinitions and applyLayout while holding its own lock;
     * its count is what they return.
     */
    public PropertyList browseListener = new PropertyList();

    /**
     * Names of the fields with a bit attribute, filled by loadProperties; qualifyField leaves them
     * unqualified.
     */
    public final List bitFields = new ArrayList();

    public HashMap extraProperties;

    /**
     * Qualifies a field name for an aggregate collection's SQL; otherwise, and for an empty name
     * or one with special characters, the name is returned unchanged. Most answers are cached per
     * collection by the application. Order: the qualifier property; an alias match for MAP_
     * fields; a select expression ending in .NAME, either unaliased or aliased as the name; a
     * "T.*" select, giving "T.NAME"; then the FROM table's alias. An undefined MAP_ field throws;
     * other undefined fields, except the row id and OBJTIMESTAMP, come back unchanged.
     */
    public String qualifyField(String fieldName, ParsedSql parsedSql) {
        try {
            if (isAggregate &&
                !StringUtils.isEmpty(fieldName) &&
                !containsSpecialChar(fieldName)) {
                String expression;
                Map qualifiedCache = app.getQualifiedFieldCache(collectionName);
                if (qualifiedCache != null) {
                    synchronized (qualifiedCache) {
                        if (qualifiedCache.containsKey(fieldName)) {
                            return (String) qualifiedCache.get(fieldName);
                        }
                    }
                }
                if (!bitFields.contains(fieldName)) {
                    if (addedObjects.contains(fieldName)) {
                        return fieldName;
                    }
                    String qualifier = FieldPropertyValue(fieldName, "qualifier");
                    if (!StringUtils.isEmpty(qualifier)) {
                        if (qualifiedCache != null) {
                            synchronized (qualifiedCache) {
                                qualifiedCache.put(fieldName, qualifier);
                            }
                        }
                        return qualifier;
                    }
                    // Without a statement, the row-id matcher is used when one exists or the
                    // collection has filters, and failing to build it throws -123343; otherwise
                    // the name is returned unqualified.
                    if (parsedSql == null) {
                        if (formulaCache2 != null || hasRestrictions) {
                            if (!initRowIdMatcher()) {
                                throw new XoneException(-123343, messages.fetch("SYS_MSG_COLL_SQLPARSEERROR", "Cannot parse SQL sentence for the collection."));
                            }
                            parsedSql = formulaCache2;
                        } else {
                            return fieldName;
                        }
                    }
                    if (!fieldName.equals(idFieldName) && !FieldExists(fieldName)) {
                        if (fieldName.startsWith("MAP_")) {
                            throw new Exception("No se puede cualificar el campo '" + fieldName + "' porque no está definido en la colección '" + collectionName + "'");
                        }
                        if (!fieldName.equals(connection.getRowIdFieldName()) && !fieldName.equals("OBJTIMESTAMP")) {
                            return fieldName;
                        }
                    }
                    if (fieldName.startsWith("MAP_")) {
                        for (int i = 0; i < parsedSql.getSelectFields().size(); i++) {
                            FieldMapping fieldMapping = parsedSql.getSelectFields().elementAt(i);
                            if (fieldMapping.getAlias().equals(fieldName)) {
                                if (qualifiedCache != null) {
                                    synchronized (qualifiedCache) {
                                        qualifiedCache.put(fieldName, fieldMapping.getExpression());
                                    }
                                }
                                return fieldMapping.getExpression();
                            }
                        }
                    } else {
                        String dottedName = "." + fieldName;
                        for (int i = 0; i < parsedSql.getSelectFields().size(); i++) {
                            FieldMapping fieldMapping = parsedSql.getSelectFields().elementAt(i);
                            if (fieldMapping.getExpression().endsWith(dottedName)) {
                                // With "c.NAME AS NAME" or an unaliased "c.NAME", NAME qualifies
                                // as c.NAME; an alias that names a different field skips the
                                // entry.
                                if (StringUtils.isEmpty(fieldMapping.getAlias())) {
                                    expression = fieldMapping.getExpression();
                                } else {
                                    expression = fieldMapping.getAlias().compareToIgnoreCase(fieldName) == 0 ? fieldMapping.getExpression() : null;
                                }
                                if (!StringUtils.isEmpty(expression)) {
                                    if (qualifiedCache != null) {
                                        synchronized (qualifiedCache) {
                                            qualifiedCache.put(fieldName, expression);
                                        }
                                    }
                                    return expression;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < parsedSql.getSelectFields().size(); i++) {
                        String selectExpression = parsedSql.getSelectFields().elementAt(i).getExpression();
                        if (selectExpression.endsWith(".*")) {
                            int starIndex = selectExpression.indexOf(".*");
                            String qualified = selectExpression.substring(0, starIndex) + "." + fieldName;
                            if (qualifiedCache != null) {
                                synchronized (qualifiedCache) {
                                    qualifiedCache.put(fieldName, qualified);
                                }
                            }
                            return qualified;
                        }
                    }
                    ParsedSql.Table fromTable = parsedSql.getFromTable();
                    if (fromTable != null) {
                        if (!StringUtils.isEmpty(fromTable.getAlias())) {
                            String qualified = fromTable.getAlias() + "." + fieldName;
                            if (qualifiedCache != null) {
                                synchronized (qualifiedCache) {
                                    qualifiedCache.put(fieldName, qualified);
                                }
                            }
                            return qualified;
                        }
                        if (qualifiedCache != null) {
                            synchronized (qualifiedCache) {
                                qualifiedCache.put(fieldName, fieldName);
                            }
                        }
                        return fieldName;
                    }
                }
                return fieldName;
            }
            return fieldName;
        } catch (Throwable th) {
            throw rethrow$(th);
        }
    }

    /**
     * The replicate property read as a boolean, false when it is absent.
     */
    public boolean isReplicated() {
        return StringUtils.toBoolean(CollPropertyValue("replicate"), false);
    }

    /**
     * Null for an index at or past the end; a negative index reads the first item, so -1 on three
     * items gives item 0.
     */
    public XoneDataObject getItemAt(int i) {
        if (items.size() <= i) {
            return null;
        }
        int position = 0;
        if (i >= 0) {
            position = i;
        }
        return (XoneDataObject) items.elementAt(position);
    }

    public String getRowIdFieldName2() {
        return getConnection().getRowIdFieldName();
    }

    /**
     * A runtime object that is a data object is found by query; anything else gives null.
     */
    public XoneDataObject findObject2(IRuntimeObject runtimeObject) {
        return runtimeObject instanceof IXoneObject ? lookupObject((IXoneObject) runtimeObject) : null;
    }

    /**
     * Registers the definition's direct prop and button children that are not redefinitions,
     * remembering the first fields marked colorview, datefrom and dateto. It then marks the
     * properties as read, tells the loader, and returns how many properties are registered.
     */
    public final int loadColumnDefinitions() {
        List children = definition.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XmlNode xmlNode = (XmlNode) children.get(i);
            String name = xmlNode.getName();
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

    /**
     * Whether the collection is in a cached browse.
     */
    public boolean isCached() {
        return browsing;
    }

    public String qualifiedFieldName(String fieldName) {
        return qualifyField(fieldName, null);
    }

    public XoneDataObject getObjectFromOwner(IXoneObject iXoneObject) {
        return lookupObject(iXoneObject);
    }

    /**
     * Walks the layout tree and changes the XML in place. Each prop or button that is not a
     * redefinition is stamped with its group ("1" when none) and its enclosing frame, then
     * registered. A group child restarts the frame and passes its id; a frame child is stamped
     * like a property and becomes the frame of its children; any other node passes both on. Every
     * level marks the properties as read and returns the registered count.
     */
    public final int applyLayout(XmlNode xmlNode, String groupId, String frameName, int depth) {
        List children = xmlNode.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XmlNode child = (XmlNode) children.get(i);
            String childName = child.getName();
            if (childName.equals("prop") || childName.equals("button")) {
                if (StringUtils.isEmpty(child.getAttribute("redef"))) {
                    synchronized (browseListener) {
                        child.setAttribute("group", !TextUtils.isEmpty(groupId) ? groupId : "1");
                        if (!TextUtils.isEmpty(frameName)) {
                            child.setAttribute("frame", frameName);
                        }
                        browseListener.addProperty(child);
                    }
                    if (StringUtils.isEmpty(colorViewFieldName) && StringUtils.toBoolean(child.getAttribute("colorview"), false)) {
                        colorViewFieldName = child.getAttribute("name");
                    }
                    if (StringUtils.isEmpty(cachedValue) && StringUtils.toBoolean(child.getAttribute("datefrom"), false)) {
                        cachedValue = child.getAttribute("name");
                    }
                    if (StringUtils.isEmpty(dateToFieldName) && StringUtils.toBoolean(child.getAttribute("dateto"), false)) {
                        dateToFieldName = child.getAttribute("name");
                    }
                }
            } else if (childName.equals("group")) {
                applyLayout(child, child.getAttribute("id"), "", depth + 1);
            } else if (childName.equals("frame")) {
                child.setAttribute("group", !TextUtils.isEmpty(groupId) ? groupId : "1");
                if (!TextUtils.isEmpty(frameName)) {
                    child.setAttribute("frame", frameName);
                }
                applyLayout(child, groupId, child.getAttribute("name"), depth + 1);
            } else {
                applyLayout(child, groupId, frameName, depth + 1);
            }
        }
        initialized = true;
        if (loader != null) {
            loader.markLoaded();
        }
        return browseListener.count();
    }

    public boolean usesStringKeys() {
        return isStringKey();
    }

    /**
     * One argument appends the object; two give a position and then the object, where -1 appends
     * and any other position inserts through insertItem.
     */
    @ScriptAllowed
    public boolean addItem(Object... args) {
        Utils.checkArgRange("AddItem", args, 1, 2);
        if (args.length == 1) {
            return AddItem((XoneDataObject) args[0]);
        }

        int position = NumberUtils.toInt(args[0], -1);
        XoneDataObject object = (XoneDataObject) args[1];
        return position == -1 ? AddItem(object) : insertItem(object, position);
    }

    /**
     * Looks the key up in the index first. On a miss it searches by the id field, with the key
     * parsed as a number unless keys are text; this may query the database and add the object.
     */
    public XoneDataObject getObjectByKey(String key) {
        Object value = key;
        if (itemsByKey.containsKey(key)) {
            return (XoneDataObject) itemsByKey.get(key);
        }

        return this.findObjectByField(this.getIdFieldName(), !this.usesStringKeys() ? NumberUtils.parseNumber(key) : value);
    }

    /**
     * Indexes an object under its key text, but only when it is already in items and its key is
     * not "NULL".
     */
    public void indexObject(XoneDataObject item) {
        if (!items.contains(item))
            return;

        String keyText = item.getKeyText(true);
        if (!keyText.equals("NULL")) {
            itemsByKey.put(keyText, item);
        }
    }

    /**
     * Waits as waitAndGetNodes does, then returns quotedNames.
     */
    public Hashtable getIndexes() {
        try {
            if (loader != null) {
                loader.waitLoaded();
            } else {
                synchronized (this) {
                    while (!initialized) {
                        wait(5L);
                    }
                }
            }
        } catch (InterruptedException unused) {
        }
        return quotedNames;
    }

    /**
     * Binds a script callback to an event. The event name is the second argument, lower-cased with
     * the US locale; with three arguments the third is the callback and the second is passed as
     * its context. The binding list for the event is created on its first bind. With unbind set,
     * removable bindings are cleared before this one is added.
     */
    @Override
    public void bind(boolean unbind, Object... args) {
        Utils.checkArgsNotNull("Bind", args);
        Utils.checkArgRange("Bind", args, 2, 3);

        String eventName = StringUtils.asString(args[1], null);
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("Bind" + "(): Empty event name");
        }

        String lowerEventName = eventName.toLowerCase(Locale.US);

        BindingList eventBindings;
        if (null == eventCallbacks) {
            eventCallbacks = new ConcurrentHashMap<>();
            eventBindings = new BindingList(Utils.ScriptType.JAVASCRIPT);
            eventCallbacks.put(lowerEventName, eventBindings);
        } else {
            eventBindings = (BindingList) eventCallbacks.get(lowerEventName);
            if (null == eventBindings) {
                eventBindings = new BindingList(Utils.ScriptType.JAVASCRIPT);
                eventCallbacks.put(lowerEventName, eventBindings);
            }
        }

        Object function = args[1];
        Object context = null;
        if (args.length > 2) {
            function = args[2];
            context = args[1];
        }

        EventBinding eventBinding = new EventBinding(function, context, lowerEventName, null, unbind);
        if (unbind) {
            eventBindings.removeRemovable();
        }
        eventBindings.add(eventBinding);
    }

    /**
     * Binds a vbscript function for an event. The list is keyed by dataObjName exactly as given,
     * not lower-cased, and an empty dataObjName throws.
     */
    @Override
    public void bindVbscript(boolean unbind, String funcName, String dataObjName, String eventName) {

        BindingList bindingList;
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

    /**
     * The browse row count from getTotalCount, not the browseLength field.
     */
    @ScriptAllowed
    public long browseLength() {
        return getTotalCount();
    }

    /**
     * Adds an object at a position and indexes it by its key text; "NULL" and empty keys are not
     * indexed. With cachedCount above zero, items acts as a bounded queue: when it is full, the
     * oldest item leaves both items and the index. With a limit of 2, inserting C after A and B
     * evicts A. A position of 0 or more inserts there, or appends when past the end; -1 appends
     * only when the object is not already held. Returns true.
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

        if (cachedCount > 0) {
            // An object that is already queued moves to the back of the eviction queue.
            if (groupNodes.contains(item)) {
                groupNodes.removeElement(item);
            }

            if (items.size() >= cachedCount) {
                XoneDataObject object = (XoneDataObject) groupNodes.elementAt(0);
                String evictedKey = object.GetObjectIdString();
                if (!StringUtils.isEmpty(evictedKey)) {
                    itemsByKey.remove(evictedKey);
                }

                items.removeElement(object);
                groupNodes.removeElement(object);
            }
        }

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

        if (browsing)
            cachedSize = items.size();

        return true;
    }

    /**
     * Type code used to read a field from a recordset. An empty or text-like type gives 1; N, NC
     * and Z give 0; D, DT and TT give 3; any other type starting with N, such as "N2", gives 2;
     * anything else gives 1.
     */
    public int getFieldTypeCode(String propType) {
        if (TextUtils.isEmpty(propType)) {
            return 1;
        }
        switch (propType) {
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
                if (propType.charAt(0) == 'N') {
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

    /**
     * Script CreateObject. With no arguments it returns a new object. Otherwise the first
     * argument, when it is a script object, supplies initial values, with script strings and dates
     * converted to Java ones, and a true second argument adds the object to the collection.
     * Without that flag the object is not added.
     */
    @ScriptAllowed
    public XoneDataObject createObject(Object... args) {
        Utils.checkArgRange("CreateObject", args, 0, 2);
        if ((args == null) || (args.length == 0)) {
            return CreateObject();
        }

        Object initialValues = args[0];
        boolean add = Utils.getBooleanArg(args, 1, false);
        XoneDataObject newobj = CreateObject();
        if (initialValues instanceof NativeObject) {
            NativeObject obj = (NativeObject) initialValues;
            for (Object key : obj.keySet()) {
                Object value = obj.get(key);
                if (value instanceof ConsString)
                    value = ScriptConverters.toJavaString((ConsString) value);
                else if (ScriptConverters.isScriptDate(value))
                    value = ScriptConverters.toJavaDate((Scriptable) value);

                newobj.put(key.toString(), value);
            }
        }

        if (add)
            AddItem(newobj);

        return newobj;
    }

    /**
     * Stores a persisted index of the items' given fields under the collection's name, in mode 0.
     */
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

    /**
     * Overrides a property value in the application's cache only, leaving the definition
     * untouched. Because FieldPropertyValue reads the cache first, it then returns this value.
     * Nothing happens when there is no definition or no cache.
     */
    public void setFieldProperty(String category, String fieldName, String propertyName, String value) {
        if (definition == null) {
            return;
        }
        Map collPropValueCache = app.getCollPropValueCache(collectionName, category, fieldName);
        if (collPropValueCache == null) {
            return;
        }
        collPropValueCache.put(propertyName, value);
    }

    public Hashtable getFieldProperties() {
        try {
            if (loader != null) {
                loader.waitLoaded();
            } else {
                synchronized (this) {
                    while (!initialized) {
                        wait(5L);
                    }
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

    /**
     * Script DeleteItem: a data object is deleted by its index, a number by index and text by key;
     * null or any other type throws.
     */
    @ScriptAllowed
    public boolean deleteItem(Object... args) {
        Utils.checkArgCount("DeleteItem", args, 1);

        Object obj = args[0];
        if (obj == null) {
            throw new IllegalArgumentException("DeleteItem" + "(): Empty argument");
        }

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
    public void doSearch(String text) {
        doSearch(getName(), text);
    }

    /**
     * Sorts items by the given sort text, or by the collection's own sort. The unsorted list is
     * saved in deletedObjects first, unless one is already saved, so that an empty search can
     * bring it back. The key index is not changed.
     */
    @ScriptAllowed
    public void doSort(Object... args) {
        Utils.checkArgRange("DoSort", args, 0, 1);

        String sort = StringUtils.getStringArg(args, 0, this.sort);

        if (deletedObjects == null) {
            deletedObjects = new Vector(items);
        }
        items = CollectionSorter.sort(items, sort);
    }

    /**
     * Builds the collection's condition: the link filter with its macros expanded, then ANDed with
     * the filter, its names qualified. includeWhere wraps the result as " WHERE (...) ", so link
     * A=1 and filter B=2 give " WHERE ((A=1) AND (B=2)) " before macro handling. The clause then
     * gets the company and id macros, ##NOW## macros, the collection's macros, and the owner
     * object's preparation (prepareSql when there is no owner). Macros still left are tried on the
     * owner's collection. Empty when there are no filters.
     */
    public final String buildSql(boolean includeWhere, ParsedSql parsedSql) {
        String clause;

        if (!StringUtils.isEmpty(linkFilter))
            clause = "(" + evaluateFilter(linkFilter) + ")";
        else
            clause = "";

        if (!StringUtils.isEmpty(filter)) {
            if (!StringUtils.isEmpty(clause)) {
                clause += " AND ";
            }
            clause += "(" + qualifyFilterFields(filter, parsedSql) + ")";
        }

        if (!StringUtils.isEmpty(clause) && includeWhere) {
            clause = " WHERE (" + clause + ") ";
        }

        if (!StringUtils.isEmpty(clause)) {
            String afterNowMacros = EvaluateAllMacros(expandNowMacros(resolvePlaceholders(clause)), true);
            if (currentObject != null) {
                clause = currentObject.PrepareSqlString(afterNowMacros);
            } else {
                clause = prepareSql(afterNowMacros, false, false);
            }

            if (clause.contains("##") && currentObject != null) {
                clause = currentObject.getOwnerCollection().EvaluateAllMacros(clause, true);
            }
        }
        return clause;
    }

    public XoneDataObject findOrFetchObject(String fieldName, Object value, boolean fetch) {
        return fetchObjectByField(fieldName, value, fetch, true);
    }

    /**
     * Metodo que inicia el recorrido de la colección
     */
    public boolean beginBrowse(boolean createInSequence) {
        // Opens a browse. A cached browse with no reload pending restarts at item 0 over the items
        // held. When not in a cached browse, EndBrowse runs first. The SQL is then built as in
        // LoadAll and the recordset opened (-1900 when that fails); MoveFirst positions it and the
        // collection is registered with the application. With createInSequence and rows present,
        // the count comes from getRowCount, otherwise it is -1. Any failure ends the browse.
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
            // An empty access string that the connection will not run gives an empty browse that
            // still reports success.
            if (StringUtils.isEmpty(accessString) && !getConnection().acceptsEmptyQueries()) {
                return true;
            }

            boolean prefiltered = false;
            String sql = "";
            hasRestrictions = !StringUtils.isEmpty(linkFilter) || !StringUtils.isEmpty(filter);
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

            String order = this.normalizeOrderBy(sort);
            if (!StringUtils.isEmpty(order)) {
                accessString += " ORDER BY ";
                accessString += order;
            }

            String recordsetQuery = prepareSql(accessString, false, prefiltered);

            if (currentObject != null && recordsetQuery.contains("##"))
                recordsetQuery = currentObject.PrepareSqlString(recordsetQuery);

            recordsetQuery = EvaluateAllMacros(recordsetQuery, true);
            if (logSql) {
                String consoleText = "\r\n";
                consoleText += recordsetQuery;
                consoleText += "\r\n";
                app.appendConsole(consoleText);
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

            if (createInSequence && !recordset.isEof())
                cachedSize = getRowCount();
            else
                cachedSize = -1;

            // A first row that cannot be loaded closes the cursor and returns false before the
            // collection is registered.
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

    /**
     * The updateidfieldname property, else the id field.
     */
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

    /**
     * Deletes every row of a cursor browse, each through DeleteItem(String) with its id; a cached
     * browse returns true and deletes nothing. The browse ends after the last row or after the
     * first failed delete. isDone ends false only after a failed delete and true otherwise, errors
     * included; DeleteItem(int) passes it to setUpdating. Errors other than XoneException become
     * -10678.
     */
    public boolean deleteAllByBrowse() {
        try {
            if (browsing) {
                return true;
            }

            if (!StartBrowse()) {
                return false;
            }

            clearCurrentObject();
            if (!recordset.isEof()) {
                do {
                    String id = recordset.getString(getIdFieldName());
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

		public boolean isVolatile;

		public String objectPrefix;

		/**
		 * The sql property, used when no SQL has been built; it is a plain table name when it
		 * holds no space.
		 */
		public String sqlText;

		public boolean loadLayouts;

		public String className;

		public String progId;

		/**
		 * Set when idfieldname lists several fields separated by commas.
		 */
		public boolean compoundIdField;

		/**
		 * From the threshold property, set only when that property is given.
		 */
		public int threshold;

		public long rowNumber;

		/**
		 * From the maxrows property, set only when that property is given.
		 */
		public long maxRows;

		/**
		 * When set, loadCurrentItem keeps one object for the browse and lets it read from the
		 * current row instead of loading it.
		 */
		public boolean deferredLoad;

		public boolean suppressed;

		/**
		 * When set, loadCurrentItem takes items by arrayPosition instead of reading the recordset,
		 * and objname does not default to the collection name.
		 */
		public boolean special;

		public boolean notifyFlag;

		public boolean sqlIsTableName;

		public boolean readOnlyFlag;

		/**
		 * The userawsql property; when it is absent, true only for connections without subquery
		 * support.
		 */
		public boolean useRawSql;

		/**
		 * When false, isSqlPrefiltered answers false without parsing.
		 */
		public boolean useSqlParser;

		public boolean stringKeyEnabled;

		public boolean indexed;

		/**
		 * Item count used in special browsing, taken from items only while it is negative.
		 */
		public long itemCount;

		public int currentRow;

		/**
		 * 1 when the stringkey property is set together with idfieldname, else 0.
		 */
		public int keyType;

		public final Map valueCache = new Hashtable();

		/**
		 * Names of the fields with a formula, filled by loadProperties.
		 */
		public final List formulaFields = new ArrayList();

	/**
	* Refreshes the owner's content properties that point to collections with the same name as this one.
	**/
		public final void refreshContentLinks()
		{
			// Needs an owner object with access rights. Only content properties (type Z) whose
			// contents collection is one of the same-named collections are reported, and the owner
			// is told through UiThreadRunner.
			XoneDataObject ownerObject = this.getOwnerObject();
			if(ownerObject == null)
				return;

			if(ownerObject.getAccessRights() == null)
				return;

			List collections = this.getSameNamedCollections();
			if(collections.isEmpty())
				return;

			XmlNodeList contentProps = ownerObject.getOwnerCollection().GetNodeList("prop","type","Z");
			int nCount = contentProps.count();
			Set fieldNames = new HashSet<>();
			for(int i = 0; i < nCount; ++i)
			{
				XmlNode prop = contentProps.get(i);
				XoneDataCollection contents = ownerObject.Contents(prop.getAttribute("contents"));
				if(contents != null && collections.contains(contents))
					fieldNames.add(prop.getAttribute("name"));
			}

			if(fieldNames.isEmpty())
				return;

			UiThreadRunner.run(new Runnable()
			 {
				 @Override
					public void run()
				 {
					fillObjectSet(ownerObject, fieldNames);
				 }
			 });
		}

	@ScriptAllowed
		public String name()
		{
			return getName();
		}

		/**
		 * Copies every macro to the target by name, casting each value to String.
		 */
		public void copyMacros(XoneDataCollection target)
		{
			Enumeration keys = macros.keys();
			String macroName = "";
			while(keys.hasMoreElements())
			{
				macroName = (String)keys.nextElement();
				target.setMacro(macroName, (String)macros.get(macroName));
			}
		}

		/**
		 * True only when both the mapcol and the mapfld properties are set.
		 */
		public final boolean hasFieldMapping(String fieldName)
		{
			boolean result = false;
			try
			{
				if(!TextUtils.isEmpty(FieldPropertyValue(fieldName, "mapcol")) && !TextUtils.isEmpty(FieldPropertyValue(fieldName, "mapfld")))
					result = true;
			}
			catch(Exception ex)
			{
				// Treated as not mapped
			}
			return result;
		}

	/**
	* Reads or writes an indexed macro or variable. An access type of 1 writes, 2 reads.
	**/
		public final Object accessIndexedProperty(String propertyName, int accessType, Object[] args)
		{
			// A String first argument selects by name, and any other value is converted to a
			// position. Reading needs one argument and writing two, and macro values are stored as
			// text. Access types other than 1 and 2 return null.
			String lowerName = propertyName.toLowerCase(Locale.US);
			checkParamsPresent(propertyName, args);
			if(accessType != 1)
			{
				if(accessType == 2)
				{
					checkParamCount(propertyName, args, 1);
					if(args[0] instanceof String)
					{
						if(lowerName.equals("macro"))
							return getMacro(args[0].toString());

						if(lowerName.equals("variables"))
							return getVariables(args[0].toString());
					}
					else
					{
						if(lowerName.equals("macro"))
							return getMacro(NumberUtils.toInt(args[0]));

						if(lowerName.equals("variables"))
							return getVariableAt(NumberUtils.toInt(args[0]));
					}
				}
			}
			else
			{
				checkParamCount(propertyName, args, 2);
				if(args[0] instanceof String)
				{
					if(lowerName.equals("macro"))
					{
						setMacro(args[0].toString(), StringUtils.toText(args[1]));
						return null;
					}
					if(lowerName.equals("variables"))
					{
						setVariables(args[0].toString(), args[1]);
						return null;
					}
				}
				else
				{
					if(lowerName.equals("macro"))
					{
						setMacro(NumberUtils.toInt(args[0]), StringUtils.toText(args[1]));
						return null;
					}
					if(lowerName.equals("variables"))
						setVariableAt(NumberUtils.toInt(args[0]), args[1]);
				}
			}
			return null;
		}

		public void setNotifyFlag(boolean changed)
		{
			this.notifyFlag = changed;
		}

	@ScriptAllowed
		public XoneDataObject ownerObject()
		{
			return getOwnerObject();
		}

		/**
		 * Copies every variable to the target by name, through setVariables.
		 */
		public final void copyVariables(XoneDataCollection target)
		{
			Enumeration keys = variables.keys();
			String varName = "";
			while(keys.hasMoreElements())
			{
				varName = (String)keys.nextElement();
				target.setVariables(varName, variables.get(varName));
			}
		}

		/**
		 * True when the text holds a space, /, {, }, \, comma, semicolon, CR, LF, tab, colon or #;
		 * "T.NAME" gives false and "A B" gives true.
		 */
		public final boolean containsSpecialChar(String text)
		{
			String special = " /{}\\,;\r\n\t:#";
			for(int i = 0; i < special.length(); ++i)
				if(text.indexOf(special.charAt(i)) != -1)
					return true;

			return false;
		}

	/**
	* Setup the application for use
	*
	* @param application A XoneApplication object
	**/
		public void attachApplication(XoneApplication application)
		{
			// A collection read from a Parcel has no application and an empty key index. This sets
			// the application and the message holder, gives every item this collection as its
			// owner, and indexes it by key. An item whose key fails is printed and left out of the
			// index.
			this.app = application;
			this.messages = application.getMessageHolder();

			for(XoneDataObject currentItem : (Vector<XoneDataObject>) items)
			{
				currentItem.setOwnerCollection(this);

				try
				{
					String keyValue = currentItem.GetObjectIdString();

					if(!TextUtils.isEmpty(keyValue))
						itemsByKey.put(keyValue, currentItem);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}

	@ScriptAllowed
		public String propType(Object...args)
		{
			return getPropTypeValue(args);
		}

	@ScriptAllowed
	@Deprecated
		public String propVisibility(Object...args)
		{
			return getPropVisibility(args);
		}

	@ScriptAllowed
		public String propertyName(int index)
		{
			return PropertyName(index);
		}

		/**
		 * A clone shares the definition, layout, nodes and field tables and rereads its
		 * properties, returning null when that fails. It copies sort, filter, macros and
		 * variables, and its items start empty.
		 */
		@Override
		public XoneDataCollection CreateClone()
		{
			XoneDataCollection retVal = new XoneDataCollection(this, "", this.browseMode);
			if(!retVal.loadProperties())
				return null;

			retVal.setSort(this.sort);
			retVal.setFilter(this.filter);
			copyMacros(retVal);
			copyVariables(retVal);
			return retVal;
		}

		/**
		 * Whether the collection's own SQL already filters or sorts: a WHERE or ORDER BY clause in
		 * it, or in any part of a UNION. Without the SQL parser the answer is false, and SQL that
		 * cannot be parsed throws -6631.
		 */
		public final boolean isSqlPrefiltered()
		{
			if(!this.useSqlParser)
				return false;

			if(this.parsedSql == null)
			if(!parseSql())
			{
				String msg = this.messages.fetch("SYS_MSG_COLL_SQLPARSEERROR_01", "{0} failed. Cannot parse SQL sentence for collection \'{1}\'").replace("{0}","CXoneDataCollection::IsSqlPrefiltered").replace("{1}",this.collectionName);
				throw new XoneException(-6631, msg);
			}

			if(StringUtils.isEmpty(this.parsedSql.getWhereClause()) == false)
				return true;

			if(StringUtils.isEmpty(this.parsedSql.getOrderClause()) == false)
				return true;

			if(this.parsedSql.isUnion())
			{
				// Any filtered part of a union counts
				for(int j = 0; j < this.parsedSql.getUnionQueries().size(); ++j)
				{
					ParsedSql unionPart = (ParsedSql)this.parsedSql.getUnionQueries().elementAt(j);
					if(StringUtils.isEmpty(unionPart.getWhereClause()) == false)
						return true;

					if(StringUtils.isEmpty(unionPart.getOrderClause()) == false)
						return true;
				}
			}

			return false;
		}

		/**
		 * Sets the owner object that getOwnerObject returns and query preparation uses.
		 */
		public void setCurrentObject(XoneDataObject currentObject)
		{
			this.currentObject = currentObject;
		}

		/**
		 * Whether the collection's SQL is a UNION, parsing it on first use; -10990 when it cannot
		 * be parsed.
		 */
		public final boolean isUnionQuery()
		{
			if(this.parsedSql == null)
				if(!parseSql())
				{
					String msg = this.messages.fetch("SYS_MSG_COLL_SQLPARSEERROR_01", "{0} failed. Cannot parse SQL sentence for collection \'{1}\'").replace("{0}","CXoneDataCollection::IsUnionQuery").replace("{1}",this.collectionName);
					throw new XoneException(-10990, msg);
				}

			return this.parsedSql == null ? false : this.parsedSql.isUnion();
		}

		/**
		 * Sets the read-only flag and marks the collection modified with the same value.
		 */
		public void setReadOnlyFlag(boolean changed)
		{
			this.readOnlyFlag = changed;
			this.modified = changed;
		}

	@ScriptAllowed
		public void rebuildLayout(Object...params)
		{
			RebuildLayout();
		}

	@ScriptAllowed
		public boolean reload(TreeNode nodeToAdd)
		{
			return Reload(nodeToAdd);
		}

	/**
	* Removes an object from this data collection
	*
	*/
	@ScriptAllowed
		public boolean removeItem(Object...args)
		{
			Utils.checkArgCount("RemoveItem", args, 1);
			Object obj = args[0];

			if(obj == null)
				throw new IllegalArgumentException("RemoveItem".concat("(): Empty argument"));

			if(obj instanceof XoneDataObject)
				return this.RemoveItem(((XoneDataObject) obj).getObjectIndex());

			if(obj instanceof Number)
				return this.RemoveItem(((Number) obj).intValue());

			if(obj instanceof CharSequence)
				return this.RemoveItem(obj.toString());

			throw new IllegalArgumentException("RemoveItem(): Invalid argument of type ".concat(obj.getClass().getSimpleName()));
		}

		/**
		 * A new object, created as new; it is not added to the collection.
		 */
		@Override
		public XoneDataObject CreateObject()
		{
			return createItem(true);
		}

		public void setVariableAt(int index, Object value)
		{
			this.variables.setAt(index, value);
		}

	@ScriptAllowed
		public boolean saveAll()
		{
			return SaveAll();
		}

		@Override
	@ScriptAllowed
		public void setFilter(String filterValue)
		{
			this.filter = filterValue;
		}

		@Override
	@ScriptAllowed
		public void setLinkFilter(String filterValue)
		{
			this.linkFilter = filterValue;
		}

		@Override
	@ScriptAllowed
		public void setMacro(int index, String value)
		{
			this.macros.setAt(index, value);
		}

		@Override
	@ScriptAllowed
		public void setSort(String sortValue)
		{
			this.sort = sortValue;
		}

	/**
	 * Null removes the variable; any other value replaces it.
	 */
	@ScriptAllowed
		public void setVariable(String aName, Object aValue)
		{
			if(aValue==null)
			{
				if(this.variables.contains(aName))
					this.variables.remove(aName);
			}
			else
				this.variables.put(aName, aValue);
		}

		@Override
	@ScriptAllowed
		public void setVariables(String name, Object value)
		{
			setVariable(name, value);
		}

	/**
	* Starts browsing the collection
	**/
	@ScriptAllowed
		public boolean startBrowse(Object...args)
		{
			// No argument opens a browse without counting rows; one argument, read as a boolean,
			// becomes beginBrowse's createInSequence.
			Utils.checkArgRange("StartBrowse", args, 0, 1);

			if(args == null || args.length == 0)
				return this.StartBrowse();

			boolean bForward = StringUtils.parseBoolean(args[0],false);
			return this.beginBrowse(bForward);
		}

	@ScriptAllowed
		public boolean stringKey()
		{
			return this.usesStringKeys();
		}

	@ScriptAllowed
		public Object swapItems(Object...args)
		{
			return this.wrapSwapItemsVbs(args);
		}

		/**
		 * Makes an object of the collection's class without adding it. When no class name is set,
		 * the type name is resolved from progid once and stored as the class name; a set class
		 * name is mapped through the application. xoneuser and xonecompany get their own object
		 * classes, and anything else the base one. The view layout is invalidated, and onCreate
		 * receives isNew.
		 */
		public XoneDataObject createItem(boolean isNew)
		{
			String typeName;
			if(StringUtils.isEmpty(this.className))
			{
				typeName = this.app.resolveTypeName(this.progId);
				this.className = typeName;
			}
			else
				typeName = this.app.mapUserClassName(this.className);

			ViewLayout layout = this.viewLayout;
			if(layout != null)
				layout.invalidate();

			XoneDataObject retVal;

			switch((typeName == null ? "" : typeName).toLowerCase(Locale.US))
			{
				case "xoneuser":
				retVal = new SelectableView(this);
				break;

				case "xonecompany":
				retVal = new UserAwareDataObject(this);
				break;

				default:
				retVal = new XoneDataObject(this);
				break;
			}

			retVal.onCreate(isNew);
			return retVal;
		}

		/** A field that has a formula (its value is evaluated, not read). */
		public boolean isExcludedName(String name)
		{
			return this.formulaFields.contains(name);
		}

		/** A bit field (its value is a bit of the field it is linked to). */
		public boolean isRequiredName(String name)
		{
			return this.bitFields.contains(name);
		}

		/**
		 * Whether the row id is still unused for the collection's object name.
		 */
		public boolean isUniqueValue(String value)
		{
			return this.getConnection().isUniqueRowID(this.getFixedObjectName(), value);
		}

		/**
		 * Script ObjectIndex: the argument must be a data object, otherwise -9100 is thrown.
		 */
		public final Object getObjectIndexValue(Object[] args)
		{
			checkParamsPresent("ObjectIndex", args);
			checkParamCount("ObjectIndex", args, 1);

			Object value = args[0];
			if(value instanceof XoneDataObject)
				return ObjectIndex((XoneDataObject)value);

			throw new XoneException(-9100, "VBS Runtime Error. Type Mismatch (1)");
		}

		public void setSuppressed(boolean changed)
		{
			this.suppressed = changed;
		}

		/**
		 * Reads as Collection.<name>.@ followed by the hash code in hex.
		 */
		@Override
	@ScriptAllowed
		public String toString()
		{
			return "Collection." + this.getName() + ".@" + Integer.toHexString(this.hashCode());
		}

		public boolean endAndClear()
		{
			// Clearing happens only after browsing has ended and every item's row is deleted. The
			// first delete that fails returns false, and nothing is cleared.
			if(this.EndBrowse()==false)
				return false;

			for(int i = 0; i < this.items.size(); ++i)
				if(((XoneDataObject)this.items.elementAt(i)).deleteObject() == false)
					return false;

			return this.Clear();
		}

	/**
	* Reads the collection's properties from its definition node
	*
	* @returns True or false
	**/
		public boolean loadProperties()
		{
			try
			{
				XmlNode definitionNode = this.definition;
				// Without a definition there is nothing to read, and the collection counts as
				// loaded.
				if(definitionNode == null)
					return true;

				this.collectionName = definitionNode.getAttribute("name");
				this.name = this.collectionName;

				// The name attribute is required; its absence throws, and the error is rethrown
				// unchecked.
				if(StringUtils.isEmpty(this.collectionName))
					throw new Exception(this.messages.fetch("SYS_MSG_COLL_NONAME" , "Cannot create a collection with an empty name."));

				// A named connection that cannot be found stops the load with false.
				if(this.allConnectionsValid() == false)
				{
					Utils.logMessage("XOneAndroidFramework", "DataCollection.Load(): Cannot extract connections from collection ".concat(this.collectionName));
					return false;
				}

				// Extract current properties
				String connectionValue = this.CollPropertyValue("connection");

				// A connection property names the connection to use; without one, the
				// application's default is used.
				if(StringUtils.isEmpty(connectionValue)==false)
				{
					this.connectionName = connectionValue;
					this.connection = this.app.getNamedConnection(connectionValue);
				}
				else
					this.connection = this.app.GetConnection();

				// Each flag falls back to the default shown when its property is absent.
				this.loadLayouts = StringUtils.toBoolean(this.CollPropertyValue("load-layouts"), true);
				this.indexed = StringUtils.toBoolean(this.CollPropertyValue("indexed"), false);
				this.checkOwner = StringUtils.toBoolean(this.CollPropertyValue("check-owner"), true);
				this.special = StringUtils.toBoolean(this.CollPropertyValue("special"), false);
				this.stringKeyEnabled = StringUtils.toBoolean(this.CollPropertyValue("stringkey"), false);
				this.loadAllObjects = StringUtils.toBoolean(this.CollPropertyValue("obj-loadall"), true);
				this.isVolatile = StringUtils.toBoolean(this.CollPropertyValue("volatile"), false);
				this.deferredLoad = StringUtils.toBoolean(this.CollPropertyValue("deferred-load"), false);
				this.logSql = StringUtils.toBoolean(this.CollPropertyValue("sql-debug"), false);
				String rawSql = this.CollPropertyValue("userawsql");
				this.useRawSql = StringUtils.toBoolean(rawSql, true);
				// Without an explicit value, the connection's subquery support decides
				if(StringUtils.isEmpty(rawSql) && this.getConnection() != null)
					this.useRawSql = !this.getConnection().getSubqueries();

				this.useSqlParser = StringUtils.toBoolean(this.CollPropertyValue("sql-parser"), true);

				String idfieldname = this.CollPropertyValue("idfieldname");

				// Only an explicit idfieldname changes the id field, and keyType and
				// compoundIdField follow from it.
				if(StringUtils.isEmpty(idfieldname) == false)
				{
					this.idFieldName = idfieldname;
					this.keyType = StringUtils.toBoolean(this.CollPropertyValue("stringkey"),false) ? 1 : 0;

					if(this.idFieldName.contains(","))
						compoundIdField = true;
				}

				String prefix = this.CollPropertyValue("object-prefix");

				if(StringUtils.isEmpty(prefix) == false)
					this.objectPrefix = prefix;

				// The node's filter property becomes the link filter, which leaves filter for
				// scripts.
				this.linkFilter = this.CollPropertyValue("filter");
				this.sort = this.CollPropertyValue("sort");
				this.lookupMacro = this.CollPropertyValue("lookup-macro");

				this.sqlText = this.CollPropertyValue("sql");

				if(StringUtils.isEmpty(this.sqlText) == false)
				{
					// A sentence without spaces is a plain table name
					this.sqlIsTableName = this.sqlText.indexOf(' ')  == -1;
				}

				this.progId = this.CollPropertyValue("progid");
				this.className = this.CollPropertyValue("classname");

				this.parentName = this.CollPropertyValue("inherits");

				// Fix for collection inheriting stuff from itself!
				if(TextUtils.isEmpty(this.parentName) == false)
				{
					if(this.parentName.equals(this.collectionName))
						this.parentName = "";
				}

				String thresholdValue = this.CollPropertyValue("threshold");

				if(!StringUtils.isEmpty(thresholdValue))
					this.threshold = NumberUtils.toInt(thresholdValue);

				String maxRowsValue = this.CollPropertyValue("maxrows");

				if(!StringUtils.isEmpty(maxRowsValue))
					this.maxRows = NumberUtils.toInt(maxRowsValue);

				// objname defaults to the collection name, except in special collections.
				this.objectName = this.CollPropertyValue("objname");

				if(StringUtils.isEmpty(this.objectName) && this.special == false)
					this.objectName = this.collectionName;

				this.updateObject = this.CollPropertyValue("updateobj");

				// hasXlat comes from the parent, or from any prop with an xlat attribute.
				if(this.getParentCollection() != null)
					this.hasXlat = this.getParentCollection().getHasXlatProperties();

				if(this.hasXlat==false)
				{
					XmlNodeList xlatProps = this.GetNodeList("prop", "xlat", null, true);

					if(xlatProps.count() > 0)
						this.hasXlat = true;
				}

				// Collect formula and bit fields
				XmlNodeList propNodes = this.definition.selectNodesWithFlag("prop", "formula", "", true);
				for(int j = 0; j < propNodes.count(); ++j)
				{
					XmlNode propNode = propNodes.get(j);
					this.formulaFields.add(propNode.getAttribute("name"));
				}

				propNodes =  this.definition.selectNodesWithFlag("prop", "bit", "", true);
				for(int j = 0; j < propNodes.count(); ++j)
				{
					XmlNode propNode = propNodes.get(j);
					this.bitFields.add(propNode.getAttribute("name"));
				}

				// Include layouts are merged into the definition before the layout or the property
				// list is built from it.
				this.loadIncludeLayouts();

				// With layouts, the view layout is built once, and RebuildLayout also counts the
				// properties; otherwise the property list is counted if it has not been read yet.
				if(isBrowseAllowed())
				{
					if(this.viewLayout == null)
						RebuildLayout();
				}
				else
				if(!this.initialized)
					countProperties();

				// Script includes load last, after the definition is complete.
				this.loadIncludes();
				return true;
			}
			catch(Throwable ex)
			{
				throw rethrow(ex);
			}
		}

		/**
		 * Script PropType: one String argument, otherwise -19131 is thrown.
		 */
		public final String getPropTypeValue(Object[] args)
		{
			checkParamsPresent("PropType", args);
			checkParamCount("PropType", args, 1);

			Object value = args[0];

			if(!(value instanceof String))
			{
				String msg = this.messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}","PropType").replace("{1}","1");
				throw new XoneException(-19131, msg);
			}

			return PropType(value.toString());
		}

	/**
	* Removes the callbacks bound to an event, given by its case-insensitive name
	**/
	@ScriptAllowed
		public void unbind(Object...args)
		{
			Utils.checkArgsNotNull("Unbind", args);
			Utils.checkArgCount("Unbind", args, 2);
			String eventName = StringUtils.asString(args[1],null);
			if(TextUtils.isEmpty(eventName))
				throw new IllegalArgumentException("Unbind".concat("(): Empty event name"));

			eventName = eventName.toLowerCase(Locale.US);

			// No callback in the first place
			Map callbacks = this.eventCallbacks;
			if(callbacks == null)
				return;

			// Nothing to remove
			BindingList cbList = (BindingList)callbacks.get(eventName);

			if(cbList == null)
				return;

			// Delegate to the binding list
			cbList.removeRemovable();
		}

	@ScriptAllowed
		public void unlock()
		{
			Unlock();
		}

	/**
	* Replaces the ##...## macros of a SQL sentence with the current company, user and object values
	**/
		public final String replaceSqlMacros(String sql)
		{
			String result = sql;
			if(!sql.contains("##"))
				return sql;

			boolean hasEntId = sql.contains("##ENTID##");
			String nullClause = " IS NULL";
			// Company and user macros need a current company; without one they stay as they are.
			// Only the "=##X##" forms are replaced. For a company whose SQL id is 12, "=##ENTID##"
			// becomes "=12". An entidcoll list "3,4" gives " IN (3,4) ", while a single value 3
			// gives "=3". Without a user id list the result is " IS NULL", as it is for a current
			// user id of 0.
			if(hasEntId || sql.contains("##ENTIDCOLL##") || sql.contains("##USERID##") || sql.contains("##USERIDCOLL##")
					|| sql.contains("##ENTIDLEVEL##") || sql.contains("##ENTIDOWNER##"))
			{
				XoneDataObject currentCompany = this.app.getCurrentCompany();
				if(currentCompany != null)
				{
					String entIdClause = "=" + currentCompany.getObjectIdForSql(true);
					String entIdCollClause;
					if(!StringUtils.isEmpty(this.app.getEntIdColl()))
					{
						String entIdColl = this.app.getEntIdColl();
						entIdCollClause = entIdColl.indexOf(',') == -1 && entIdColl.indexOf(' ') == -1 ? "=" + entIdColl : " IN (" + entIdColl + ") ";
					}
					else
						entIdCollClause = entIdClause;

					String userIdCollClause = !StringUtils.isEmpty(this.app.getUserIdColl()) ? " IN (" + this.app.getUserIdColl() + ")" : " IS NULL";
					String replaced = StringUtils.replace(StringUtils.replace(StringUtils.replace(sql, "=##ENTID##", entIdClause), "=##ENTIDCOLL##", entIdCollClause), "=##USERIDCOLL##", userIdCollClause);
					if(replaced.contains("##ENTIDLEVEL##"))
					{
						String entIdLevelClause;
						if(!StringUtils.isEmpty(this.app.getEntIdLevel()))
						{
							String entIdLevel = this.app.getEntIdLevel();
							entIdLevelClause = entIdLevel.indexOf(',') == -1 && entIdLevel.indexOf(' ') == -1 ? "=" + entIdLevel
									: " IN (" + entIdLevel + ") ";
						}
						else
							entIdLevelClause = entIdClause;

						replaced = StringUtils.replace(replaced, "=##ENTIDLEVEL##", entIdLevelClause);
					}
					if(replaced.contains("##ENTIDOWNER##"))
					{
						String entIdOwner = this.app.getEntIdOwner();
						replaced = StringUtils.replace(replaced, "=##ENTIDOWNER##", !StringUtils.isEmpty(entIdOwner) ? "=" + entIdOwner : entIdClause);
					}
					// Double quotes become single quotes, and only in this branch.
					String quoted = StringUtils.replace(replaced, "\"", "'");
					long userId = NumberUtils.toLong(currentCompany.readPropertyValue("MAP_IDCURRENTUSER"));
					result = StringUtils.replace(quoted, "=##USERID##", userId == 0L ? " IS NULL" : "=" + userId);
				}
			}
			// ##MID## is filled in only while the connection replicates.
			if(result.contains("##MID##") && this.connection.getIsReplicating())
				result = StringUtils.replace(result, "##MID##", "'" + this.connection.getMID() + "'");

			if(result.contains("##ID##"))
			{
				XoneDataObject current = this.currentObject;
				if(current != null)
				{
					String id = current.getObjectIdForSql(true);
					// An id of "NULL" gives " IS NULL" instead of "=NULL".
					result = StringUtils.replace(result, "=##ID##", !id.equals("NULL") ? "=" + id : nullClause);
				}
			}
			return this.connection.ReplaceCustomOper(this, result, "##BIT##");
		}

		/**
		 * Makes currentItem from the browse's position. A special collection takes the item at
		 * arrayPosition, or none when that is negative. Otherwise an empty or finished recordset
		 * drops the item and returns true. Else the object, reused when loading is deferred and
		 * new otherwise, gets MAP_SYS_ORDER rowNumber-1 and, unless deferred, is loaded from the
		 * row. A failed load returns false; other errors become -10089.
		 */
		public final boolean loadCurrentItem()
		{
			try
			{
				XoneDataObject item = null;
				if(this.special)
				{
					this.currentItem = null;

					// itemCount is taken from items only while it is negative.
					if(this.itemCount < 0L)
						this.itemCount = this.items.size();

					if(this.itemCount != 0L)
					{
						long position = this.arrayPosition;
						if(position >= 0L)
							this.currentItem = this.getItemAt((int)position);
					}

					return true;
				}

				// The current item is only reused when loading is deferred
				boolean needsNewItem = (this.currentItem == null || this.deferredLoad == false);
				boolean isEmpty = false;

				if( this.recordset == null || this.recordset.isEof() )
				{
					isEmpty = true;
					needsNewItem = true;
				}

				if(needsNewItem)
					clearCurrentObject();

				if(isEmpty)
					return true;

				if(!needsNewItem)
					item = this.currentItem;

				if(item == null)
				{
					item = this.createItem(false);

					if(item == null)
					{
						String msg = this.messages.fetch("SYS_MSG_COLL_LOADCURRITEMFAIL_01", "{0} failed. Cannot create new object from collection \'{1}\'").replace("{0}","CXoneDataCollection::LoadCurrentItem").replace("{1}",this.collectionName);
						throw new XoneException(-1818, msg);
					}
				}

				item.SetPropertyValue("MAP_SYS_ORDER", this.rowNumber - 1L);

				if(this.deferredLoad == false)
				{
					if(!item.loadFromRecordSet(this.recordset))
						return false;
				}
				else
				{
					// A deferred item reads its fields from the current row of the recordset.
					this.cacheEnabled = true;
					item.cacheValues = true;
					item.setLoaded(true);
				}

				this.currentItem = item;
				return true;
			}
			catch(XoneException ex)
			{
				throw ex;
			}
			catch(Exception ex)
			{
				String exceptionMessage = ex.getMessage();
				String msg = this.messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}","CXoneDataCollection::LoadCurrentItem");

				if(!TextUtils.isEmpty(exceptionMessage))
					msg+=exceptionMessage;

				throw new XoneException(-10089, ex, msg);
			}
		}

		/**
		 * Script PropVisibility: one String argument, otherwise -19131 is thrown.
		 */
		public final Object getPropVisibilityValue(Object[] args)
		{
			checkParamsPresent("PropVisibility", args);
			checkParamCount("PropVisibility", args, 1);

			Object value = args[0];

			if(!(value instanceof String))
			{
				String msg = this.messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}","PropVisibility").replace("{1}","1");
				throw new XoneException(-19131, msg);
			}

			return PropVisibility(value.toString());
		}

  public String sortOrder;

  public long lastAccessTime;

  public boolean autoLoad;

  public boolean modified;

  /**
   * Carried through the Parcel.
   */
  public final Vector stringNames;

  /**
   * Cleared by Reload.
   */
  public final List pendingItems;

  /**
   * In a clone, the source's formulas that are ExpressionEvaluator instances, by name.
   */
  public final Map formulaCache;

  /**
   * Builds a clone over the source's application and definition. It shares the source's view
   * layout, property nodes, field properties, indexes and parent, waiting until the source has
   * read them, and counts as read at once. When the source tracks formulas, those that are
   * ExpressionEvaluator instances are copied by name. loadProperties is left to the caller, as
   * CreateClone does.
   */
  public XoneDataCollection(XoneDataCollection collection, String copyName, int copyIndex) {
    this(collection.getOwnerApp(), collection.getData(), copyIndex);
    loader = null;
    viewLayout = collection.getViewLayout();
    nodes = collection.getNodes();
    cachedResults = collection.getFieldProperties();
    quotedNames = collection.getIndexes();
    initialized = true;
    parentCollection = collection.getParentCollection();
    this.copyName = copyName;
    if (collection.reloadFormulas()) {
      for (String formulaName : (Set<String>) collection.getFormulas().keySet()) {
        TreeModel formula = (TreeModel) collection.getFormulas().get(formulaName);
        if (formula instanceof ExpressionEvaluator) {
          formulaCache.put(formulaName, formula);
        }
      }
    }
  }

  /**
   * Rebuilds a collection from a Parcel, reading values in exactly the order that writeToParcel
   * writes them, so a change to either side must be made to the other. Items come back, but the
   * key index is empty and no application is set; attachApplication fills both. Fields that are
   * not in the Parcel keep their default values.
   */
  public XoneDataCollection(Parcel parcel) {
    this.instanceId = XoneApplication.nextId();
    this.fields = new Vector<>();
    this.properties = new Hashtable<>();
    this.removedObjects = new ArrayList<>();
    this.formulas = new Hashtable<>();
    this.collectionIndex = parcel.readInt();
    this.collectionName = parcel.readString();
    this.connectionName = parcel.readString();
    this.copyName = parcel.readString();
    this.isDone = parcel.readInt() != 0;
    this.cachedSize = parcel.readLong();
    this.currentRow = parcel.readInt();
    this.currentIndex = parcel.readInt();
    this.parentPropertyCount = parcel.readInt();
    this.browseMode = parcel.readInt();
    this.definition = parcel.readParcelable(TreeNode.class.getClassLoader());
    this.idFieldName = parcel.readString();
    this.flags = parcel.readInt();
    this.items = new Vector<>(ParcelHelper.readList(parcel, XoneDataObject.CREATOR));
    this.itemsByKey = new Hashtable<>();
    this.macros = parcel.readParcelable(ExecutionContext.class.getClassLoader());
    this.variables = parcel.readParcelable(ExecutionContext.class.getClassLoader());
    this.stringNames = new Vector<>(ParcelHelper.readStringList(parcel));
    this.cache2 = new Hashtable<>();
    this.nodes = parcel.readParcelable(NodeList.class.getClassLoader());
    this.addedObjects = new ArrayList<>();
    this.pendingItems = new ArrayList<>();
    this.formulaCache = new Hashtable<>();
  }

  /**
   * The flag is ignored.
   */
  @Override
  public String NodePropertyValue(String nodeName, String propertyName, String propertyKey, boolean flag) {
    return NodePropertyValue(nodeName, propertyName, propertyKey);
  }

  /**
   * The flag is ignored.
   */
  @Override
  public String FieldPropertyValue(String fieldName, String propertyName, boolean flag) {
    return FieldPropertyValue(fieldName, propertyName);
  }

  /**
   * Writes in the order the Parcel constructor reads; items are written as a typed list of their
   * own Parcelable form.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(collectionIndex);
    dest.writeString(collectionName);
    dest.writeString(connectionName);
    dest.writeString(copyName);
    dest.writeInt(isDone?1:0);
    dest.writeLong(cachedSize);
    dest.writeInt(currentRow);
    dest.writeInt(currentIndex);
    dest.writeInt(parentPropertyCount);
    dest.writeInt(browseMode);
    dest.writeParcelable(definition,flags);
    dest.writeString(idFieldName);
    dest.writeInt(this.flags);
    dest.writeTypedList(items);
    dest.writeParcelable(macros,flags);
    dest.writeParcelable(variables,flags);
    dest.writeStringList(stringNames);
    dest.writeParcelable(nodes,flags);
  }

  // Replaces an include-layout node with the nodes of the layout it refers to,
  // handing its group and frame down to them.
  public final XmlNode flattenIncludeLayout(XmlNode node, XmlNode parent) {
    XmlNode parentNode = parent;
    String includeGroup = node.getAttribute("group");
    String includeFrame = node.getAttribute("frame");
    XmlNode layout = app.loadIncludeLayout(node).getXmlNode();
    XmlNodeList layoutNodes = layout.getChildNodes();
    // Nodes without a group or frame take the include node's ones. A nested include-layout is
    // flattened recursively and continues the chain. Every other node is placed in the definition
    // against parentNode, which starts at the include node and then follows the last node placed;
    // that last node is returned.
    if (layoutNodes.count() > 0) {
      int count = layoutNodes.count();
      for (int i = 0;i < count;i++) {
        if (parentNode==null) parentNode = node;
        XmlNode rnode = layoutNodes.get(i);
        String nodeName = rnode.getName();

        if ((nodeName.compareTo("prop")==0) ||
            (nodeName.compareTo("frame")==0) ||
            (nodeName.compareTo("include-layout")==0)) {
          String propGroup = rnode.getAttribute("group");
          String propFrame = rnode.getAttribute("frame");

          if ((TextUtils.isEmpty(propGroup)) && (!TextUtils.isEmpty(includeGroup)))
            rnode.setAttribute("group", includeGroup);

          if ((TextUtils.isEmpty(propFrame)) && (!TextUtils.isEmpty(includeFrame)))
            rnode.setAttribute("frame", includeFrame);

        }

        if (nodeName.compareTo("include-layout") == 0) {
          parentNode = flattenIncludeLayout(rnode, parentNode);
          layout.hasChild(rnode);
        }else{
          rnode.removeChild(definition);
          definition.replaceChild(rnode, parentNode);
          parentNode = rnode;
        }
      }
      definition.hasChild(node);
    }
    return parentNode;
  }

  /**
   * Flattens every include-layout node of the definition, each starting a new chain.
   */
  public final void loadIncludeLayouts() {
    XmlNodeList includeLayoutNodes = definition.getElementsByName("include-layout");
    if (includeLayoutNodes.count() > 0) {
      Iterator iterator = includeLayoutNodes.iterator();
      while (iterator.hasNext()) {
        flattenIncludeLayout((XmlNode) iterator.next(), null);
      }
    }
  }

  /**
   * Loads the script files named by include nodes, each path once per call. The encoding defaults
   * to ISO-8859-1 and the language to the application's default. JavaScript files are included
   * with a context of their own; other languages go through the application's include loader, and
   * a failure there throws.
   */
  public final void loadIncludes() {
    String language;
    String encoding;
    Hashtable<String, String> fileNames = new Hashtable<>();
    XmlNodeList nodes = definition.getElementsByName("include");
    for (int i = 0; i < nodes.count(); i++) {
      XmlNode includeNode = nodes.get(i);
      String includeFile = includeNode.getAttribute("file");
      // A leading "/" or "\" is dropped, so the path resolves through normalizePath.
      if (includeFile.startsWith("/") || includeFile.startsWith("\\")) {
        includeFile = Utils.normalizePath(includeFile.substring(1), true);
      }
      language = includeNode.getAttribute("language");
      encoding = includeNode.getAttribute("encoding");
      boolean delayCompilation = StringUtils.parseBoolean(includeNode.getAttribute("delay-compilation"), false);

      boolean compile = StringUtils.parseBoolean(includeNode.getAttribute("compile"), true);

      if (TextUtils.isEmpty(encoding)) {
        encoding = "ISO-8859-1";
      }
      if (StringUtils.isEmpty(language)) {
        language = app.getDefaultScriptLanguage();
      }
      if (!fileNames.containsKey(includeFile)) {
        if (language.compareToIgnoreCase("javascript") == 0) {
          getOwnerApp().includeJavascript(includeFile, encoding, delayCompilation, compile, new QueryParams(this));
        } else if (app.loadVbsIncludeFile(includeFile, null, language, encoding) == null) {
          throw new IllegalArgumentException("Cannot load include file " + includeFile);
        }
        fileNames.put(includeFile, includeFile);
      }
    }
  }

  /**
   * Script PropertyGroup: one String argument, otherwise -19131 is thrown.
   */
  public final String propertyGroupFromArgs(Object[] args) {
    checkParamsPresent("PropertyGroup", args);
    checkParamCount("PropertyGroup", args, 1);
    Object arg = args[0];
    if (arg instanceof String) {
      return PropertyGroup(arg.toString());
    }
    throw new XoneException(-19131, messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "PropertyGroup").replace("{1}", "1"));
  }

  /**
   * Script PropertyTitle: one String argument, otherwise -19130 is thrown.
   */
  public final String propertyTitleFromArgs(Object[] args) {
    checkParamsPresent("PropertyTitle", args);
    checkParamCount("PropertyTitle", args, 1);
    Object arg = args[0];
    if (arg instanceof String) {
      return PropertyTitle(arg.toString());
    }
    throw new XoneException(-19130, messages.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "PropertyTitle").replace("{1}", "1"));
  }

  /**
   * Script PropertyName: one argument, converted to an index.
   */
  public final String propertyNameFromArgs(Object[] args) {
    checkParamsPresent("PropertyName", args);
    checkParamCount("PropertyName", args, 1);
    return PropertyName(NumberUtils.toInt(args[0]));
  }

  /**
   * Develops any value into SQL text through the connection, with quoting on.
   */
  public String formatDateValue(Object value) {
    return developValue(value, true);
  }

  /**
   * Script Reload: one or two arguments, an XML node or its wrapper plus an optional force flag; a
   * null node or another type throws.
   */
  public final boolean reloadFromArgs(Object[] args) {
    XmlNode node;
    Utils.checkArgsNotNull("Reload", args);
    Utils.checkArgRange("Reload", args, 1, 2);
    Object obj = Utils.getObjectArg(args, 0, null);
    boolean force = Utils.getBooleanArg(args, 1, false);
    if (obj==null) {
      throw new NullPointerException("Reload" + "(): Empty XML node argument");
    }
    if (obj instanceof TreeNode) {
      node = (TreeNode)obj;
    } else if (obj instanceof XoneXmlObjectWrapper) {
      XoneXmlObjectWrapper wrapper = (XoneXmlObjectWrapper)obj;
      node = wrapper.getNode();
    } else {
      throw new IllegalArgumentException("Reload" + "(): Invalid parameter of type " + args[0].getClass().getSimpleName());
    }
    return Reload(node, force);
  }

  @ScriptAllowed
  public boolean reload(Object... args) {
    return reloadFromArgs(args);
  }

  /**
   * Runs an action under a node path: the action child found by name, or the node's action child
   * when no name is given. Actions of type runscript, the default, run their scripts with the
   * parameters and return the result. Other types, or a missing node or action, give null, which
   * is noted on standard output when SQL debugging is on.
   */
  @Override
  public Object ExecuteCollAction(String nodePath, String action, Object[] params) {
    if (!StringUtils.isEmpty(nodePath)) {
      XmlNode node = GetNode(nodePath);
      if (node != null) {
        String typeAction;
        XmlNode actionNode ;
        if (!StringUtils.isEmpty(action)) {
          actionNode = node.createChildElement("action", "name", action);
        } else {
          actionNode = node.createTextNode("action");
        }
        if (actionNode != null) {
          typeAction = NodeUtils.getAttribute(actionNode, "type");
          if (StringUtils.isEmpty(typeAction)) typeAction = "runscript";

          if (typeAction.equals("runscript")) return DoRunScript(actionNode, params);

        }else
          if (logSql) System.out.println("Colección '"+getName()+"' ExecuteCollAction"+
                  " no encuentra el nodo action[name='"+(StringUtils.isEmpty(action)?"":action)+"']");

      }else
        if (logSql) System.out.println("Colección '"+getName()+"' ExecuteCollAction no encuentra el nodo '"+nodePath+"'");
    }
    return null;
  }

  @Override
  public Object ExecuteCollAction(String nodePath) {
    return ExecuteCollAction(nodePath, null);
  }

  /**
   * Reloads from a definition node. The same node without force changes nothing. Otherwise macros,
   * caches, the property list and the positions are reset, the application's property caches for
   * the collection are cleared, and the properties are loaded again.
   */
  @Override
  public boolean Reload(XmlNode node, boolean force) {
    if ((!force) && definition.equals(node)) {
      return true;
    } else {
      this.definition = node;
      pendingItems.clear();
      cache2.clear();
      this.addedObjects.clear();
      this.macros.clear();
      this.nodes.clear();
      this.currentRow = -1;
      this.currentIndex = -1;
      this.cachedSize = -1;
      this.initialized = false;
      this.viewLayout = null;
      this.app.ClearCollPropValueCache(this.collectionName);
      return loadProperties();
    }
  }

  /**
   * Stores a persisted index of the items' given fields under the given name, in mode 0.
   */
  @ScriptAllowed
  public void createPersistData(String name, String... fields) {
    CollectionSorter.storeIndex(app.getContext(), app.getApplicationName(), name, this, fields, items, 0);
  }

  @ScriptAllowed
  public void createSearchIndex(String[] fieldNames) {
    createSearchIndex(getName(), fieldNames);
  }

  /**
   * Narrows items by a search of the named index. Empty text restores the saved full list when one
   * exists. Otherwise the full list is saved once, and items become the saved entries at the
   * indexes the search returns: matches [2,0] give the third entry and then the first. Indexes out
   * of range are skipped.
   */
  @ScriptAllowed
  public void doSearch(String indexName, String text) {
    if (TextUtils.isEmpty(text)&&deletedObjects!=null) {
      items.clear();
      items = new Vector<>(deletedObjects);
      return;
    }
    List<Integer> matches = CollectionSorter.search(app.getContext(), app.getApplicationName(), indexName, text);
    if (deletedObjects==null) deletedObjects = new Vector<>(items);
    items.clear();
    for (Integer i : matches) {
      if (i >= 0 && i < deletedObjects.size()) {
        items.add((XoneDataObject)deletedObjects.get(i));
      }
    }
  }

  @Override
  @ScriptAllowed
  public XoneApplication getOwnerApp() {
    return app;
  }

  @Override
  @ScriptAllowed
  public XoneDataObject getCurrentItem() {
    return currentItem;
  }

  /**
   * The binding list for the key, or null.
   */
  @Override
  public BindingList getEventCallback(String objectName) {
    if (eventCallbacks!=null&&eventCallbacks.containsKey(objectName)) {
      return (BindingList) eventCallbacks.get(objectName);
    }
    return null;
  }

  /**
   * The owner object set by setCurrentObject.
   */
  @Override
  @ScriptAllowed
  public XoneDataObject getOwnerObject() {
    return currentObject;
  }

  /**
   * Null for a macro that has not been set.
   */
  @Override
  @ScriptAllowed
  public String getMacro(String macroName) {
    if (!macros.containsKey(macroName)) {
      return null;
    }
    return (String) macros.get(macroName);
  }

  /**
   * Null is stored as "". Changing a macro named in the built SQL drops the row-id matcher, so it
   * is rebuilt with the new value.
   */
  @Override
  @ScriptAllowed
  public void setMacro(String macroName, String macroValue) {
    if (macroValue == null) {
      macroValue = "";
    }
    macros.put(macroName, macroValue);
    if (formulaCache2!=null&&accessString.contains(macroName)) {
      formulaCache2 = null;
    }
  }

  /**
   * The definition's nodes of that name, or the parent's when the definition has none.
   */
  @Override
  public XmlNodeList GetNodeList(String path) {
    XmlNodeList tmpNodes;
    tmpNodes = definition.getElementsByName(path);
    if ((tmpNodes==null||tmpNodes.count()==0)&&!StringUtils.isEmpty(parentName)) {
      try {
        XoneDataCollection xonecol = getParentCollection();
        if (xonecol!=null) tmpNodes = xonecol.GetNodeList(path);
      } catch (Exception e){
        e.printStackTrace();
      }
    }
    return tmpNodes;
  }

  /**
   * Nodes matching the name and attribute, own ones first. When there are own nodes, each of the
   * parent's is added unless one with the same key (id for groups, name otherwise) is already
   * present: own A with parent A and B gives own A, then B. Without own nodes the parent's list is
   * used.
   */
  @Override
  public XmlNodeList GetNodeList(String name, String attr, String value) {
    XmlNodeList tmpNodes = definition.selectNodesNs(name, attr, value);
    if (TextUtils.isEmpty(parentName)) {
      return tmpNodes;
    }
    if (tmpNodes!=null&&tmpNodes.count()!=0) {
      // Add the parent's nodes that are not overridden here
      try {
        XoneDataCollection xonecol = getParentCollection();
        if (xonecol!=null) {
          XmlNodeList parentNodes = xonecol.GetNodeList(name, attr, value);
          if (parentNodes!=null) {
            String keyAttr = name.equals("group") ? "id" : "name";
            for (int i = 0; i < parentNodes.count(); i++) {
              if (!tmpNodes.containsMatch(name, keyAttr, StringUtils.safeString(parentNodes.get(i).getAttribute(keyAttr)))) {
                tmpNodes.add(parentNodes.get(i));
              }
            }
          }
        }
      } catch (Exception e){
        e.printStackTrace();
      }
      return tmpNodes;
    }
    try {
      XoneDataCollection xonecol = getParentCollection();
      if (xonecol!=null) tmpNodes = xonecol.GetNodeList(name, attr, value);
    } catch (Exception e){
      e.printStackTrace();
    }
    return tmpNodes;
  }

  /**
   * As createPersistData, but in mode 1.
   */
  @ScriptAllowed
  public void createSearchIndex(String indexName, String[] fieldNames) {
    CollectionSorter.storeIndex(app.getContext(), app.getApplicationName(), indexName, this, fieldNames, items, 1);
  }

  /**
   * The index is cast to int.
   */
  @Override
  @ScriptAllowed
  public XoneDataObject get(long index) {
    return getItemAt((int) index);
  }

  @ScriptAllowed
  public XoneDataObject getObject(int i) {
    return getItemAt(i);
  }

  @ScriptAllowed
  public XoneDataObject getObject(String key) {
    return getObjectByKey(key);
  }

  /**
   * Only the first argument is used.
   */
  @ScriptAllowed
  public XoneDataObject get(Object... objects) {
    return getObject(objects[0]);
  }

  @ScriptAllowed
  public XoneDataObject getObject(IXoneObject obj) {
    return getObjectFromOwner(obj);
  }

  /**
   * Removes the object indexed under the key from items, the index and the eviction queue. An
   * unknown key changes nothing else, but it still discards the saved sort list and clears the
   * cache flag, and returns true.
   */
  @Override
  public boolean RemoveItem(String key) {
    if (this.deletedObjects != null) {
      deletedObjects.removeAllElements();
      deletedObjects = null;
    }
    XoneDataObject obj = null;
    if (itemsByKey.containsKey(key)) {
      obj = (XoneDataObject) itemsByKey.get(key);
      itemsByKey.remove(key);
    }
    if (obj != null) {
      items.removeElement(obj);
      groupNodes.removeElement(obj);
    }
    if (this.browsing) {
      this.cachedSize = this.items.size();
    }
    this.cacheEnabled2 = false;
    return true;
  }

  /**
   * An index out of range counts as done.
   */
  @Override
  public boolean DeleteItem(int i) {
    if (i >= 0 && i < items.size()) {
      XoneDataObject obj = (XoneDataObject) items.elementAt(i);
      // Browsing removes the item directly, without setUpdating or deleting its row.
      if (browsing) {
        return RemoveItem(i);
      }
      obj.setUpdating(isDone);
      // An item whose row is not deleted is kept, and false is returned.
      if (!obj.deleteObject()) {
        return false;
      }
      return RemoveItem(i);
    }
    return true;
  }

  /**
   * The definition's matching node, else the parent's; null without a definition.
   */
  @Override
  public XmlNode GetNode(String nodeName, String attrName, String attrValue) {
    XmlNode tmpNode;
    if (definition==null) return null;
    tmpNode = definition.createChildElement(nodeName, attrName, attrValue);
    if (tmpNode==null&&!StringUtils.isEmpty(parentName)) {
      try {
        XoneDataCollection xonecol = getParentCollection();
        if (xonecol!=null) tmpNode = xonecol.GetNode(nodeName, attrName, attrValue);
      } catch (Exception e){
        e.printStackTrace();
      }
    }
    return tmpNode;
  }

  /**
   * Fills the collection from a script array, taking every key.
   */
  @ScriptAllowed
  public XoneDataCollection loadFromJson(NativeArray json) throws JSONException {
    if (json == null) {
      throw new IllegalArgumentException(("loadFromJson" + "(): Empty value"));
    }
    return loadFromJsonInternal(json, false);
  }

  /**
   * strictMode in the options object keeps only the fields that have a declared type.
   */
  @ScriptAllowed
  public XoneDataCollection loadFromJson(NativeArray json, NativeObject obj) throws JSONException {
    if (json == null) {
      throw new IllegalArgumentException(("loadFromJson" + "(): Empty value"));
    }
    return loadFromJsonInternal(json, ScriptObjectUtils.getBoolean(obj, "strictMode", false));
  }

  @ScriptAllowed
  public void bind(Object... objects) {
    bind(false, objects);
  }

  // Bits 1 and 2 move a date to the start of its day, bit 4 to its end;
  // bit 8 strips the quotes from the result.
  @Override
  public String variantToString(Object obj, int dateFlags) {
    // Develops a value into SQL text. A Calendar is cloned before its time changes, so the
    // caller's value is not altered.
    Calendar calendar = null;
    boolean dropMidnight = false;
    if ((obj instanceof Date) || (obj instanceof Calendar)) {
      if (dateFlags != 0) {
        if (obj instanceof Calendar) {
          calendar = (Calendar) ((Calendar) obj).clone();
          obj = calendar;
        } else {
          calendar = CalendarUtils.toCalendar(obj);
          obj = calendar;
        }
        // Bits 1 and 2 win over bit 4, so dateFlags = 5 gives the start of the day, not the end.
        // Only bit 1 asks for the " 00:00:00" suffix to be dropped. For example, dateFlags = 9 moves
        // the date to midnight and strips the quotes.
        if ((dateFlags & 3) != 0) {
          // A Date is rejected here only when a time bit is set. With dateFlags = 8 the converted
          // value goes on unchecked.
          if (obj==null) {
            throw new IllegalArgumentException("Empty date value passed to VariantToString");
          }
          calendar.set(Calendar.HOUR_OF_DAY, 0);
          calendar.set(Calendar.MINUTE, 0);
          calendar.set(Calendar.SECOND, 0);
          dropMidnight = (dateFlags & 1) != 0;
        } else if ((dateFlags & 4) != 0) {
          if (obj==null) {
            throw new IllegalArgumentException("Empty date value passed to VariantToString");
          }
          calendar.set(Calendar.HOUR_OF_DAY, 23);
          calendar.set(Calendar.MINUTE, 59);
          calendar.set(Calendar.SECOND, 59);
        }
      }
    }
    // The connection develops the adjusted value; dropping midnight removes a trailing "
    // 00:00:00".
    String devValue = this.getConnection().DevelopObjectValue(obj);
    if (dropMidnight) {
      devValue = StringUtils.removeSuffix(devValue, " 00:00:00");
    }
    return (dateFlags & 8) != 0 ? Utils.stripQuotes(devValue) : devValue;
  }

  /**
   * As variantToString, but the value is developed with the given date format.
   */
  @Override
  public String variantToString(Object obj, int dateFlags, String dateFormat) {
    Calendar calendar = null;
    boolean dropMidnight = false;
    if ((obj instanceof Date) || (obj instanceof Calendar)) {
      if (dateFlags != 0) {
        if (obj instanceof Calendar) {
          calendar = (Calendar) ((Calendar) obj).clone();
          obj = calendar;
        } else {
          calendar = CalendarUtils.toCalendar(obj);
          obj = calendar;
        }
        if ((dateFlags & 3) != 0) {
          if (obj==null) {
            throw new IllegalArgumentException("Empty date value passed to VariantToString");
          }
          calendar.set(Calendar.HOUR_OF_DAY, 0);
          calendar.set(Calendar.MINUTE, 0);
          calendar.set(Calendar.SECOND, 0);
          dropMidnight = (dateFlags & 1) != 0;
        } else if ((dateFlags & 4) != 0) {
          if (obj==null) {
            throw new IllegalArgumentException("Empty date value passed to VariantToString");
          }
          calendar.set(Calendar.HOUR_OF_DAY, 23);
          calendar.set(Calendar.MINUTE, 59);
          calendar.set(Calendar.SECOND, 59);
        }
        // The default format applies only to a date with nonzero dateFlags. Other values pass
        // dateFormat through as given, even when it is empty.
        if (TextUtils.isEmpty(dateFormat)) {
          dateFormat = "yyyy-MM-dd HH:mm:ss";
        }
      }
    }
    String devValue = this.getConnection().DevelopObjectValue(obj, dateFormat, false);
    if (dropMidnight) {
      devValue = StringUtils.removeSuffix(devValue, " 00:00:00");
    }
    return (dateFlags & 8) != 0 ? Utils.stripQuotes(devValue) : devValue;
  }

  /**
   * Expands the current-date macros: ##NOW_TIME## becomes the date and time now, and
   * ##NOW_NOTIME## and ##NOW## become today with the time cleared, each developed as a quoted SQL
   * value. Text without "##" is returned as it is.
   */
  public final String expandNowMacros(String value) {
    if (StringUtils.isEmpty(value)) {
      return value;
    } else if (!value.contains("##")) {
      return value;
    } else {
      String result = value;
      if (value.contains("##NOW")) {
        Calendar now = Calendar.getInstance();
        if (value.contains("##NOW_TIME##")) {
          result = StringUtils.replace(result, "##NOW_TIME##", this.formatDateValue(now));
        }
        if (result.contains("##NOW")) {
          CalendarUtils.clearTime(now);
          String formattedNow = this.formatDateValue(now);
          if (result.contains("##NOW_NOTIME##")) {
            result = StringUtils.replace(result, "##NOW_NOTIME##", formattedNow);
          }
          if (result.contains("##NOW##")) {
            result = StringUtils.replace(result, "##NOW##", formattedNow);
          }
        }
      }
      return result;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

    // ------------------------------------------------------------------
    // Accessors of the collection's definition and state. The name, the SQL and the flags are
    // those that loadProperties reads from the collection's node.

    @Override
    @ScriptAllowed
    public String getName() {
        return collectionName;
    }

    @Override
    public String getDefaultMethod() {
        return "Item";
    }

    @Override
    public activitysupport.ExecutionContext getScope() {
        return app.getScope();
    }

    public XoneConnectionData getConnection() {
        // A collection loaded before its connection was registered takes it once it exists.
        if (connection == null) connection = app.getNamedConnection(connectionName);
        return connection;
    }

    @Override
    @ScriptAllowed
    public String getFilter() {
        return filter;
    }

    @Override
    @ScriptAllowed
    public String getLinkFilter() {
        return linkFilter;
    }

    @Override
    @ScriptAllowed
    public String getSort() {
        return sort;
    }

    @Override
    @ScriptAllowed
    public boolean getFull() {
        return full;
    }

    @Override
    @ScriptAllowed
    public String getDevelopedFilter() {
        return EvaluateAllMacros(getFilter(), false);
    }

    @Override
    @ScriptAllowed
    public String getDevelopedLinkFilter() {
        return EvaluateAllMacros(getLinkFilter(), false);
    }

    /**
     * The collection's SQL: the one built last, else the sql property of its node. A connection
     * that does outer joins reads the linked fields in it (objects restore them only where it
     * does not): each linkedto field joins its mapcol collection on mapfld.
     */
    @ScriptAllowed
    public String getAccessString() {
        String sql = StringUtils.isEmpty(accessString) ? sqlText : accessString;
        XmlNodeList links = GetNodeList("prop", "linkedto", null, true);
        if (StringUtils.isEmpty(sql) || links == null || links.count() == 0 || !getConnection().IsOuterJoinSupported()) {
            return sql;
        }
        // Example: a linked CLIENT_NAME field (linkedto IDCLIENT, linkedfield NAME), whose
        // IDCLIENT maps on ID, gives SELECT * FROM (SELECT rrss.*, m1.NAME AS CLIENT_NAME FROM
        // (<sql>) rrss LEFT OUTER JOIN (<mapped sql>) m1 ON m1.ID=rrss.IDCLIENT). Fields linked
        // through the same field share one join.
        StringBuilder fields = new StringBuilder("SELECT rrss.*");
        StringBuilder joins = new StringBuilder(" FROM (" + sql + ") rrss");
        List<String> joined = new ArrayList<>();
        for (int i = 0; i < links.count(); i++) {
            XmlNode link = links.get(i);
            String linkedTo = NodeUtils.getAttribute(link, "linkedto");
            String linkedField = NodeUtils.getAttribute(link, "linkedfield");
            String mapField = FieldPropertyValue(linkedTo, "mapfld");
            XoneDataCollection mapped = app.GetCollection(FieldPropertyValue(linkedTo, "mapcol"));
            // Bit fields are skipped, as are links that lack a linked field, a mapfld, a mapped
            // collection or that collection's sql.
            if (!StringUtils.isEmpty(NodeUtils.getAttribute(link, "bit")) || StringUtils.isEmpty(linkedField)
                    || StringUtils.isEmpty(mapField) || mapped == null || StringUtils.isEmpty(mapped.sqlText)) {
                continue;
            }
            if (!joined.contains(linkedTo)) {
                joined.add(linkedTo);
                joins.append(" LEFT OUTER JOIN (").append(mapped.sqlText).append(") m").append(joined.size())
                        .append(" ON m").append(joined.size()).append('.').append(mapField).append("=rrss.").append(linkedTo);
            }
            fields.append(", m").append(joined.indexOf(linkedTo) + 1).append('.').append(linkedField)
                    .append(" AS ").append(NodeUtils.getAttribute(link, "name"));
        }
        return joined.isEmpty() ? sql : "SELECT * FROM (" + fields + joins + ")";
    }

    @ScriptAllowed
    public String getDevelopedAccessString() {
        return EvaluateAllMacros(getAccessString(), false);
    }

    /** Macros expanded in the text, as EvaluateAllMacros does. */
    public String evaluateMacros(String text) {
        return EvaluateAllMacros(text, false);
    }

    @ScriptAllowed
    public int getMacroCount() {
        return macros.size();
    }

    /**
     * Counts the collection's own prop nodes, or the parent's when the definition has none.
     */
    @Override
    @ScriptAllowed
    public int getPropertyCount() {
        return GetNodeList("prop").count();
    }

    @Override
    @ScriptAllowed
    public String getIdFieldName() {
        return idFieldName;
    }

    public int getIdFieldType() {
        return idFieldType;
    }

    @ScriptAllowed
    public boolean isBrowsing() {
        return browsing;
    }

    /** Whether the keys of the collection's objects are text (the stringkey property). */
    @ScriptAllowed
    public boolean isStringKey() {
        return stringKey || stringKeyEnabled;
    }

    public boolean hasStringIds() {
        return isStringKey();
    }

    public boolean hasStringKey() {
        return isStringKey();
    }

    public boolean isStringIdField() {
        return isStringKey();
    }

    /** The objects that the collection holds now. */
    @Override
    @ScriptAllowed
    public int getCount() {
        return items.size();
    }

    @ScriptAllowed
    public boolean getMultipleKey() {
        return multipleKey;
    }

    @Override
    @ScriptAllowed
    public int getGroupCount() {
        return GetNodeList("group").count();
    }

    @ScriptAllowed
    public long getBrowseLength() {
        return browseLength;
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    /** The table or view that saves write to: the updateobj property, else the object name. */
    public String getUpdateObjectName() {
        return StringUtils.isEmpty(updateObject) ? getObjectName() : updateObject;
    }

    @Override
    public String getFixedUpdateObjectName() {
        return getConnection().FixObjectName(getUpdateObjectName());
    }

    public String getTableName() {
        return getObjectName();
    }

    /** The row id column of the collection's connection. */
    public String getRowIdColumnName() {
        return getConnection().getRowIdFieldName();
    }

    /**
     * The definition, or the node given at construction when there is no definition.
     */
    @Override
    public XmlNode getProperties() {
        return definition != null ? definition : node;
    }

    @Override
    public XmlNode getData() {
        return getProperties();
    }

    @Override
    public ViewLayout getViewLayout() {
        return viewLayout;
    }

    @Override
    public Map getFormulas() {
        return formulas;
    }

    /** Whether the collection has formulas that its objects must track. */
    public boolean reloadFormulas() {
        return hasFormulas || !formulas.isEmpty();
    }

    @Override
    public boolean getHasXlatProperties() {
        return hasXlat;
    }

    @Override
    @ScriptAllowed
    public Object getVariables(String name) {
        return variables.get(name);
    }

    @Override
    public BindingList getEventCallback(String name, String app) {
        return getEventCallback(name);
    }

    /**
     * Either read-only flag makes the collection read-only.
     */
    public boolean isReadOnly() {
        return readOnly || readOnlyFlag;
    }

    public boolean isAggregated() {
        return isAggregate;
    }

    /** Whether the collection logs its SQL (the sql-debug property). */
    public boolean isSqlLogEnabled() {
        return logSql;
    }

    public boolean isLoggingEnabled() {
        return logSql;
    }

    public boolean isDebugEnabled() {
        return logSql;
    }

    public boolean isDebugLogEnabled() {
        return logSql;
    }

    // ------------------------------------------------------------------
    // The script entry points and helpers under the names that Invoke and the other callers use.

    public Object invokeItem(Object[] args) {
        return get(args);
    }

    /** CollPropertyValue(name): a property of the collection's node. */
    public Object invokeCollPropertyValue(Object[] args) {
        checkParams("CollPropertyValue", args);
        checkParamCount("CollPropertyValue", args, 1);
        return CollPropertyValue(StringUtils.asString(args[0]));
    }

    public Object invokeCreateObject(Object[] args) {
        return createObject(args);
    }

    public Object invokeAddItem(Object[] args) {
        return addItem(args);
    }

    public Object invokeDeleteItem(Object[] args) {
        return deleteItem(args);
    }

    /** ExecuteSqlString(sql): runs the statement, its macros expanded, on the collection's connection. */
    public Object invokeExecuteSqlString(Object[] args) {
        checkParams("ExecuteSqlString", args);
        checkParamCount("ExecuteSqlString", args, 1);
        return getConnection().ExecuteSqlString(EvaluateAllMacros(StringUtils.asString(args[0]), false));
    }

    /** FindObject(condition): the first object that meets the SQL condition. */
    public Object invokeFindObject(Object[] args) {
        checkParams("FindObject", args);
        checkParamCount("FindObject", args, 1);
        return findFirstObject(StringUtils.asString(args[0]));
    }

    /** Group(index): the name of the group at that index. */
    public Object invokeGroup(Object[] args) {
        checkParams("Group", args);
        checkParamCount("Group", args, 1);
        return Group(NumberUtils.toInt(args[0]));
    }

    public String getPropVisibility(Object[] args) {
        return StringUtils.asString(getPropVisibilityValue(args));
    }

    public Object startBrowseVbs(Object[] args) {
        return startBrowseFromScript(args);
    }

    public Object removeItemVbs(Object[] args) {
        return removeItemFromScript(args);
    }

    public Object variantToStringVbs(String name, Object[] args) {
        return variantToStringFromScript(name, args);
    }

    public Object wrapSwapItemsVbs(Object[] args) {
        return wrapSwapItems(args);
    }

    public Object doSearchVbs(Object[] args) {
        return doSearchFromScript(args);
    }

    public Object setConnectionString(Object[] args) {
        return setCnnStringFromScript(args);
    }

    public void checkParamsPresent(String name, Object[] args) {
        checkParams(name, args);
    }

    public boolean fieldExists(String fieldName) {
        return FieldExists(fieldName);
    }

    public XoneDataObject findObject(Object keyValue) {
        return getObject(keyValue);
    }

    /** Collects the collection's prop nodes into nodes, the list that the layout and PropertyName read. */
    public int countProperties() {
        final XmlNodeList props = GetNodeList("prop");
        final NodeList list = new NodeList();
        // Takes the collection's own prop nodes, or the parent's when the definition has none.
        for (int i = 0; props != null && i < props.count(); i++) {
            list.add(props.get(i));
        }
        nodes = list;
        // The definition's properties are read: getNodes, getIndexes and getFieldProperties (and a clone) may use them.
        initialized = true;
        return nodes.count();
    }

    public String embedFiltersDefault(String filterText) {
        return embedFilters(filterText);
    }

    public String formatSortOrder(String sortOrder) {
        return normalizeOrderBy(sortOrder);
    }

    public String developValue(Object value, boolean quote) {
        return developObjectValue(value, quote);
    }

    /** The row id of the current object, or null without one. */
    public String getCurrentRowId() {
        XoneDataObject current = getCurrentItem();
        return current == null ? null : StringUtils.asString(current.get(getRowIdColumnName()));
    }

    /** A new row id from the collection's connection. */
    public String generateRowId() {
        return getRowId();
    }

    public String getNewRowId() {
        return generateRowId();
    }

    public long getRowCount() {
        return getTotalCount();
    }

    public NodeList getNodes() {
        return waitAndGetNodes();
    }

    public Object getVariableAt(int index) {
        // Positions follow the enumeration order of the variables' keys; a position past the end
        // gives null.
        int i = 0;
        for (Enumeration e = variables.keys(); e.hasMoreElements(); i++) {
            Object name = e.nextElement();
            if (i == index) {
                return variables.get(name);
            }
        }
        return null;
    }

    public String buildKeyCondition(String keyValue) {
        // The key condition is used as given.
        return keyValue;
    }

    public String buildFilter(boolean includeWhere) {
        return buildWhereSql(includeWhere);
    }

    /** Drops the item that browsing stands on (not the owner object, which setCurrentObject holds). */
    public void clearCurrentObject() {
        currentItem = null;
    }

    /** Empties the collection: its objects, their index by key and the current item. */
    public boolean clearItems() {
        // Done while holding lock, as is fetchObjectByField's scan. cachedCount returns to -1,
        // which turns eviction off.
        synchronized (lock) {
            items.clear();
            itemsByKey.clear();
            currentIndex = -1;
            selectedIndex = -1;
            cachedCount = -1;
            loadedCount = 0;
            currentItem = null;
        }
        return true;
    }

    public static RuntimeException rethrow$(Throwable e) {
        return ExceptionWrapper.wrap(e);
    }

    public static RuntimeException rethrow(Throwable e) {
        return ExceptionWrapper.wrap(e);
    }

    /** The value of the index-th macro. */
    @Override
    public String getMacro(int index) {
        Object value = macros.getItem(index);
        return value == null ? null : value.toString();
    }

    public XoneDataObject CreateObject(boolean add) {
        return createItem(add);
    }

    /**
     * The object whose field has the value: first among the loaded objects; then, when fetch is
     * set, the first row of the collection's query with that value, added to the collection when
     * add is set.
     */
    public XoneDataObject fetchObjectByField(String fieldName, Object value, boolean fetch, boolean add) {
        String text = StringUtils.asString(value);
        synchronized (lock) {
            // Loaded objects are compared as text, so the value 5 matches a field that holds "5".
            for (Object o : items) {
                XoneDataObject item = (XoneDataObject) o;
                if (TextUtils.equals(StringUtils.asString(item.get(fieldName)), text)) {
                    return item;
                }
            }
        }
        if (!fetch || value == null) {
            return null;
        }
        // The condition uses the qualified field and the developed value, followed by the
        // collection's filters, and is built as findObjects builds its queries.
        String condition = qualifiedFieldName(fieldName) + "=" + getConnection().DevelopObjectValue(value);
        String filterString = buildWhereSql(false);
        if (!StringUtils.isNullOrEmpty(filterString)) {
            condition = condition + " AND (" + filterString + ")";
        }
        String sql;
        if (dirty) {
            sql = "SELECT * FROM " + getAccessString() + " rrss WHERE " + condition;
        } else if (!isAggregate) {
            sql = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + condition;
        } else {
            sql = embedFiltersDefault(condition);
        }
        XoneDataObject found = queryObject(sql, null, isSqlPrefiltered());
        if (found != null && add && !items.contains(found)) {
            AddItem(found);
        }
        return found;
    }

    public XoneDataObject findObjectByField(String fieldName, Object value, boolean fetch, boolean add) {
        return fetchObjectByField(fieldName, value, fetch, add);
    }

    public void clearContents() {
        clearItems();
    }

    /** The key under which an object is indexed: its id as text. */
    public String keyToString(Object id) {
        return String.valueOf(id);
    }

    /** The field name, quoted by the connection when it has spaces. */
    public String quotedFieldName(String fieldName) {
        return formatFieldName(fieldName, true);
    }

    /** The characters of comparison operators in a SQL condition. */
    public boolean isSqlOperatorChar(char c) {
        return c == '<' || c == '>' || c == '=' || c == '!';
    }

    /** Parses the collection's SQL into parsedSql; false when it cannot be parsed. */
    public boolean parseSql() {
        // Parses the macro-expanded SQL; parsedSql changes only when the parse succeeds.
        ParsedSql parsed = new ParsedSql(getConnection().getRowIdFieldName(), messages);
        if (parsed.parse(getDevelopedAccessString()) == -1) {
            return false;
        }
        parsedSql = parsed;
        return true;
    }

    public boolean parseAccessString() {
        return parseSql();
    }

    /** Macros and lookup values of the text expanded. */
    public String expandLookupValues(String text) {
        return EvaluateAllMacros(text, false);
    }

    public String expandMacros(String text, boolean ignoreSelf, boolean forCheckReps) {
        return EvaluateAllMacros(text, ignoreSelf);
    }

    public String prepareFilter(String filter) {
        return EvaluateAllMacros(filter, false);
    }

    /** The field name that a query names (quoted when it needs to be). */
    public String lookupValue(String fieldName) {
        return mapFieldName(fieldName);
    }

    public String lookupValueFlagged(String fieldName, boolean check) {
        return formatFieldName(fieldName, check);
    }

    /** The type code in which the id field is read from a recordset. */
    public int getDataFormat() {
        return idFieldType;
    }

    public int getDbFieldType(String propType) {
        return getFieldTypeCode(propType);
    }

    public int toColumnType(String propType) {
        return getFieldTypeCode(propType);
    }

    /** The key fields: the id field names, a compound key split at its commas. */
    public Vector getKeyFields() {
        Vector keys = new Vector();
        // A compound id "ID, LINE" gives ID and LINE; empty parts are dropped.
        for (String key : idFieldName.split(",")) {
            if (!StringUtils.isEmpty(key.trim())) {
                keys.addElement(key.trim());
            }
        }
        return keys;
    }

    public boolean isKeyDefined() {
        return !StringUtils.isEmpty(idFieldName);
    }

    public boolean isChangedFlag() {
        return modified;
    }

    /** Whether LoadAll may load the collection's objects (the obj-loadall property). */
    public boolean isLoadable() {
        return loadAllObjects;
    }

    /** Whether the collection is indexed (the indexed property). */
    public boolean isSortableFlag() {
        return indexed;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        this.isLoaded = loaded;
    }

    public boolean isRowIdAvailable(String rowId) {
        return getConnection().isUniqueRowID(getFixedUpdateObjectName(), rowId);
    }

    /** The value of a field in the collection's value cache. */
    public Object getCachedValue(String fieldName) {
        return valueCache.get(fieldName);
    }

    /** The value of a field in the current row of the collection's recordset. */
    public Object fetchFieldValue(String fieldName) {
        return getFieldValue(fieldName);
    }

    /** A recordset of the collection's rows whose field has the value. */
    public Recordset openRecordset(String fieldName, Object value) {
        String sql = "SELECT * FROM (" + getDevelopedAccessString() + ") rrss WHERE "
                + qualifiedFieldName(fieldName) + "=" + getConnection().DevelopObjectValue(value);
        return getConnection().CreateRecordset(sql);
    }

    public void applyNodeProperty(String path, String fieldName, String propertyName, String value) {
        setFieldProperty(path, fieldName, propertyName, value);
    }

    public String buildSqlQuery(String sql, boolean alterSql, boolean developValues) {
        return prepareSql(sql, alterSql, developValues);
    }

    public String evaluateFilter(String filter) {
        return EvaluateAllMacros(filter, false);
    }

    public String resolvePlaceholders(String sql) {
        return replaceSqlMacros(sql);
    }

    public String qualifyFilterFields(String filter, ParsedSql parsed) {
        return translateCondition(filter, parsed);
    }

    /** Whether a reload was asked for while the collection was browsing. */
    public boolean needsReload() {
        return pendingReload;
    }

    /** A property value of the mappings, used as the mappings give it. */
    public String translateOrLog(String fieldName, String propertyName, String value) {
        return value;
    }

    /** Collections get a view layout when they load layouts (the load-layouts property). */
    public boolean isBrowseAllowed() {
        return loadLayouts;
    }

    /** Fills the collection from a script array of objects; strict takes only the known fields. */
    public XoneDataCollection loadFromJsonInternal(NativeArray json, boolean strict) throws JSONException {
        loadFromJson(this, new JSONArray(JsUtils.toJsonString(json)), strict);
        return this;
    }

    /**
     * The attributes of the prop and frame nodes whose values name fields (##FLD_ macros), as
     * "node name:attribute name": their values change when those fields do.
     */
    @Override
    public Set<String> getEvaluatedAttributes() {
        // For a prop named TOTAL whose visible attribute holds "##FLD_QTY##", the entry is
        // "TOTAL:visible"; each entry appears once, in the order found.
        Set<String> result = new LinkedHashSet<>();
        for (String kind : new String[]{"prop", "frame"}) {
            XmlNodeList list = GetNodeList(kind);
            for (int i = 0; i < list.count(); i++) {
                XmlNode item = list.get(i);
                NodeAttributes attributes = item.getAttributes();
                if (attributes == null) {
                    continue;
                }
                for (int j = 0; j < attributes.getLength(); j++) {
                    String value = attributes.getValue(j);
                    if (value != null && value.contains("##FLD_")) {
                        result.add(item.getAttribute("name") + ":" + attributes.getQName(j));
                    }
                }
            }
        }
        return result;
    }

    /** The event attributes (on...) of the collection's own node. */
    @Override
    public Collection<String> getOwnAttrsEvents() {
        return eventAttributes(getProperties());
    }

    /** The event attributes (on...) of a field's prop node, when the field has the given type (any type when none). */
    @Override
    public Collection<String> getAttrsEvents(String fieldName, String dataType) {
        // No prop node, or a type other than the one asked for (compared ignoring case), gives an
        // empty list.
        XmlNode prop = GetNode("prop", "name", fieldName);
        if (prop == null) {
            return new ArrayList<>();
        }
        if (!StringUtils.isEmpty(dataType) && !dataType.equalsIgnoreCase(prop.getAttribute("type"))) {
            return new ArrayList<>();
        }
        return eventAttributes(prop);
    }

    /**
     * Attribute names that start with "on" in any case, such as onchange, in attribute order.
     */
    private static Collection<String> eventAttributes(XmlNode node) {
        List<String> result = new ArrayList<>();
        if (node == null || node.getAttributes() == null) {
            return result;
        }
        NodeAttributes attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            if (name != null && name.toLowerCase(Locale.US).startsWith("on")) {
                result.add(name);
            }
        }
        return result;
    }

    /** A filter macro's value, its field names qualified as the collection's query names them. */
    public String applyMask(String condition) {
        return qualifyCondition(condition);
    }

    /** Deletes every object that a browse finds, as BrowseDeleteAll, without running their events. */
    public boolean reload2() {
        // The previous setting is restored even when deleting throws.
        boolean previous = runEvents;
        runEvents = false;
        try {
            return deleteAllByBrowse();
        } finally {
            runEvents = previous;
        }
    }

    /** Loads the rows of the open browse, from its current one, as the collection's objects. */
    public boolean loadBrowseRows() {
        // Nothing is loaded when no rows remain. Otherwise the collection is emptied and filled
        // from the current row on, with MAP_SYS_ORDER counting from 0. The first object that
        // cannot be made or loaded stops the load with false, and the objects already added stay.
        if (recordset == null || recordset.isEof()) {
            return true;
        }
        clearContents();
        int order = 0;
        do {
            XoneDataObject item = createItem(false);
            if (item == null) {
                return false;
            }
            item.SetPropertyValue("MAP_SYS_ORDER", order++);
            if (!item.loadFromRecordSet(recordset)) {
                return false;
            }
            AddItem(item);
        } while (recordset.next());
        return true;
    }

    /** In cache mode, a field of the current row of the collection's recordset. */
    public Object updateObject(String fieldName) {
        return getFieldValue(fieldName);
    }

    /**
     * Fills this collection with copies of the objects of another (a clone's contents): each copy
     * takes the fields of its original, the id fields only when forExport is set.
     */
    public boolean copyContentsFrom(boolean forExport, XoneDataCollection source) {
        clearItems();
        // The loop runs over a copy of the source's list, so changes to the source during the copy
        // do not disturb it. The first copy that fails stops with false, and the copies already
        // added stay.
        for (Object o : new ArrayList<Object>(source.items)) {
            XoneDataObject copy = createItem(false);
            if (copy == null || !((XoneDataObject) o).copyFieldsTo(copy, forExport)) {
                return false;
            }
            AddItem(copy);
        }
        return true;
    }
}
