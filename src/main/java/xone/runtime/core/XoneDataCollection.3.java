package xone.runtime.core;
import app.data2.ExecutionContext;
import android.os.Parcelable;
import android.text.TextUtils;

import app.xml2.NodeUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;

import sqlparser.ParsedSql;

import utils.DataSourceSpec;
import utils.NumberUtils;
import utils.StringUtils;

import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import exceptions.XoneException;
import activitysupport.ResourceLoader;
import activitysupport.StyleRule;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable {
    public String collectionName;
    public boolean checkNullRow;
    public String parentName;
    public Hashtable cachedResults;
    public Recordset recordset;
    public String filter;
    public String linkFilter;
    public String sort;
    public boolean isAggregate;
    public String description;
    public boolean hasRestrictions;
    public boolean cacheEnabled;
    public long cachedSize;
    public Hashtable quotedNames;
    public long cursorPosition;
    public boolean keepCurrentItem;
    public boolean cacheEnabled2;
    public int browseMode;
    public long arrayPosition;
    public boolean browsing;
    public XoneDataObject currentObject;

    public ParsedSql formulaCache2;
    public String copyName;
    public boolean isLocked;
    public XmlNode node;
    public HashMap cache;
    public final Map cache2;

    public final ExecutionContext macros;
    public boolean dirty;
    public boolean hasXlat;
    public String objectName;
    public String connectionName;
    public String accessString;
    public int flags;
    public int options;
    public boolean isCalculated;
    public long browseTimestamp;
    public String idFieldName;
    public XoneConnectionData connection;
    public boolean initialized = false;
    public ResourceLoader messages;
    public XoneDataObject currentItem;
    public XoneDataObject currentItem2;
    public long browseLimit;
    public DataSourceSpec loader;
    public boolean logSql;
    public Map eventCallbacks;
    public XoneApplication app;

    public final List getSameNamedCollections() {
        XoneDataObject ownerObject = getOwnerObject();
        // Without an owner object the result is an empty list; with one, every owner content whose
        // name equals this name is returned, so the list can include this collection itself.
        if (ownerObject == null) return new ArrayList();

        List retValue=new ArrayList();

        List<IXoneCollection> xdcCarts = (List<IXoneCollection>) ownerObject.GetAllContents();

        String selfName = getName();
        for(IXoneCollection cart : xdcCarts) {
            if(TextUtils.equals(cart.getName(),selfName))
                retValue.add(cart);
        }

        return retValue;
    }


    @Override
    public String GroupPropertyValue(String groupName, String propertyName) {
        if(null==node) return "";

        // Values are cached per collection, group and property, and a miss is cached as an empty
        // string, so later lookups of an absent property skip the node and stylesheet search.
        Map<String, String> cache = app.getCollPropValueCache(collectionName, "group",groupName);
        if(null!=cache && cache.containsKey(propertyName)) return cache.get(propertyName);

        XmlNode groupNode = node.createChildElement("group","id",groupName);
        // A collection without its own group node defers entirely to the named parent; that answer
        // is returned without being stored in this cache.
        if(null == groupNode) {
            if(!StringUtils.isNullOrEmpty(parentName)) {
                XoneDataCollection dc = null;
                dc = getParentCollection();
                if(null == dc) {
                    String messageTemplate = messages.fetch("SYS_MSG_COLL_XPROPVALUEFAIL", "{0} failed for collection '{1}'. Cannot get parent collection '{2}'").replace("{0}","CXoneDataCollection::GroupPropertyValue").replace("{1}",collectionName).replace("{2}",parentName);
                    // A parent name that cannot be resolved is an error here, unlike the attribute
                    // fallback further down, which skips a missing parent silently.
                    throw new XoneException(-17171, messageTemplate);
                }
                return dc.GroupPropertyValue(groupName, propertyName);
            }
            if(null!=cache) cache.put(propertyName, "");
            return "";
        }

        String platform = getOwnerApp().getPlatform();
        XmlNode platformNode;
        String retValue;

        // Lookup order: platform child of the group, then the group attribute, then the parent
        // collection, then stylesheet rules.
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

            // The collection node's classes are used as a fallback only while debugging.
            if(StringUtils.isNullOrEmpty(classNames) && app.isDebugging()) {
                classNames = this.node.getAttribute("class");
            }

            StyleRule xrule=null;

            if(!StringUtils.isNullOrEmpty(classNames)) {
                List<String> classNameArray = Arrays.asList(classNames.split(" "));
                // Classes are tried from last to first, so the rightmost class with a matching
                // rule wins; for "a b" the rules for b are checked before those for a.
                Collections.reverse(classNameArray);
                for(String className : classNameArray){
                    className = className.trim();
                    if(TextUtils.isEmpty(className)) continue;
                    // A group-specific rule such as "group.b" takes priority over the generic ".b"
                    // rule.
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
            // A connection element without a name counts as valid; a named one needs a registered
            // connection or an element the app accepts.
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

    public String mapFieldName(String fieldName) {
        return formatFieldName(fieldName,false);
    }

    @Override
    public XoneDataObject get(String fieldName, Object searchValue) {
        return findObjectByField(fieldName, searchValue);
    }

    public String formatFieldName(String fieldName, boolean check) {
        if(StringUtils.isNullOrEmpty(fieldName)) return fieldName;
        // Names are first mapped through cache2; quoting applies to the mapped name, and only when
        // check is set and the name contains a space.
        if(cache2.containsKey(fieldName)) fieldName = (String)cache2.get(fieldName);

        if(fieldName.indexOf(' ')!=-1 && check)
            return getConnection().QuoteFieldName(fieldName);


        return fieldName;
    }

    @Override
    public Object Invoke(String name, int type, Object[] args) {
        // Names are matched case-insensitively with Locale.US so the lowercasing does not depend
        // on the device locale; unmatched names end in error -91100.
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
                return invokeProperty(lowerName, type, args);
            case "variables":
            case "macro":
                // These two receive the name in its original case rather than the lowercased one.
                return accessProperty(name, type, args);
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
                return loadFromJson(args);
        }

        String errorMessage = messages.fetch("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", name);
        throw new XoneException(-91100, errorMessage);
    }

    public List findObjects(String keyValue) {
        String filterString;

        try {
            getOwnerApp().clearError();

            // An empty key yields an empty list rather than a query.
            if(StringUtils.isNullOrEmpty(keyValue)) {
                return new ArrayList();
            }

            filterString = buildWhereSql(false);
            if(!StringUtils.isNullOrEmpty(filterString)) filterString = " AND (" + filterString + ")";

            // The key condition comes first and any collection filter is appended as " AND (...)",
            // for example "ID=5 AND (ACTIVE=1)".
            filterString = buildKeyCondition(keyValue) + filterString;

            // A dirty access string is used as a table name aliased rrss, a clean non-aggregate
            // one is wrapped as a subquery, and aggregates get the condition embedded by
            // embedFiltersDefault.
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

    public boolean movePrevious2() {
        browseTimestamp--;
        // The browse counter never drops below 1, and the array position never goes below 0.
        if(browseTimestamp<1) browseTimestamp = 1;

        if(browsing) {
            arrayPosition -= (arrayPosition<=0?0:1);
            return loadCurrentItem();
        }
        else {
            return moveCursor(4);
        }
    }

    public long getTotalCount() {
        return cachedSize;
    }

    public XoneDataObject findFirstObject(String keyValue) {
        String filterString;

        try {
            getOwnerApp().clearError();

            // An empty key returns null instead of querying.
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

    public final String quoteValue(String fieldValue) {
        if(usesStringKeys()) {
            // String keys are quoted with embedded single quotes doubled, so O'Neil becomes
            // 'O''Neil'.
            return "'" + (fieldValue == null ? null : fieldValue.replace("'", "''")) + "'";
        } else {
            String quoteString = "'";
            return (StringUtils.escapeQuotes(fieldValue, quoteString));
        }
    }

    // whence: 1 = first, 2 = last, 3 = next, 4 = previous
    public final boolean moveCursor(int whence) {
        Recordset o = null;
        boolean movePtr;

        try {
            o = recordset;
            movePtr = true;
            boolean more = false;

            if(o != null) {
                switch(whence) {
                    case 1:
                        // First advances the recordset once and resets the counter to 0, so the
                        // row read afterwards is the first row of the recordset.
                        o.next();
                        cursorPosition = 0;
                        if(keepCurrentItem && currentItem != null) {
                            currentItem = null;
                        }
                        break;
                    case 2:
                        // Last only jumps the counter to browseLimit-1 without moving the
                        // recordset; with no limit the position is left unchanged.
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
                        // Once the browse limit is reached or the recordset runs out, the
                        // recordset is closed, dropped and this collection is unregistered from
                        // the app, so later next calls see no recordset and return false.
                        if(more) more = o.next();
                        if(!more) {
                            recordset.close();
                            recordset = null;
                            app.removeCollection(this);
                        }
                        break;
                    case 4:
                        // Previous only decrements the counter, never going below 0; the recordset
                        // itself is not moved back.
                        cursorPosition--;
                        if(cursorPosition<0) cursorPosition=0;
                        break;
                }
            } else
                movePtr = false;

            if(movePtr) {
                return loadCurrentItem();
            }

            // With no open recordset the current object is cleared and the method returns false.
            clearCurrentObject();
        }
        catch(Exception ex) {
            // Any failure while moving ends the browse before the error is rethrown with code
            // -1010, so the collection is not left half browsing.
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

    public XoneConnectionData requireConnection() {
        XoneConnectionData connection = getConnection();
        if (connection != null) return connection;

        StringBuilder sb = new StringBuilder();

        sb.append("Cannot obtain connection while evaluating macros.");

        if (!TextUtils.isEmpty(collectionName))
            sb.append("\nIn data collection: ").append(collectionName);

        if (!TextUtils.isEmpty(connectionName))
            sb.append("\nWith connection name: ").append(connectionName);

        // A missing connection fails here with a message naming the collection and connection
        // rather than failing later on a null reference.
        throw new NullPointerException(sb.toString());
    }

    @Override
    public boolean LoadAll() {
        long itemIndex;

        // A locked collection keeps its current contents and reports success without touching the
        // database.
        if(isLocked) return true;

        if(browsing) {
            boolean retValue = loadBrowseRows();
            cacheEnabled2=true;
            return retValue;
        }

        Recordset o = null;
        String whereString = null;
        XoneDataObject currentObject;
        boolean applyMesh = false;
        try {
            // Cache is marked unusable and contents cleared before any early return, so every exit
            // below leaves an empty or freshly loaded collection.
            cacheEnabled2 = false;
            clearContents();

            if(checkNullRow) {
                currentObject = this.currentObject;
                if(null!=currentObject) {
                    // When null rows are checked, a current object whose key text is "NULL" leaves
                    // the collection empty.
                    if(currentObject.getKeyText(true).equals("NULL"))
                        return true;
                }
            }

            itemIndex = 1;

            whereString = getAccessString();

            // An empty access string ends the load with no rows unless the connection accepts
            // empty queries.
            if (StringUtils.isNullOrEmpty(whereString) && !getConnection().acceptsEmptyQueries()) {
                return true;
            }

            if (hasRestrictions) {
                if(dirty) {
                    whereString = "SELECT * FROM " + whereString + " rrss";
                }
                else {
                    if(!isAggregate) {
                        whereString = "SELECT * FROM (" + whereString + ") rrss";
                    }
                }

                // For clean aggregates the prefilter flag decides whether buildSqlQuery applies
                // the mesh step.
                if(isAggregate && !dirty) applyMesh=isSqlPrefiltered();

                if(!isAggregate) whereString = whereString + buildWhereSql(true);
                else whereString = embedFiltersDefault(null);
            }

            String sqlSort=formatSortOrder(this.sort);
            // ORDER BY is appended before buildSqlQuery and macro evaluation, so sort expressions
            // may contain macros too.
            if(!StringUtils.isNullOrEmpty(sqlSort))  whereString = whereString + " ORDER BY " + sqlSort;

            whereString = buildSqlQuery(whereString,false,applyMesh);

            currentObject=this.currentObject;
            // The current object's substitutions run before the collection-wide macros.
            if(null!=currentObject) whereString = currentObject.PrepareSqlString(whereString);
            whereString = EvaluateAllMacros(whereString, true);

            if(logSql) {
                app.appendConsole("\r\n" + whereString + "\r\n");
            }

            if(logSql || getOwnerApp().isDebugMode()) {
                Utils.logMessage("XOneDatabase.log", "LoadAll: " + whereString);
                Logger.log(whereString);
            }

            // Pending processes on the connection are cancelled before the new recordset is
            // opened.
            getConnection().cancelProcesses(0);
            o = getConnection().CreateRecordset(whereString);
            if(null==o) {
                String errorMessage = messages.fetch("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.").replace("{0}", "CXoneDataCollection::LoadAll");
                throw new XoneException(-2999, errorMessage);
            }

            while(o.next()) {
                currentObject = createItem(false);
                if(currentObject == null) {
                    String errorMessage = messages.fetch("SYS_MSG_COLL_LOADALLFAIL_02", "{0} cannot create a new object. CreateObject failed.").replace("{0}", "CXoneDataCollection::LoadAll");
                    throw new XoneException(-1005, errorMessage);
                }
                // Load order is stored zero-based: the first row gets MAP_SYS_ORDER 0.
                currentObject.SetPropertyValue("MAP_SYS_ORDER", itemIndex-1);

                if(!currentObject.loadFromRecordSet(o)) {
                    String errorMessage = messages.fetch("SYS_MSG_COLL_LOADALLFAIL_03", "{0} failed. Call to XoneDataObject::Load failed.").replace("{0}", "CXoneDataCollection::LoadAll");
                    throw new XoneException(-10051, errorMessage);
                }
                currentObject.GetObjectIdString();
                AddItem(currentObject);
                itemIndex++;
            }

            o.close();
            o = null;
            // The cache is marked usable only after every row loaded and the recordset closed.
            cacheEnabled2=true;
            refreshContentLinks();
            return true;
        }
        catch(XoneException e) {
            if(o != null) {
                try {
                    o.close();
                }
                catch(DbException ignored) {
                }
            }
            throw e;
        }
        catch(Exception ex) {
            if(o != null) {
                try {
                    o.close();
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

    public final String buildCondition(String whereProp, Object whereValue) {
        String idFieldName=getIdFieldName();
        String fieldName = qualifiedFieldName(whereProp);
        String whereString;

        // The id field is compared through quoteValue; other fields go through date formatting.
        if(whereProp.equals(idFieldName)) {
            whereString = fieldName + "=" + quoteValue(whereValue.toString());
            return whereString;
        }
        whereString = fieldName + "=" + formatDateValue(whereValue);

        if(hasFieldMapping(whereProp)) {
            // For numeric fields a zero value also matches NULL, so AMOUNT=0 becomes ((AMOUNT=0)
            // OR (AMOUNT IS NULL)); an unparsable value keeps the plain equality.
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

    public final boolean initRowIdMatcher() {
        formulaCache2 = new ParsedSql(connection.getRowIdFieldName(),messages);
        String rowId = getCurrentRowId();
        boolean retValue = false;

        // Without a current row id the parser is kept and the method reports true.
        if(TextUtils.isEmpty(rowId)) return true;

        // The parser is kept only when the row id is of kind 4; otherwise it is discarded and
        // false returned.
        retValue = (formulaCache2.getKind(rowId) == 4);

        if(!retValue) formulaCache2 = null;

        return retValue;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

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

    @Override
    public boolean MoveLast() {
        browseTimestamp=-1;
        if(browsing) {
            // For an empty cache the position stays 0; with cachedSize 5 it becomes 4.
            arrayPosition=(cachedSize>0)?(cachedSize-1):0;
            return loadCurrentItem();
        }
        else {
            return moveCursor(2);
        }
    }

    @Override
    public boolean MoveNext() {
        browseTimestamp++;
        if(browsing) {
            arrayPosition++;
            // Stepping past the last cached row sets the position to -1 rather than clamping; with
            // cachedSize 3 the positions run 0, 1, 2, then -1.
            if(arrayPosition>=cachedSize) arrayPosition=-1;
            return loadCurrentItem();
        }
        else {
            return moveCursor(3);
        }
    }

    @Override
    public boolean MoveTo(int position) {
        Recordset o = null;

        clearCurrentObject();

        o = recordset;
        if(o!=null) {
            // A failed move closes and drops the recordset but still reports true.
            if(o.moveTo(position)==false) {
                o.close(); recordset=null; return true;
            }
            browseTimestamp=position;
        }
        // When no recordset moved the counter forward to the requested position, the method
        // returns true without loading an item.
        if(browseTimestamp<position) return true;
        return loadCurrentItem();
    }

    /**
     * The returned query carries the ##ID## placeholder in place of the id value; only the dirty
     * form qualifies the field with the rrss alias.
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

    public String getFixedObjectName() {
        return getConnection().FixObjectName(objectName);
    }

    @Override
    public boolean NodeExists(String nodeType, String nodeName) {
        if(node.createChildElement(nodeType,"name",nodeName)!=null) return true;
        // Inherited nodes are searched through the parent chain; errors while reaching the parent
        // are logged and treated as not found.
        if(!StringUtils.isNullOrEmpty(parentName)) {
            try {
                XoneDataCollection dc = null;
                dc = getParentCollection();
                if(dc != null) return dc.NodeExists(nodeType,nodeName);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

}
