package xone.runtime.core;

import scripting.ScriptNodes;

import vbs.runtime.EvaluationStatement;
import vbs.runtime.PropertyRuntimeObject;
import app.data2.QueryParams;
import app.data2.ExecutionContext;
import app.data2.FilterResult;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import utilities.NumberUtils;
import utilities.CalendarUtils;
import utilities.StringUtils;

import app.xml2.NodeUtils;

import logging.Logger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import errors.XoneException;
import errors.XoneScriptException;
import activitysupport.ResourceLoader;
import activitysupport.NamedNode;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

/**
 * Java representation of CXoneDataObject
 *
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
    public ResourceLoader messages;
    public XoneDataCollection ownerCollection;
    public Calendar creationTime;
    public boolean bound;
    public boolean active;
    public long objectId;

    public Hashtable collections;
    public ConcurrentHashMap values;

    public ExecutionContext cache;
    public final int kind;
    public boolean isReadOnly;
    public boolean deleteProcessed;


    /**
     * Object Id String
     *
     * @return object id
     */
    @Override
    public String GetObjectIdString() {
        return getKeyText(false);
    }//GetObjectIdString


    /**
     * Script access to the Item and OldItem properties.
     * An access type of 1 assigns the second argument, 2 reads the value.
     */
    public final Object vbsAccess(
            final String oName,
            final int accessType,
            final Object[] oArgs
    ) {
        // Accepts one or two arguments, and the first must be a String field name. The property
        // name is matched case-insensitively with Locale.US. An unknown name or access type
        // returns null, and a write always returns null.
        checkParamsNotNull(oName, oArgs);
        if (oArgs.length < 1 || oArgs.length > 2) {
            String sMsg = messages.fetch(
                    "SYS_MSG_VBS_BADPARAMCOUNT",
                    "VBS Runtime Error. Incorrect number of parameters for '{0}'"
            ).replace("{0}", oName);
            throw new XoneException(-92104, sMsg);
        }
        Object oField;
        String sField;
        oField = oArgs[0];
        if (!(oField instanceof String)) {
            String sMsg = messages.fetch(
                    "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                    "VBS Runtime Error. {0}. Parameter: {1} type mismatch."
            ).replace("{0}", oName).replace("{1}", "1");
            throw new XoneException(-92116, sMsg);
        }
        sField = oField.toString();
        String sLName = oName.toLowerCase(Locale.US);
        switch (accessType) {
            case 1:
                // A write needs exactly two arguments: the field and its new value.
                if (oArgs.length != 2) {
                    String sMsg = messages.fetch(
                            "SYS_MSG_VBS_BADPARAMCOUNT",
                            "VBS Runtime Error. Incorrect number of parameters for '{0}'"
                    ).replace("{0}", oName);
                    throw new XoneException(-92105, sMsg);
                }
                if (sLName.equals("item")) {
                    put(sField, oArgs[1]);
                } else if (sLName.equals("olditem")) {
                    setOldItem(sField, oArgs[1]);
                }
                break;
            case 2:
                if (sLName.equals("item")) {
                    return get(sField);
                } else if (sLName.equals("olditem")) {
                    return getOldItem(sField);
                }
                break;
        }//switch
        return null;
    }//vbsAccess code


    @Override
    public Object DoRunScript(XmlNode oNode, Object[] oReplacements) {
        // Includes are processed first, so included VBS statements are already in qp when the
        // script runs. Replacements are bound after them.
        QueryParams qp = new QueryParams(this);
        // Include external scripts //
        XmlNodeList nl = oNode.getElementsByName("include");
        XmlNode nd;
        String lang;
        String sFile;
        String sEncoding;
        String sCompile;
        boolean delay;
        boolean compile;
        for (int i = 0, l = nl.count(); i < l; i++) {
            nd = nl.get(i);
            sFile = nd.getAttribute("file");
            lang = StringUtils.defaultIfEmpty(nd.getAttribute("language"), getOwnerApp().getDefaultScriptLanguage());
            sEncoding = nd.getAttribute("encoding");
            sCompile = nd.getAttribute("delay-compilation");
            // delay-compilation defaults to false and compile defaults to true when absent or
            // unparsable.
            delay = StringUtils.toBoolean(sCompile, false);
            sCompile = nd.getAttribute("compile");
            compile = StringUtils.toBoolean(sCompile, true);

            if (!StringUtils.isEmpty(sFile))
                if (lang.compareToIgnoreCase("javascript") == 0)
                    getOwnerApp().includeJavascript(sFile, sEncoding, delay, compile, qp);
                else {
                    EvaluationStatement os = getOwnerApp().loadVbsIncludeFile(sFile, null, "vbscript", sEncoding);
                    // A VBS include that cannot be loaded aborts the whole run. JavaScript
                    // includes are handed to the app instead.
                    if (os == null)
                        throw new XoneScriptException(-1,
                                "Script execution failed in LoadIncludeFile()" +
                                        ", file name " + sFile);
                    qp.getItems().addElement(os);
                }//if-else
        }//for

        if (oReplacements != null)
            qp.bindParams(oNode, oReplacements);
        //--.//
        // Get script name ... //
        nl = oNode.getElementsByName("script");
        String scriptName;
        for (int i = 0, l = nl.count(); i < l; i++) {
            nd = nl.get(i);
            scriptName = NodeUtils.getAttribute(nd, "name");
            // A named script is resolved against the collection's script nodes and skipped if not
            // found. Only the first script that resolves is run.
            if (!StringUtils.isEmpty(scriptName)) {
                nd = ownerCollection.GetNode("script", "name", scriptName);
                if (nd == null)
                    continue;
            }//if
            // scriptName is reused here to hold the language, which falls back to the app default.
            scriptName = NodeUtils.getAttribute(nd, "language");
            if (StringUtils.isEmpty(scriptName))
                scriptName = getOwnerApp().getDefaultScriptLanguage();
            return getOwnerApp().runScript(
                    ScriptNodes.getFunctionName(oNode),
                    scriptName,
                    nd.getText(),
                    qp
            );
        }//for
        return null;
    }//DoRunScript

    @Override
    public Object DoRunScriptFunction(
            String language,
            String functionName,
            String sCode,
            Object[] oReplacements) {
        // Replacements are bound as plain values here, not as node parameters as in DoRunScript.
        QueryParams qp = new QueryParams(this);
        if (oReplacements != null)
            qp.bindValues(oReplacements);
        return getOwnerApp().runScript(functionName, language, sCode, qp);
    }//DoRunScriptFunction

    /**
     * Deletes object
     *
     * @return true if success
     * @throws XoneException
     */
    public boolean deleteObject() {
        // deleteProcessed is set on every exit, failures included. From the second call on,
        // canDelete() is consulted before anything runs. Any error other than XoneException is
        // rethrown as -1001, with its message appended.
        try {
            // Objects of a cached collection report success without touching the database or
            // running any delete actions.
            if (ownerCollection.isCached())
                return true;
            // Get name of table ...
            String tName;
            String sQuery;
            boolean flagPreDelete;
            boolean flagPostDelete;
            flagPreDelete = deleteProcessed ? canDelete() : true;
            flagPostDelete = false;
            if (flagPreDelete && !ownerCollection.isCached()) {
                flagPostDelete = true;
            }//if
            if (flagPostDelete) {
                // Pre-delete actions run before the SQL. If they fail, the row is kept and -6000
                // is thrown.
                flagPostDelete = executeDeleteActionsBefore();
                if (!flagPostDelete) {
                    deleteProcessed = true;
                    sQuery = messages.fetch(
                                                            "SYS_MSG_OBJ_DELETEOBJFAIL_01",
                                                            "{0} failed. Pre-delete actions have not been executed."
                                                    )
                                                    .replace(
                                                            "{0}",
                                                            "CXoneDataObject::DeleteObject"
                                                    )
                    ;
                    throw new XoneException(-6000, sQuery);
                }//if
            }//if
            // The object is not already deleted... query is allowed
            if (!StringUtils.isEmpty(getObjectName()) && !GetObjectIdString().equals("NULL")) {
                // A veto from canDelete() returns false with no SQL and no actions.
                if (!flagPreDelete) {
                    deleteProcessed = true;
                    return false;
                }//if
                tName = getTableName();
                sQuery = "DELETE FROM " + tName + " WHERE " + getIdFieldName() + "=" + getKeyText(true);
                if (ownerCollection.isSqlLogEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
                    Utils.logMessage("XOneDatabase.log", sQuery);
                    Logger.log(sQuery);
                }
                boolean flagReplicate = false;
                // Replication is requested only while the connection replicates, and then only if
                // the app is inactive or the collection is marked replicated.
                if (ownerCollection.getConnection().getIsReplicating()) {
                    flagReplicate = !ownerCollection.getOwnerApp().isActive() || ownerCollection.isReplicated();
                }//if
                ownerCollection.getConnection().ExecuteSqlString(null, sQuery, flagReplicate);
            }//if
            // Post-delete actions run only when the pre-delete actions ran and succeeded. A
            // failure throws -6001 after the row is already gone.
            if (flagPreDelete && flagPostDelete) {
                flagPostDelete = executeDeleteActions(true);
                if (!flagPostDelete) {
                    deleteProcessed = true;
                    sQuery = messages.fetch(
                                                            "SYS_MSG_OBJ_DELETEOBJFAIL_02",
                                                            "{0} failed. Could not execute post-delete actions."
                                                    )
                                                    .replace(
                                                            "{0}",
                                                            "CXoneDataObject::DeleteObject"
                                                    )
                    ;
                    throw new XoneException(-6001, sQuery);
                }//if
            }//if
            deleteProcessed = true;
            return true;
        }//try
        catch (XoneException xoe) {
            throw xoe;
        } catch (Exception e) {
            String s = e.getMessage();
            String sMsg = messages.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ")
                    .replace("{0}", "CXoneDataObject::DeleteObject");
            if (!TextUtils.isEmpty(s))
                sMsg += s;
            throw new XoneException(-1001, e, sMsg);
        }//catch
    }//deleteObject

    /**
     * Computes a "fails" flag, not a "passes" flag. evaluateRule stores its negation, so true here
     * makes the rule result false. The rule name picks the operator: "greater-than" and "not" are
     * substring tests, so "is-not-greater-than" sets both. With value 5 and target 3,
     * "is-greater-than" gives flag 5 <= 3 = false, so the rule result is true.
     */
    public final boolean evaluateCompare(String fieldName, Object value, XmlNode node, String ruleName, XoneDataObject srcObject) {
        boolean greaterThanComparison = ruleName.contains("greater-than");
        boolean negated = ruleName.contains("not");
        String targetField;
        targetField = NodeUtils.getAttribute(node, "field");
        long newLongValue;
        long target;
        double target2;
        double newDblValue2;
        String ty2;
        Calendar mValue = null;
        Calendar tValue = null;
        String attrValue;
        Object target3;
        // The comparison target is either the literal "value" attribute, parsed with the "type"
        // attribute (default "N2"), or the named field read from srcObject rather than from this
        // object.
        if (StringUtils.isEmpty(targetField)) {
            attrValue = NodeUtils.getAttribute(node, "value");
            ty2 = NodeUtils.getAttribute(node, "type");
            if (StringUtils.isEmpty(ty2))
                ty2 = "N2";
            target3 = srcObject.parseValue(attrValue, ty2);
        } else {
            target3 = srcObject.GetPropertyValue(targetField);
        }//if-else
        String sSrcField = NodeUtils.getAttribute(node, "srcfield");
        Object mVal;
        // The compared value is the given value, unless "srcfield" names a field on this object.
        // It is cast toward the target's type before the type test below.
        mVal = castTo(StringUtils.isEmpty(sSrcField) ? value : GetPropertyValue(sSrcField), target3);

        Class cl = mVal.getClass();
        boolean flag = false;
        String cl_name = cl.getName().toLowerCase();
        //is long value?
        if (cl_name.equals("long") || cl_name.equals("integer")) {
            newLongValue = NumberUtils.toLong(mVal);
            target = NumberUtils.toLong(target3);
            if (greaterThanComparison) {
                if (negated)
                    flag = newLongValue > target;
                else
                    flag = newLongValue <= target;
            } else {
                if (negated)
                    flag = newLongValue < target;
                else
                    flag = newLongValue >= target;
            }//if-else
        }//if-else
        //is numeric value?
        else if (cl_name.equals("double") || cl_name.equals("single")) {
            newDblValue2 = NumberUtils.toDouble(mVal);
            target2 = NumberUtils.toDouble(target3);
            if (greaterThanComparison) {
                if (negated)
                    flag = newDblValue2 > target2;
                else
                    flag = newDblValue2 <= target2;
            } else {
                if (negated)
                    flag = newDblValue2 < target2;
                else
                    flag = newDblValue2 >= target2;
            }//if-else
        }//else if
        //is datetime value?
        else if (cl_name.equals("datetime") ||
                cl_name.equals("date") ||
                cl_name.equals("time") ||
                cl_name.equals("calendar")
        ) {
            mValue = CalendarUtils.toCalendar(mVal);
            tValue = CalendarUtils.toCalendar(target3);
            if (greaterThanComparison) {
                if (negated)
                    flag = mValue.getTime().getTime() > tValue.getTime().getTime();
                else
                    flag = mValue.getTime().getTime() <= tValue.getTime().getTime();
            } else {
                if (negated)
                    flag = mValue.getTime().getTime() < tValue.getTime().getTime();
                else
                    flag = mValue.getTime().getTime() >= tValue.getTime().getTime();
            }//if-else
        }//else if
        // Stays false when no numeric or date branch matched, so evaluateRule then reports the
        // rule as passed.
        return flag;
    }//evaluateCompare

    public Object callMethod(String sMethod) {
        return runMethod(sMethod);
    }//callMethod

    @Override
    public boolean ExecuteNode(XmlNode oNode, Object[] oReplacements) {
        if (oNode == null)
            return false;
        return executeAction(oNode, oReplacements);
    }

    /**
     * Access to value converter.
     */
    public String toDisplayText(Object input) {
        return developValueOf(input, true);
    }//toDisplayText


    /**
     * Evaluate a filtering rule
     *
     * @param scriptName Name of the executed script
     * @param value      new value of the changed field. May be null
     * @param rule       XML node specifying the instructions
     * @param cObj       owner object. It may be different from the target of the rule evaluation
     * @return filter evaluation.
     * @throws XoneException
     */
    public FilterResult evaluateRule(String scriptName, Object value, XmlNode rule, XoneDataObject cObj) {
        FilterResult fResult = null;
        boolean flagProceed = false;

        String sTag = NodeUtils.getAttribute(rule, "name");
        if (cObj == null)
            cObj = this;
        final String oi = StringUtils.isEmpty(sTag) ? NodeUtils.getAttribute(rule, "value").toLowerCase() : sTag;
        // Only a "value" attribute is lowercased. A "name" attribute must already match these
        // labels exactly. Labels not listed leave flagProceed false, so the rule passes.
        switch (oi) {
            case "fail-if-null":
            case "failifnull":
            case "fail-if-zero":
            case "failifzero":
            case "fail-if-empty":
                // Fail-if, fail-if-valid and for-each rules return their own result directly and
                // skip applyValidationRule.
                return evaluateFailIfNull(rule, oi);
            case "fail-if-valid":
            case "fail-if-not-valid":
                return evaluateRules(rule, oi);
            case "is-not-null":
            case "is-null":
                flagProceed = evaluateNotEmpty(rule, oi);
                break;
            case "is-lower-than":
            case "is-not-greater-than":
            case "is-greater-than":
            case "is-not-lower-than":
                flagProceed = evaluateCompare(scriptName, value, rule, oi, cObj);
                break;
            case "is-equal-to":
            case "is-not-equal-to":
                flagProceed = evaluateFieldEquals(scriptName, value, rule, oi, cObj);
                break;
            case "is-zero-contents":
            case "is-not-zero-contents":
                flagProceed = hasNonZeroProduct(rule, oi);
                break;
            case "is-valid-datetime":
            case "is-not-valid-datetime":
                flagProceed = evaluateCast(value, oi);
                break;
            case "is-valid-ccc":
            case "is-not-valid-ccc":
                fResult = evaluateChanged(value, oi);
                break;
            case "is-valid-nif":
            case "is-not-valid-nif":
                fResult = evaluateNormalized(value, oi);
                break;
            case "eof":
            case "not-eof":
            case "neof":
                flagProceed = evaluateEofRule(rule, oi);
                break;
            case "for-each":
                return evaluateFilterNode(scriptName, value, rule, cObj);
            case "combined":
            case "not-combined":
                // Unlike for-each, a combined result is completed and then still goes through
                // applyValidationRule below.
                fResult = evaluateFilterNode(scriptName, value, rule, cObj);
                fResult.complete();
                break;
            case "runscript":
                try {
                    // The changed value is pushed on the app stack for the script, and the
                    // script's answer is popped back. A nonzero answer fails the rule.
                    getOwnerApp().insertStackValue(value);
                    try {
                        DoRunScript(rule, null);
                    } catch (XoneScriptException e) {
                        // A script error is only printed, and the pop still runs. Any other
                        // exception fails the rule.
                        e.printStackTrace();
                    }
                    Object oResult = getOwnerApp().PopValue();
                    flagProceed = NumberUtils.toInt(oResult) != 0;
                } catch (Exception e) {
                    flagProceed = true;
                }
                break;
            // An empty method name leaves flagProceed false, so the rule passes without running
            // anything.
            case "executemethod":
                String sMethod = NodeUtils.getAttribute(rule, "methodname");
                if (!StringUtils.isEmpty(sMethod)) {
                    try {
                        getOwnerApp().insertStackValue(value);
                        runMethod(sMethod);
                        Object oResult = getOwnerApp().PopValue();
                        if (NumberUtils.toInt(oResult) != 0)
                            flagProceed = true;
                    } catch (Exception e) {
                        flagProceed = true;
                    }
                }//if
                break;
            case "false":
                // A rule named "false" always fails.
                flagProceed = true;
                break;
        }//switch
        if (fResult == null) {
            fResult = new FilterResult();
            // flagProceed true means the rule failed, so the stored result is its negation.
            fResult.setResult(!flagProceed);
        }//if
        fResult = applyValidationRule(scriptName, value, rule, fResult);
        return fResult;
    }//evaluateRule

    /**
     * The method name comes from "methodname", else "method". The result is always true, even when
     * there is nothing to run.
     */
    public final boolean runMethodNode(XmlNode n) {
        String sMethod = NodeUtils.getAttribute(n, "methodname");
        if (StringUtils.isEmpty(sMethod))
            sMethod = NodeUtils.getAttribute(n, "method");
        if (StringUtils.isEmpty(sMethod))
            return true;
        runMethod(sMethod);
        return true;
    }//runMethodNode

    /**
     * Takes one String (field) or two Strings. Each wrong type or count has its own error code,
     * from -92112 to -92115.
     */
    public final XoneDataObject getObjectItem(Object[] oArgs) {
        String sMsg;
        checkParamsNotNull("ObjectItem", oArgs);
        Object oField;
        String sField;
        switch (oArgs.length) {
            case 1:
                oField = oArgs[0];
                if (!(oField instanceof String)) {
                    sMsg = messages.fetch(
                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch."
                    )
                            .replace("{0}", "ObjectItem")
                            .replace("{1}", "1");
                    throw new XoneException(-92112, sMsg);
                }
                sField = oField.toString();
                return getMappedObject(sField);
            case 2:
                oField = oArgs[0];
                if (!(oField instanceof String)) {
                    sMsg = messages.fetch(
                                                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                                                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch."
                                                    )
                                                    .replace("{0}", "ObjectItem")
                                                    .replace("{1}", "1")
                    ;
                    throw new XoneException(-92113, sMsg);
                }
                Object oField2 = oArgs[1];
                if (!(oField2 instanceof String)) {
                    sMsg = messages.fetch(
                                                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                                                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch."
                                                    )
                                                    .replace("{0}", "ObjectItem")
                                                    .replace("{1}", "2")
                    ;
                    throw new XoneException(-92114, sMsg);
                }
                return getMappedObject(oField.toString(), oField2.toString());
            default:
                sMsg = messages.fetch(
                                                        "SYS_MSG_VBS_BADPARAMCOUNT",
                                                        "VBS Runtime Error. Incorrect number of parameters for '{0}'"
                                                )
                                                .replace("{0}", "ObjectItem")
                ;
                throw new XoneException(-92115, sMsg);
        }//switch
    }//getObjectItem

    @Override
    public boolean FieldExists(String sFieldName) {
        return ownerCollection.FieldExists(sFieldName);
    }//FieldExists

    @Override
    public String FieldPropertyValue(String sFieldName, String sProperty) {
        return FieldPropertyValue(sFieldName, sProperty, true);
    }//FieldPropertyValue

    public String developValueOf(Object content, boolean flagTypeDefined) {
        return ownerCollection.developValue(content, flagTypeDefined);
    }//developValueOf

    /**
     * Evaluates a rule node without script name, value or owner object
     * @param oNode rule node
     * @return rule evaluation result
     */
    public boolean checkRule(XmlNode oNode) {
        // A null owner makes this object the rule target, and a null value is passed to the rule.
        return evaluateRule(null, null, oNode, null).getResult();
    }//checkRule


    public boolean isIdentityPending() {
        // Reports the bound flag, except for numeric keys. There, a positive id clears it when
        // "identity-key" reads as true (default true). An id of 0 or below, or any error while
        // reading it, keeps the bound value.
        boolean flagM = bound;
        if (!flagM) return flagM;
        if (ownerCollection.usesStringKeys()) return flagM;
        try {
            long id = NumberUtils.toLong(GetPropertyValue(ownerCollection.getIdFieldName()));
            if (id <= 0L)
                return flagM;
            String idKey = ownerCollection.CollPropertyValue("identity-key");
            if (StringUtils.toBoolean(idKey, true))
                flagM = false;
        } catch (Exception e) {
            // errors are ignored
        }
        return flagM;
    }//isIdentityPending

    @Override
    public List GetAllContentNames() {
        // Returns a fresh list. Keys are cast to String, and their order follows Hashtable
        // enumeration.
        if (collections == null || collections.size() <= 0) {
            return new ArrayList();
        }
        List rObject = new ArrayList();
        Enumeration sNames = collections.keys();
        while (sNames.hasMoreElements()) {
            rObject.add((String) sNames.nextElement());
        }//while
        return rObject;
    }//GetAllContentNames

    @Override
    public List GetAllContents() {
        if (collections == null || collections.size() <= 0) {
            return new ArrayList();
        }
        // Copied into a new list, so callers can change it without touching the collections table.
        Collection tempCol = collections.values();
        return new ArrayList(tempCol);
    }//GetAllContents

    @Override
    public double GetDblVal(String sFieldName) {
        Object fieldValue = get(sFieldName);
        double rVal = 0;
        try {
            // Unconvertible values yield 0 instead of an exception.
            rVal = NumberUtils.toDouble(fieldValue);
        } catch (Exception e) {
            //swallow the exception
        }
        return rVal;
    }//GetDblVal

    @Override
    public long GetLong(String property) {
        Object titd = get(property);
        // A missing value reads as 0.
        if (titd == null)
            return 0;
        long l = NumberUtils.toLong(titd);
        return l;
    }//GetLong

    /**
     * Access to the type node
     * @param sName name of the node
     * @return node
     */
    @Override
    public XmlNode GetNode(String sName) {
        return ownerCollection.GetNode(sName);
    }//GetNode

    /**
     * Filtering of types by node name or attribute and value
     * @param sName TagName
     * @param sAttr Attribute
     * @param sVal Attribute value
     * @param byValue flag indicating value or contents
     * @return List of nodes
     */
    @Override
    public XmlNodeList GetNodeList(
            String sName, String sAttr, String sVal, boolean byValue
    ) {
        return ownerCollection.GetNodeList(sName, sAttr, sVal, byValue);
    }//GetNodeList

    @Override
    public Object GetPropertyManager(String property, Object[] oParams) {
        NamedNode typeInfo = GetTypeInfo(property);
        // A new property wrapper is built on every call and carries the given arguments.
        PropertyRuntimeObject prO = new PropertyRuntimeObject(property, this, getOwnerApp(), typeInfo);
        prO.setArgs(oParams);
        return prO;
    }//GetPropertyManager

    @Override
    public Object GetPropertyValue(String fieldName) {
        // The name is resolved through lookupCollectionValue before the value is read.
        fieldName = lookupCollectionValue(fieldName);
        return get(fieldName);
    }//GetPropertyValue

    @Override
    public int GetRawNumberField(String property) {
        Object oResult = GetPropertyValue(property);
        return NumberUtils.toInt(oResult);
    }//GetRawNumberField

    @Override
    public String GetRawStringField(String property) {
        return getTrimmedPropertyValue(property, false, false);
    }//GetRawStringField

    /**
     * Dynamic Type information access
     * @param tName Property name
     * @return tag specifying the property type or null
     */
    @Override
    public NamedNode GetTypeInfo(String tName) {
        return getOwnerApp().getCachedStylesheet("XoneDataObject", tName);
    }//GetTypeInfo


}//XoneDataObject
