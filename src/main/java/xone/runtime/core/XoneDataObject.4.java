package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.xml2.NodeUtils;

import util.NumberUtils;
import util.StringUtils;

import diagnostics.ExceptionWrapper;
import diagnostics.Logger;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import exceptions.XoneException;
import exceptions.XoneScriptException;
import activitysupport.NamedNode;
import activitysupport.ResourceLoader;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import config.ConfigSource;
import app.data2.KeyValue;
import layout.DependencyTracker;
import layout.LayoutItem;
import layout.LayoutNode;
import layout.ViewLayout;

/**
 * Runtime data object of a collection, which evaluates the collection's XML action nodes (SQL,
 * generators, onchange and create actions) against its own field values.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {

    public boolean forceChanges;
    public boolean timeStampEnabled;
    public boolean xlatExist;
    public boolean initialized;
    public boolean operationInProgress;
    public String changedFieldName;
    public boolean dependent;
    public boolean ready;
    public int state = 0;
    public final int objectStatus;
    public boolean newObject;
    public boolean propagateDirty;
    public boolean inInitialize;
    public long flags;
    public Vector fieldList;
    public Vector valueList;
    public Hashtable formProperties;
    public Hashtable localProperties;
    public long modifiedTime;
    public XoneDataCollection ownerCollection;
    public ResourceLoader resources;
    /**
     * Held while onCreate walks the dependencies table.
     */
    public Object dependencyLock;
    public Hashtable dependencies;

    //-----------------------------------------------------------------------------
    // METHOD: DoExecuteCompSql
    //-----------------------------------------------------------------------------
    public final boolean doExecuteCompSql(XmlNode pNode)
    {
        // The fill sentence selects ids. They are joined and put in place of ##COLLID## in the
        // "sql" attribute, e.g. ids 4, 7, 9 give "4,7,9".
        String sFill = PrepareSqlString(NodeUtils.getAttribute(pNode, "fill"));
        Recordset pRecSet = null;
        try {
            if (ownerCollection.isLoggingEnabled() ||
                    ownerCollection.getOwnerApp().isDebugMode()) {
                Utils.logMessage("XOneDatabase.log", "DoExecuteCompSql: " + sFill);
                Logger.debug(sFill);
            }
            pRecSet = ownerCollection.getConnection().CreateRecordset(sFill);
            if (pRecSet == null) {
                String cs = resources.fetch("SYS_MSG_OBJ_EXECCOMPSQLFAIL_01", "{0} failed. Fill SQL sentence has failed.");
                cs = cs.replace("{0}", "CXoneDataObject::DoExecuteComSql");
                throw new XoneException(-98878, cs);
            }

            // Build the comma separated list of ids returned by the fill sentence
            String sIds = "";
            while (pRecSet.next()) {
                Object oId = pRecSet.getField(getIdFieldName(), ownerCollection.getIdFieldType());
                // String ids go through formatSqlValue; other ids are written with asString.
                String sId = !ownerCollection.isStringIdField() ? StringUtils.asString(oId) : formatSqlValue(oId);
                // A comma goes in only once the list holds something, so it never starts with one.
                if (!StringUtils.isBlank(sIds)) {
                    sIds = sIds + ",";
                }
                sIds = sIds + sId;
            }
            // Nulled after closing so the catch block does not close the same recordset again.
            pRecSet.close();
            pRecSet = null;

            // When the fill returns no rows the compound sentence is not run, and the result
            // counts as success.
            if (StringUtils.isBlank(sIds)) {
                return true;
            }

            String sSql = PrepareSqlString(StringUtils.replace(NodeUtils.getAttribute(pNode, "sql"), "##COLLID##", sIds));
            XmlNodeList pParams = pNode.getElementsByName("parameter");
            for (int i = 0; i < pParams.count(); i++) {
                XmlNode pParam = pParams.get(i);
                String sValue = NodeUtils.getAttribute(pParam, "value");
                // Parameters with no value sentence are skipped and their names stay in the SQL as
                // written.
                if (StringUtils.isBlank(sValue)) {
                    continue;
                }
                String stmt = PrepareSqlString(sValue);
                if (ownerCollection.isLoggingEnabled() ||
                        ownerCollection.getOwnerApp().isDebugMode()) {
                    Utils.logMessage("XOneDatabase.log", "DoExecuteCompSql: " + stmt);
                    Logger.debug(stmt);
                }
                pRecSet = ownerCollection.getConnection().CreateRecordset(stmt);
                if (pRecSet == null) {
                    String cs = resources.fetch("SYS_MSG_OBJ_EXECCOMPSQLFAIL_02", "{0} failed. Compound SQL sentence failed.");
                    cs = cs.replace("{0}", "CXoneDataObject::DoExecuteComSql");
                    throw new XoneException(-98878, cs);
                }
                // Replace the parameter name with its computed value
                if (pRecSet.next()) {
                    Object oValue = pRecSet.getField("NVAL", 1);
                    sSql = StringUtils.replace(sSql, NodeUtils.getAttribute(pParam, "name"), formatSqlValue(oValue));
                }
                pRecSet.close();
                pRecSet = null;
            }
            // A null result from ExecuteSqlString is reported as false, not thrown.
            if (ownerCollection.getConnection().ExecuteSqlString(sSql) == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            if (pRecSet != null) {
                try {
                    pRecSet.close();
                } catch (DbException e_) {}
            }
            // Written as a throw so the method has no path that falls through without a return
            // value.
            throw rethrowUnchecked(e);
        }
    }

    // Invokes a method or property of this object; falls back to the field value.
    public Object invokeFieldMethod(String sMethod, String sField)
    {
        // A call written as "Name(a, b)" is split into the name "Name" and the argument text "a,
        // b". Without both parentheses there are no arguments.
        int indexOf = sMethod.indexOf("(");
        Object[] args = null;
        Object result = null;
        Vector vArgs;
        if (-1 != indexOf && sMethod.trim().endsWith(")")) {
            vArgs = parseArguments(sMethod.substring(indexOf + 1, sMethod.lastIndexOf(')')).trim());
            sMethod = sMethod.substring(0, indexOf);
        } else {
            vArgs = null;
        }
        String sName = sMethod.trim();
        String sType;
        // The field's "methodtype" picks method or property. A blank field or an unset type means
        // "method".
        if (StringUtils.isBlank(sField) || StringUtils.isBlank(sType = FieldPropertyValue(sField, "methodtype"))) {
            sType = "method";
        }
        // A type starting with "get_" is read as a property, and the first four characters of the
        // name are dropped.
        if (sType.startsWith("get_")) {
            sName = sName.substring(4, sName.length());
            sType = "property";
        }
        if (sType.equalsIgnoreCase("method")) {
            NamedNode typeInfo = GetTypeInfo(sName);
            // An unknown name returns null at once, with no fallback to the field value.
            if (typeInfo == null) {
                return null;
            }
            if (vArgs != null) {
                args = buildArguments(typeInfo, vArgs);
                result = args;
            }
            result = Invoke(sName, 0, args);
        } else if (sType.equalsIgnoreCase("property")) {
            if (GetTypeInfo(sName) == null) {
                return null;
            }
            result = Invoke(sName, 2, null);
        }
        // A null result, or a type that is neither method nor property, falls back to the raw
        // value of the field.
        if (result == null) {
            return getRawValue(sField);
        }
        return result;
    }

    /**
     * Reads rows from the current position of the recordset and does not close it. The caller owns
     * it.
     */
    public final boolean fillContentsFromRecordset(String sContents, Recordset pRecSet)
    {
        XoneDataCollection pCont = Contents(sContents);
        if (pCont == null) {
            // When no contents has this name, the field property "contents" gives the name to use
            // instead.
            String sContName = ownerCollection.FieldPropertyValue(sContents, "contents");
            if (TextUtils.isEmpty(sContName)) {
                getOwnerApp().setError(-1, "Cannot find contents with name '" + sContents + "'");
                return false;
            }
            pCont = Contents(sContName);
            if (pCont == null) {
                getOwnerApp().setError(-1, "Cannot find contents with name '" + sContents + "'");
                return false;
            }
        }
        // Unlocked before clearing. Existing items are dropped before any row is read.
        pCont.Unlock();
        pCont.Clear();
        while (pRecSet.next()) {
            XoneDataObject pItem = pCont.CreateObject(false);
            if (pItem == null) {
                if (getOwnerApp().getError().getNumber() != 0) {
                    getOwnerApp().setError(-1, "Cannot create new object for contents '" + sContents + "'");
                }
                // On failure the contents keep the items added so far and are not marked loaded.
                return false;
            }
            if (!pItem.loadFromRecordset(pRecSet)) {
                if (getOwnerApp().getError().getNumber() != 0) {
                    getOwnerApp().setError(-1, "Error loading object data for contents '" + sContents + "'");
                }
                return false;
            }
            if (!pCont.AddItem(pItem)) {
                if (getOwnerApp().getError().getNumber() != 0) {
                    getOwnerApp().setError(-1, "Cannot add new object to contents '" + sContents + "'");
                }
                return false;
            }
        }
        pCont.setLoaded(true);
        return true;
    }

    public final void closeRecordset(Recordset pRecSet)
    {
        // A null recordset is accepted. Close errors are printed and not passed on.
        if (pRecSet == null) {
            return;
        }
        try {
            pRecSet.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------
    // METHOD: DoExecuteSql
    //-----------------------------------------------------------------------------
    public final boolean doExecuteSql(XmlNode pNode)
    {
        String sSql = PrepareSqlString(NodeUtils.getAttribute(pNode, "sql"));
        if (sSql.contains("##")) {
            sSql = ownerCollection.evaluateMacros(sSql);
        }
        // Quotes, spaces and equals signs are removed from the id text. Blank or "NULL" means no
        // id.
        String sId = getIdString(true);
        if (sId.contains("'")) {
            sId = StringUtils.removeAll(sId, "'");
        }
        if (sId.contains(" ")) {
            sId = StringUtils.removeAll(sId, " ");
        }
        if (sId.contains("=")) {
            sId = StringUtils.removeAll(sId, "=");
        }
        boolean bHasId = !StringUtils.isBlank(sId) && !sId.equals("NULL");
        if (sId.toLowerCase().startsWith("insert") && bHasId) {
            return true;
        }
        // Success means ExecuteSqlString returned something other than null.
        return ownerCollection.getConnection().ExecuteSqlString(sSql) != null;
    }

    // Adds the names of the contents fields whose link filter refers to the given field.
    public final void collectLinkedContentsFields(String sField, Set<String> set)
    {
        try {
            List list = GetAllContents();
            if (list.isEmpty()) {
                return;
            }
            for (IXoneCollection collection : (List<IXoneCollection>) list) {
                String linkFilter = collection.getLinkFilter();
                // The match is a plain substring test, so a field named "ID" also matches a filter
                // naming "IDCLIENT".
                if (TextUtils.isEmpty(linkFilter) || !linkFilter.contains(sField)) {
                    continue;
                }
                String name = collection.getName();
                for (XmlNode pProp : (Iterable<XmlNode>) ownerCollection.GetNodeList("prop", "contents", name)) {
                    // Only props of type "Z" in that contents are added.
                    if (!TextUtils.equals(pProp.getAttributeValue("type"), "Z")) {
                        continue;
                    }
                    String sName = pProp.getAttributeValue("name");
                    if (TextUtils.isEmpty(sName)) {
                        continue;
                    }
                    set.add(sName);
                }
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public String NodePropertyValue(String s, String s1, String s2) {
        return NodePropertyValue(s, s1, s2, true);
    }

    //-----------------------------------------------------------------------------
    // METHOD: DoForEachContents
    //-----------------------------------------------------------------------------
    public final boolean doForEachContents(String sField, XmlNode pNode)
    {
        String sContents = NodeUtils.getAttribute(pNode, "contents");
        // A missing "contents" attribute is an error. Contents that do not exist just mean there
        // is nothing to do.
        if (StringUtils.isBlank(sContents)) {
            return false;
        }
        XoneDataCollection pCont = Contents(sContents);
        if (pCont == null) {
            return true;
        }
        XmlNodeList pActions = pNode.getElementsByName("doaction");
        for (int i = 0; i < pCont.getCount(); i++) {
            XoneDataObject pItem = pCont.get(i);
            for (int j = 0; j < pActions.count(); j++) {
                // Stops at the first failing action. Items and actions already run are not undone.
                if (!pItem.executeAction(sField, pActions.get(j), null)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Dispatches an action node to its handler by the action name.
    public boolean doAction(String sField, XmlNode pNode, int nMode, Object[] args)
    {
        String sName = NodeUtils.getAttribute(pNode, "name");
        // An action node without a name fails.
        if (StringUtils.isBlank(sName)) {
            return false;
        }
        switch (sName) {
            case "updateacc":
                return doUpdateAcc(pNode);
            case "updatecnt":
                return doUpdateCnt(sField, pNode);
            case "updateobj":
                return doUpdateObj(pNode);
            case "executecompsql":
                return doExecuteCompSql(pNode);
            case "addval":
                return doAddVal(pNode, null);
            case "generatemember":
                return doGenerateMember(sField, pNode);
            case "mapval":
                // Mode 2 runs the recalculation variant of mapval. Every other mode maps normally.
                if (nMode == 2) {
                    return doMapValRecalc(pNode);
                }
                return doMapVal(pNode);
            case "msgbox":
                return doMsgBox(pNode);
            case "setval":
                return doSetVal(pNode);
            case "updatedepth":
                return doUpdateDepth(sField, pNode);
            case "executenode":
                return ExecuteNode(NodeUtils.getAttribute(pNode, "nodename"));
            case "updatemember":
                return doUpdateMember(sField, pNode);
            case "link":
                return doLink(sField, pNode);
            case "runscript":
                // Script errors are printed and turned into a false result.
                try {
                    DoRunScript(pNode, args);
                    return true;
                } catch (XoneScriptException e) {
                    e.printStackTrace();
                    return false;
                }
            case "remove-content":
                return doRemoveContent(pNode);
            case "executesql":
                return doExecuteSql(pNode);
            case "generatecnt":
                return doGenerateCnt(sField, pNode);
            case "add-content":
                return doAddContent(pNode);
            case "setfldval":
                return doSetFieldVal(pNode);
            case "executemethod":
                return doExecuteMethod(pNode);
            case "generate":
                return generateValue(pNode);
            case "for-each-contents":
                return doForEachContents(sField, pNode);
            default:
                // Names not listed here go to doCustomAction.
                return doCustomAction(sField, pNode);
        }
    }

    // Adds the fields whose evaluated attributes depend on the given field.
    public final void collectEvaluatedAttributeFields(String sField, Set<String> set)
    {
        try {
            Set evaluatedAttributes = ownerCollection.getEvaluatedAttributes();
            if (evaluatedAttributes != null && !evaluatedAttributes.isEmpty()) {
                for (String sAttribute : (Set<String>) evaluatedAttributes) {
                    // Entries have the form "name:attribute". An entry with no colon throws, and
                    // the error is wrapped below.
                    String[] parts = sAttribute.split(":");
                    String sName = parts[0];
                    String sAttrName = parts[1];
                    collectAttributeFields("prop", sField, set, sName, sAttrName);
                    collectAttributeFields("frame", sField, set, sName, sAttrName);
                }
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    //-----------------------------------------------------------------------------
    // METHOD: DoGenerate
    //-----------------------------------------------------------------------------
    public final boolean generateValue(XmlNode pGen) {
        int col = 0, col2, cntcol;
        Recordset pRecSet = null;
        String fc, stmt, rule;

        // Grab the name of the field.
        fc = NodeUtils.getAttribute(pGen, "field");
        // If the field name is blank, do nothing
        if (StringUtils.isBlank(fc)) {
            return true;
        }

        rule = NodeUtils.getAttribute(pGen, "value");
        FieldPropertyValue(fc, "type");

        // Special token: ##COUNTER##
        if (rule.equals("##COUNTER##")) {
            // Loop through the collection to find the highest value
            cntcol = ownerCollection.getCount();
            col2 = 0;
            for (; col < cntcol; col++) {
                long nValue = NumberUtils.toLong(ownerCollection.get(col).GetPropertyValue(fc));
                if (nValue > col2) {
                    col2 = (int) nValue;
                }
            }
            SetPropertyValue(fc, (long) (col2 + 1));
            return true;
        }

        stmt = PrepareSqlString(rule);

        // Expand the remaining macros
        if (stmt.contains("##")) {
            stmt = ownerCollection.evaluateMacros(stmt);
        }

        try {
            if (ownerCollection.isLoggingEnabled() ||
                    ownerCollection.getOwnerApp().isDebugMode()) {
                Utils.logMessage("XOneDatabase.log", "DoGenerate: " + stmt);
                getOwnerApp().appendConsole(stmt);
                Logger.debug(stmt);
            }
            if ((pRecSet = ownerCollection.getConnection().CreateRecordset(stmt)) == null) {
                String cs = resources.fetch("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.");
                cs = cs.replace("{0}", "CXoneDataObject::DoGenerate");
                throw new XoneException(-1999, cs);
            }

            // Fetch the result.
            Object value;
            // With no row the field starts at 1.
            if (!pRecSet.next())
                value = 1L;
            else {
                Object lastValue = pRecSet.getField("N", 1);

                // Types starting with "N" add one to the number. Other types add one to the
                // trailing digits, e.g. "INV009" gives "INV10" because the leading zeros are lost.
                // A value with no trailing digits gives "".
                if (FieldPropertyValue(fc, "type").startsWith("N")) {
                    value = NumberUtils.toLong(lastValue) + 1L;
                } else {
                    String last = lastValue.toString();
                    String str = "";
                    int nCharIndex;
                    // Collect the trailing digits
                    for (nCharIndex = last.length() - 1;
                            nCharIndex >= 0 && StringUtils.isDigit(last.charAt(nCharIndex));
                            nCharIndex--) {
                        str = last.substring(nCharIndex, nCharIndex + 1) + str;
                    }
                    if (!StringUtils.isBlank(str)) {
                        str = String.format("%d", Integer.valueOf(NumberUtils.toInt(str) + 1));
                        if (nCharIndex >= 0) {
                            value = last.substring(0, nCharIndex + 1) + str;
                        } else {
                            value = str;
                        }
                    } else {
                        value = str;
                    }
                }
            }
            pRecSet.close();
            SetPropertyValue(fc, value);
            return true;
        } catch (XoneException e) {
            if (pRecSet != null) {
                try {
                    pRecSet.close();
                } catch (DbException e_) {}
            }
            throw e;
        } catch (Exception e) {
            if (pRecSet != null) {
                try {
                    pRecSet.close();
                } catch (DbException e_) {}
            }
            String cs = e.getMessage();
            String stc = resources.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ");
            stc = stc.replace("{0}", "CXoneDataObject::DoGenerate");
            if (!TextUtils.isEmpty(cs)) {
                stc = stc.concat(cs);
            }
            throw new XoneException(-2001, e, stc);
        }
    }

    public XoneDataObject getMappedObject(String sField)
    {
        return getMappedObjectInCollection(sField, null);
    }

    public String getOwnerAppName()
    {
        return ownerCollection.getFixedObjectName();
    }

    @Override
    public String PrepareSqlString(final String cs) {
        // SQL strings are expanded with the flag false. Titles use the same expansion with true.
        return expandPlaceholders(cs,false);
    }

    // Get type of collection/field, title, group and message.
    @Override
    public String PropertyGroup(String Field)  {
        return ownerCollection.PropertyGroup(Field);
    }

    @Override
    public String PropertyTitle(String Field)
    {
        String sTitle=null;
        String sKey=Field+":title";

        // Local overrides win over form overrides, and both win over the collection's title.
        if (localProperties.containsKey(sKey))
            return (String) localProperties.get(sKey);

        if( formProperties.containsKey(sKey))
            return (String) formProperties.get(sKey);

        if(ownerCollection != null)
        {
            sTitle = ownerCollection.PropertyTitle(Field);
            if (!StringUtils.isBlank(sTitle) && sTitle.contains("##"))
            {
                // This token stands for an empty title on purpose.
                if(sTitle.equals("##XONE_EMPTY_STRING##"))
                    return "";

                sTitle = expandPlaceholders(sTitle,true);

                if(!StringUtils.isBlank(sTitle))
                {
                    // A title that expands to "NULL" is shown as empty.
                    if (sTitle.equals("NULL"))
                        return "";

                    // remove quotes
                    if (sTitle.startsWith("'") || sTitle.endsWith("'") && sTitle.length() >=2)
                        sTitle = sTitle.substring(1, sTitle.length() - 1);
                }
            }
            return sTitle;
        }
        else
            return FieldPropertyValue(Field, "title");
    }

    /**
     * Always runs in mode 1, so mapval never takes the recalculation branch from here.
     */
    public boolean executeAction(String sField, XmlNode pNode, Object[] args)
    {
        return doAction(sField, pNode, 1, args);
    }

    // Finds the object of the mapped collection whose id is the value of the field.
    public XoneDataObject getMappedObjectInCollection(String sField, String sCollName)
    {
        if (StringUtils.isBlank(sCollName)) {
            // With no collection given, the field's "mapcol" property names it. A blank one gives
            // null.
            sCollName = FieldPropertyValue(sField, "mapcol");
            if (StringUtils.isBlank(sCollName)) {
                return null;
            }
        }
        Object value = get(sField);
        if (value == null) {
            return null;
        }
        XoneDataCollection pColl = getOwnerApp().GetCollection(sCollName);
        if (pColl == null) {
            return null;
        }
        String sId = value.toString();
        if (StringUtils.isBlank(sId)) {
            return null;
        }
        // The field value, as text, is used as the id in the mapped collection.
        return pColl.get(sId);
    }

    // Returns the given field plus every field that depends on it.
    public final Set<String> getAffectedFields(String sField)
    {
        // The result always holds the field itself. Without an owner, layout or root node, nothing
        // else is added, not even linked contents or evaluated attributes.
        Set<String> set = new HashSet<>();
        set.add(sField);
        XoneDataCollection ownerColl = getOwnerCollection();
        if (ownerColl == null) {
            return set;
        }
        ViewLayout viewLayout = ownerColl.getViewLayout();
        if (viewLayout == null) {
            return set;
        }
        LayoutNode rootNode = viewLayout.getRootNode();
        if (rootNode == null) {
            return set;
        }
        collectLayoutFields(sField, rootNode, set);
        collectLinkedContentsFields(sField, set);
        collectEvaluatedAttributeFields(sField, set);
        return set;
    }

    // Runs the onchange actions of the field, then the ##ANY## ones.
    public void fireOnChange(String sField)
    {
        XmlNode pNode = GetNode("onchange");
        if (pNode == null) {
            return;
        }
        // Saved and restored so that nested changes see their own field name while their actions
        // run.
        String sPrevious = changedFieldName;
        changedFieldName = sField;
        Object[] args = {new KeyValue("ChgField", sField)};
        XmlNode pFieldNode = pNode.findChild("field", "name", sField);
        // The ##ANY## actions run when there are no actions for this field or all of them succeed.
        // A failing field action skips them.
        if (pFieldNode == null || runNodeActions(pFieldNode, args)) {
            XmlNode pAnyNode = pNode.findChild("field", "name", "##ANY##");
            if (pAnyNode != null) {
                runNodeActions(pAnyNode, args);
            }
        }
        changedFieldName = sPrevious;
    }

    // Walks the layout tree and adds the names of the items affected by the field.
    public final void collectLayoutFields(String sField, LayoutNode pLayout, Set<String> set)
    {
        try {
            LayoutItem pItem = pLayout.getItem();
            boolean bAffected;
            if (pItem != null && isItemAffected(pItem, sField)) {
                set.add(pItem.getName());
                bAffected = true;
            } else {
                bAffected = false;
            }
            // Container children of an affected item are added too. The child map is walked as
            // well, and any names reached twice collapse in the set.
            if (pLayout.hasChildren()) {
                for (String sName : (List<String>) pLayout.getChildNames()) {
                    LayoutNode pChild = pLayout.getChild(sName);
                    if (bAffected && pChild.hasChildren()) {
                        ConfigSource pChildItem = pChild.getItem();
                        if (pChildItem != null) {
                            set.add(pChildItem.getName());
                        }
                    }
                    collectLayoutFields(sField, pChild, set);
                }
                for (Map.Entry entry : (Set<Map.Entry>) pLayout.getChildMap().entrySet()) {
                    collectLayoutFields(sField, (LayoutNode) entry.getValue(), set);
                }
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Runs the node with no field.
     */
    public boolean runDefaultAction(XmlNode pNode, Object[] args)
    {
        return executeAction(null, pNode, args);
    }

    public boolean onCreate(boolean bProcessActions) {
        operationInProgress = true;

        try {
            // Grab some collection level settings and compute others.
            if (ownerCollection.isCached()) {
                // A cached collection defaults to not propagating dirty state. An explicit
                // "propagate-dirty" overrides this either way.
                propagateDirty = false;
            }
            propagateDirty = StringUtils.parseBoolean(ownerCollection.CollPropertyValue("propagate-dirty"), propagateDirty);

            // Only ever switched on here, never off.
            if (FieldExists("OBJTIMESTAMP")) {
                timeStampEnabled = true;
            }

            forceChanges = StringUtils.parseBoolean(ownerCollection.CollPropertyValue("forcechanges"), false);
            // Defaults to true when the collection does not set it.
            xlatExist = StringUtils.parseBoolean(ownerCollection.CollPropertyValue("xlat-exist"), true);

            XoneDataCollection pCol = ownerCollection;
            XmlNodeList pActions;

            int count;
            // If no actions, pick parent's.
            do {
                XmlNode pNode = pCol.GetNode("create");
                if (pNode != null) {
                    pActions = pNode.getElementsByName("action");
                    count = pActions.count();
                } else {
                    pActions = null;
                    count = 0;
                }
                pCol = pCol.getParentCollection();
            } while (pCol != null && count == 0);

            // Execute actions if any
            if (pActions != null) {
                for (int i = 0; i < pActions.count(); i++) {
                    XmlNode pAction = pActions.get(i);
                    boolean bAlways = StringUtils.parseBoolean(NodeUtils.getAttribute(pAction, "always"), false);
                    NodeUtils.getAttribute(pAction, "name");

                    // Actions run only if their rules hold
                    if ((bProcessActions || bAlways) && ValidateRulesUnscoped(pAction)
                            && !runDefaultAction(pAction, null)) {
                        return false;
                    }
                }
            }

            // Evaluate dependencies?
            dependent = StringUtils.parseBoolean(ownerCollection.CollPropertyValue("dependent"), true);

            // Apply the dependencies
            synchronized ( dependencyLock ) {
                // Dependencies are recalculated only when actions are processed, and only the
                // trackers marked as changed.
                if (dependencies != null && bProcessActions) {
                    for (Enumeration depSet = dependencies.keys(); depSet.hasMoreElements(); ) {
                        String sKey = (String) depSet.nextElement();
                        DependencyTracker pDep = (DependencyTracker) dependencies.get(sKey);
                        if (pDep.isChanged())
                            pDep.recalculate();
                    }
                }
            } // SYNCHRONIZED

            operationInProgress = false;

        } catch (XoneException e) {
            throw e;
        } catch (Exception e) {
            String cs = resources.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ");
            cs = cs.replace("{0}", "CXoneDataObject::OnCreate");
            if (!TextUtils.isEmpty(e.getMessage())) {
                cs = cs.concat(e.getMessage());
            }
            throw new XoneException(-10181, e, cs);
        }
        return true;
    }

    public String getRowId()
    {
        // The row-id field must hold a value, since toString is called on it directly.
        return get(ownerCollection.getConnection().getRowIdFieldName()).toString();
    }
}
