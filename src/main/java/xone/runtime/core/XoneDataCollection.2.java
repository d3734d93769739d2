package xone.runtime.core;

import vbs.runtime.PropertyRuntimeObject;
import app.data2.ExecutionContext;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;
import app.xml2.NodeUtils;
import recordsets.RecordsetUtils;

import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import errors.XoneException;
import activitysupport.ResourceLoader;
import activitysupport.StyleRule;
import activitysupport.NamedNode;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.ObjectHolder;

/**
 * Script-accessible collection bound to an XML definition. It resolves field properties through
 * the parent chain and stylesheets, expands ## macros into SQL, and caches loaded items by key.
 */
@ScriptAllowed
public class XoneDataCollection
        implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable {

    public final Object lock = new Object();
    public boolean initialized = false;
    public XmlNode definition;
    public XoneApplication app;
    public ResourceLoader messages;
    public String parentName;

    public String idFieldName;
    public String collectionName;

    /**
     * Name of the macro whose value is supplied per query by queryObject.
     */
    public String filter;
    public String connectionName;
    public boolean isLocked;
    public XoneDataObject currentItem2;
    public boolean cacheEnabled2;
    public final Map cache2;
    public boolean isLoaded;
    public boolean browsing;
    public Recordset recordset;
    /**
     * Items keyed by the string form of their id, used by lookupObject and queryObject to reuse
     * loaded objects.
     */
    public final Map itemsByKey;
    public Map valueMap;

    public final ExecutionContext macros;
    public long cursorPosition;
    public int flags;
    public XoneConnectionData connection;
    public boolean autoSave;
    public boolean logSql;
    public boolean dirty;

    @Override
    public boolean EndBrowse() {

        try {

            if (getConnection() == null) {

                String msg = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").
                        replace("{0}", "CXoneDataCollection::GetConnection");
                String conName = getConnectionName();
                msg = msg.concat("Cannot find connection " + conName);

                // This exception is raised inside the try, so the catch below rewraps it as -1009
                // with this one as its cause.
                throw new XoneException(-1900, msg);
            }

            // Pending connection work is cancelled before the contents or the recordset are
            // released.
            getConnection().cancelProcesses(0);

            // While browsing, the whole contents are cleared. Otherwise only the current object
            // and recordset are released, and the collection is removed from the application.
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

    @Override
    public String EvaluateAllMacros(String strValue, boolean ignoreSelf) {

        if (strValue == null) {
            return null;
        }

        String replacedValue = strValue;
        String macroPrefix = "##";
        int startIndex = 0;

        // Each match takes both delimiters, so "a ##X## b" yields the name "##X##". After a
        // replacement the scan restarts at the same index, so a value that itself contains a macro
        // is expanded in turn. An unchanged value moves the scan past the closing "##".
        while (startIndex < replacedValue.length()) {
            final int macroStartIndex = replacedValue.indexOf(macroPrefix, startIndex);

            if (macroStartIndex == -1) {
                break;
            }

            final int macroEndIndex = replacedValue.indexOf(macroPrefix, macroStartIndex + macroPrefix.length());

            if (macroEndIndex == -1) {
                break;
            }

            final String macroName = replacedValue.substring(macroStartIndex, macroEndIndex + 2);
            String macroValue;

            // The collection's own filter macro stays literal unless ignoreSelf is true, so it
            // survives until the filter value is known.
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

        // Anything still holding "##" after the collection's own macros goes to the application
        // for a second pass.
        if (replacedValue.contains(macroPrefix)) {
            replacedValue = app.expandPlaceholders(replacedValue);
        }

        return replacedValue;
    }


    @Override
    public Object ExecuteAction(String actionName) {
        // Actions named without a set are looked up in "coll-actions".
        return ExecuteCollAction("coll-actions", actionName, null);
    }

    @Override
    public Object ExecuteCollAction(String actionSetName, String actionName) {
        return ExecuteCollAction(actionSetName, actionName, null);
    }

    public final String evaluateMacro(String macroName) {

        XmlNode xmlMacro = GetNode("macro", "name", macroName);

        boolean applyMask = false;

        if (xmlMacro != null) {
            applyMask = StringUtils.toBoolean(NodeUtils.getAttribute(xmlMacro, "filter"), false);
        }

        // A runtime value set on the macro takes precedence over the definition. An empty runtime
        // value falls through to the definition instead.
        if (macros.has(macroName)) {

            final Object macroValue = macros.get(macroName);

            String macro = null;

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

        // Returning the name unchanged tells EvaluateAllMacros that the macro is unknown and the
        // scan should skip past it.
        if (xmlMacro == null) {
            return macroName;
        }

        String sql = NodeUtils.getAttribute(xmlMacro, "value");

        if (StringUtils.isEmpty(sql)) {

            XmlNodeList xmlNodes = xmlMacro.getElementsByName("Node");

            String macroValue = "";
            sql = "";

            // Nodes whose rules fail are skipped, and only the first passing "id-list" node is
            // used because of the break below.
            for (int i = 0; i < xmlNodes.count(); i++) {
                XmlNode xmlNode = xmlNodes.get(i);

                if (!checkNodeRules(xmlNode)) {
                    continue;
                }

                String nodeName = NodeUtils.getAttribute(xmlNode, "name");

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

                                // Column "N" of each row is appended, giving e.g. "3,7,12" for
                                // three rows.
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

                    // An empty id list becomes "NULL", so a mask such as "IN (##LIST##)" still
                    // yields valid SQL: "IN (NULL)".
                    if (StringUtils.isEmpty(macroValue)) {
                        macroValue = "NULL";
                    }

                    sql = StringUtils.replaceText(mask, "##LIST##", macroValue);
                    break;
                }

            }

        }

        // Every path, including an empty sql, ends here, so the result is always passed through
        // the connection's SQL preparation.
        sql = getConnection().PrepareSqlString(sql);

        if (sql.contains("##")) {
            sql = getConnection().ReplaceCustomOper(this, sql, "##BIT##");
        }

        if (applyMask) {
            sql = applyMask(sql);
        }

        return sql;
    }

    @SneakyThrows
    public final XoneDataObject lookupObject(IXoneObject query) {

        Recordset rs = null;

        try {

            rs = getConnection().CreateRecordset(null, new ObjectHolder(query), -1);

            if (rs != null) {

                if (rs.next()) {

                    String strId = null;
                    // Same key rules as in queryObject. Here an unreadable id is only printed,
                    // leaving strId null, so a new item is created.
                    if (!idFieldName.contains(",")) {

                        try {
                            Object id = rs.getValue(idFieldName, flags);

                            id = autoSave ? id : NumberUtils.toInt(id);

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

    @Override
    public String FieldPropertyValue(final String fieldName, String propertyName) {

        // An empty field name is rejected before any cache or definition lookup.
        if (TextUtils.isEmpty(fieldName)) {
            throw new IllegalArgumentException("Empty field name passed to XoneDataCollection.FieldPropertyValue()." +
                    " Collection name: " + getName());
        }

        if (definition == null) {
            return "";
        }

        // Lookup order: cache, platform child node, node attribute, the "B" default for buttons,
        // stylesheet rules, then "". Empty results are cached too, so repeated misses skip the
        // search.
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

                // With no class of its own, the field can take the collection's class when the
                // application enables that.
                if (StringUtils.isEmpty(classNames) && app.inheritsCollectionClass()) {
                    classNames = definition.getAttribute("class");
                }

                StyleRule rule = null;

                if (!StringUtils.isEmpty(classNames)) {

                    // For class="a b" and type T, the order tried is prop.b:T, prop.b, .b, then
                    // prop.a:T and so on. The first class with a rule wins.
                    final List classArray = Arrays.asList(classNames.split(" "));

                    //las clases especificadas en final orden priman sobre las primeras clases especificadas
                    Collections.reverse(classArray);

                    for (Object value : classArray) {

                        final String attKey = ((String) value).trim();

                        // Repeated spaces in the class list give empty entries, which are skipped.
                        if (TextUtils.isEmpty(attKey)) {
                            continue;
                        }

                        String prop = propertyName;
                        rule = app.FindStylesheetByClassName("prop." + attKey + ":" + propertyType, prop);

                        if (rule == null) {
                            rule = app.FindStylesheetByClassName("prop." + attKey, prop);

                            if (rule == null) {
                                rule = app.FindStylesheetByClassName("." + attKey, prop);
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

            // The parent's answer is returned without being stored in this collection's cache.
            return getParentCollection().FieldPropertyValue(fieldName, propertyName);
        } else {
            if (propCache != null) {
                propCache.put(propertyName, "");
            }
            return "";
        }
    }

    public final boolean checkNodeRules(XmlNode xmlNode) {

        XmlNodeList nodeRules = xmlNode.getElementsByName("rule");
        XoneDataObject company = null;

        // Only "current-enterprise" rules are evaluated. Other scopes pass, a missing scope
        // throws, and a node with no rules passes.
        for (int j = 0; j < nodeRules.count(); j++) {
            XmlNode nodeRule = nodeRules.get(j);

            String nodeRuleScope = NodeUtils.getAttribute(nodeRule, "scope");

            if (nodeRuleScope == null) {
                throw new IllegalArgumentException("Empty scope value while evaluating node rule");
            }

            if (nodeRuleScope.equals("current-enterprise")) {

                // The company is fetched at most once per call, on the first rule that needs it.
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

    @SneakyThrows
    public final XoneDataObject queryObject(String sql, String filterValue, boolean useSynchConn) {

        Recordset rs = null;

        try {

            // The filter macro holds filterValue only while this sql is prepared and evaluated. It
            // is reset to null before the query runs.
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
                    // A composite id (names joined by ",") gets no key, so the cache is bypassed
                    // and a new item is always created.
                    if (!idFieldName.contains(",")) {
                        Object id = rs.getValue(idFieldName, flags);
                        // With autoSave off the id is converted to an int before it becomes the
                        // cache key. With it on, the raw value is used.
                        id = autoSave ? id : NumberUtils.toInt(id);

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

                    // A cached item is refreshed from the row only when isLoaded is set. A new
                    // item is always loaded.
                    if (addItem || isLoaded) {
                        currentObjectOk = currentItem.loadFromRecordSet(rs);
                    }

                    // The recordset is closed before AddItem, so it is released even when loading
                    // or adding fails.
                    rs.close();
                    rs = null;

                    if (!currentObjectOk) {
                        return null;
                    }

                    // Only newly created items are added. A failed add returns null, and the
                    // created item is dropped.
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

    @Override
    public XmlNode GetNode(String nodeText) {

        XmlNode node = definition.createTextNode(nodeText);

        if (node != null) {
            return node;
        }

        if (StringUtils.isEmpty(parentName)) {
            return null;
        }

        // A failing parent lookup is only printed, and null is returned as for a missing node.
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

    public XmlNodeList GetNodeList(String nodeType, String nodeAttName, String nodeAttValue, boolean includeParent) {

        XmlNodeList returnList = null;

        // Returns null, not an empty list, when there is no definition.
        if (definition == null) {
            return returnList;
        }

        return definition.selectNodesWithFlag(nodeType, nodeAttName, nodeAttValue, includeParent);

    }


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


    @Override
    public String Group(final int groupIdx) {

        final XmlNodeList groupNodes = GetNodeList("group");
        // An index at or past the group count yields null.
        final XmlNode groupNode = (groupIdx < groupNodes.count()) ? groupNodes.get(groupIdx) : null;

        return (groupNode != null) ? NodeUtils.getAttribute(groupNode, "name") : null;
    }
}
