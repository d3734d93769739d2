package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import app.data2.ExecutionContext;
import activitysupport.ResourceLoader;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import util.CalendarUtils;
import util.NumberUtils;
import util.StringUtils;

import logging.Logger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import exceptions.XoneException;
import sql.ParsedSql;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
    public XoneDataCollection ownerCollection;
    public long idCounter;
    public long objectId;
    public String idString;
    public boolean bound;
    public boolean cacheValues;
    public boolean dependent;
    public Vector childObjects;
    public final int kind;
    public ConcurrentHashMap values;
    public Hashtable fieldOverrides;
    public Hashtable attributes;
    public Vector changedFields;
    public ConcurrentHashMap bindings;
    public boolean isReadOnly;
    public boolean isDirty;
    public ExecutionContext cache;
    public ExecutionContext execContext;
    public boolean newObject;
    public boolean loaded;
    public ResourceLoader messages;



    @Override
    public boolean Save() {

        String strkey = getKeyText(true);

        boolean useTransactions = StringUtils.toBoolean(ownerCollection.CollPropertyValue("transactions"), false);

        XoneConnectionData connDb = ownerCollection.getConnection();

        if (!isReadOnly && !ownerCollection.isCached()) {

            if (ownerCollection.getOwnerObject() != null && dependent) {
                if (ownerCollection.getOwnerObject().isNewObject()) {
                    return true;
                }
            }
            String idFieldName = getIdFieldName();
            // Reused below for field values and for the key used to find a new record
            String strValue = ownerCollection.CollPropertyValue("readonly");
            if (StringUtils.toBoolean(strValue, false)) {
                isReadOnly = true;
                return true;
            }

            String cleanKey = strkey.contains("'") ? StringUtils.remove(strkey, "'") : strkey;
            cleanKey = cleanKey.contains(" ") ? StringUtils.remove(cleanKey, " ") : cleanKey;
            cleanKey = cleanKey.contains(",") ? StringUtils.remove(cleanKey, ",") : cleanKey;

            boolean mustReindex = false;

            if (isDirty) {

                if (cacheValues && (!ownerCollection.usesStringKeys() && objectId <= 0 || ownerCollection.usesStringKeys() && (StringUtils.isEmpty(idString) || idString.compareToIgnoreCase("null") == 0))) {

                    String errDesc = "{0} failed. Object is current item and has no ID.";
                    errDesc = errDesc.replace("{0}", "CXoneDataObject::Save");
                    throw new XoneException(-1990, errDesc);

                }

                mustReindex = isNewObject();
                if (!validateFields()) {
                    return false;
                }

            }

            ParsedSql pSql = new ParsedSql(ownerCollection.getConnection().getRowIdFieldName(), messages);
            pSql.setTableName(getFixedUpdateObjectName());

            Recordset rsCheckKey = null;
            try {

                String strId = null;

                boolean stringKeys = ownerCollection.usesStringKeys();
                boolean multipleKey = ownerCollection.getMultipleKey();
                ownerCollection.getUpdateObjectName();
                boolean newRecord = false;
                long newid = 0L;

                boolean useRowIdField = true;

                if (isDirty) {

                    Enumeration fieldNames;
                    if (!StringUtils.toBoolean(ownerCollection.CollPropertyValue("incremental-save"), true)) {
                        fieldNames = values.keys();
                    } else {
                        fieldNames = changedFields.elements();
                    }

                    while (fieldNames.hasMoreElements()) {

                        String fieldName = (String) fieldNames.nextElement();

                        String fldType = FieldPropertyValue(fieldName, "type");
                        if (StringUtils.isEmpty(fldType) || fldType.equals("B") == false) {

                            boolean mustAdd = true;
                            if (!stringKeys && !multipleKey) {
                                mustAdd = fieldName.equals(idFieldName) == false;
                            }
                            if (mustAdd) {
                                // If dependent discard Filter Fields too
                                if (!StringUtils.isEmpty(getOwnerFilter())) {
                                    if (fieldName.startsWith("MAP_")) {
                                        mustAdd = false;
                                    }
                                    if (fieldName.charAt(0) == '$' || fieldName.charAt(0) == '#') {
                                        mustAdd = false;
                                    }
                                    if ((fieldName.equals(ownerCollection.getConnection().getRowIdFieldName()))) {
                                        if(!(StringUtils.isEmpty(cleanKey) || cleanKey.equals("NULL"))) mustAdd = false;
                                    }
                                }
                                if (mustAdd) {
                                    strValue = FieldPropertyValue(fieldName, "readonly");
                                    if (StringUtils.toBoolean(strValue, false)) {
                                        mustAdd = false;
                                    }
                                }
                                if (mustAdd) {

                                    if (fieldName.equals(ownerCollection.getConnection().getRowIdFieldName())) {
                                        useRowIdField = false;
                                    }

                                    String name = FieldPropertyValue(fieldName, "alias");
                                    if (StringUtils.isEmpty(name)) {
                                        name = lookupCollectionValueFlagged(fieldName, true);
                                    }

                                    Object value = null;
                                    if (values.containsKey(fieldName)) {
                                        value = values.get(fieldName);
                                    }

                                    // If it is locator type, try numeric first
                                    boolean isLocator = StringUtils.isEmpty(FieldPropertyValue(fieldName, "mapcol"));
                                    if (!isLocator && value != null) {
                                        if (CalendarUtils.isNumber(value)) {
                                            long jValue = NumberUtils.toLong(value);
                                            if (0L == jValue) {
                                                value = null;
                                            } else {
                                                value = jValue;
                                            }
                                        } else {
                                            String sValue = value.toString();
                                            value = (!StringUtils.isEmpty(sValue)) ? sValue : null;
                                        }
                                    }
                                    strValue = formatKey(value);
                                    if (value instanceof String) {
                                        if (!StringUtils.isEmpty(strValue) && strValue.length() > 2) {
                                            if (ownerCollection.getConnection().HasEscapeChars()) {
                                                String tmpValue = strValue.substring(1, strValue.length() - 1);
                                                tmpValue = ownerCollection.getConnection().EscapeString(tmpValue);
                                                strValue = "'" + tmpValue + "'";
                                            }
                                        }
                                    }

                                    name = toIndexPlaceholder(name);
                                    pSql.setField(name, strValue);

                                    String strEmbed = FieldPropertyValue(fieldName, "embed");
                                    if(StringUtils.toBoolean(strEmbed, false)) pSql.setFieldFlags(name, 1);

                                }
                            }
                        }
                    }

                    if (pSql.getFields().size() > 0) {

                        if (!isNewObject()) {

                            // Existing record: update it by its key
                            if (!multipleKey) {
                                pSql.setWhere("WHERE " + idFieldName + "=" + strkey);
                            } else {
                                pSql.setWhere(buildKeyFilter(true));
                            }
                            pSql.setType(3);

                            String sql = pSql.getSql();
                            if (ownerCollection.isDebugEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
                                Utils.logMessage("XOneDatabase.log", sql);
                                Logger.debug(sql);
                            }

                            boolean isOnline = connDb.getIsReplicating();
                            if (isOnline) {
                                isOnline = !ownerCollection.getOwnerApp().isActive() || ownerCollection.isReplicated();
                            }

                            if (connDb.ExecuteSqlString(null, sql, isOnline) == null) {
                                return false;
                            }
                            pSql.setType(3);
                            if (ownerCollection.getMultipleKey()) {
                                buildKeyFilter(true);
                            } else {
                                getIdFieldName();
                                getKeyText(true);
                            }

                        } else {

                            // New record: insert it and retrieve its key
                            strId = getRowIdValue();

                            if (ownerCollection.getConnection().getIsReplicating() || (!stringKeys && !multipleKey)) {

                                if (!checkUniqueFields()) {
                                    return false;
                                }
                                if (useRowIdField) {
                                    do {
                                        strId = ownerCollection.getNewRowId();
                                    } while (!ownerCollection.isRowIdAvailable(strId));
                                    String strRowId = formatKey(strId);
                                    pSql.setField(ownerCollection.getConnection().getRowIdFieldName(), strRowId);
                                    strValue = strId;
                                } else {
                                    Object oKey = getProperty(ownerCollection.getConnection().getRowIdFieldName());
                                    if (oKey != null) {
                                        strId = oKey.toString();
                                        strValue = formatKey(strId);
                                    }
                                }
                                pSql.setType(1);
                            }

                            String sql = pSql.getSql();
                            if (ownerCollection.isDebugEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
                                Utils.logMessage("XOneDatabase.log", sql);
                                getOwnerApp().appendConsole(sql);
                                Logger.debug(sql);
                            }

                            boolean isOnline = connDb.getIsReplicating();
                            if (isOnline) {
                                isOnline = !ownerCollection.getOwnerApp().isActive() || ownerCollection.isReplicated();
                            }

                            if (useTransactions) {
                                useTransactions = connDb.supportsTransactions();
                            }

                            if (useTransactions) {
                                connDb.beginTrans();
                            }

                            Object oResult = null;
                            if (isOnline) {
                                if (connDb.acceptsParsedSentences()) {
                                    oResult = connDb.ExecuteParsedSql(pSql);
                                } else {
                                    oResult = connDb.ExecuteSqlString(sql);
                                }
                            } else {
                                if (connDb.acceptsParsedSentences()) {
                                    oResult = connDb.ExecuteLocalParsedSql(pSql);
                                } else {
                                    oResult = connDb.ExecuteLocalSqlString(sql);
                                }
                            }

                            if (oResult instanceof Boolean) {
                                Boolean okResult = (Boolean) oResult;
                                if (!okResult) {
                                    if (useTransactions) {
                                        connDb.rollBack();
                                    }
                                    return false;
                                }
                            }
                            if (oResult instanceof Recordset) {

                                Recordset rs = (Recordset) oResult;
                                String strTargetCol = ownerCollection.CollPropertyValue("save-result");
                                if (!TextUtils.isEmpty(strTargetCol)) {

                                    XoneDataCollection rsCol = ownerCollection.getOwnerApp().GetCollection(strTargetCol);
                                    if (rsCol != null) {

                                        XoneDataObject newObj = rsCol.CreateObject();
                                        rsCol.AddItem(newObj);

                                        newObj.loadFromRecordSet(rs);
                                        ownerCollection.getOwnerApp().insertStackValue(newObj);
                                    }

                                }

                            }

                            if (stringKeys || multipleKey) {
                                newid = 0L;
                            } else {

                                if (connDb.retrievesAutonumericKeys()) {
                                    try {
                                        if (!strValue.startsWith("'")) {
                                            strValue = "'" + strValue;
                                        }
                                        String strKeyValue = !strValue.endsWith("'") ? strValue + "'" : strValue;
                                        newid = connDb.RetrieveNumericKey(getOwnerAppName(), idFieldName, ownerCollection.getRowIdColumnName(), strKeyValue);
                                    } catch (Exception de) {
                                        newid = -1L;
                                    }
                                } else {

                                    String selectSql = "SELECT " + idFieldName + " FROM " + getOwnerAppName() + " WHERE " + ownerCollection.getRowIdColumnName() + "=" + strValue;
                                    if (ownerCollection.isDebugEnabled() || ownerCollection.getOwnerApp().isDebugMode()) {
                                        Utils.logMessage("XOneDatabase.log", "Save Find Record: " + selectSql);
                                        Logger.debug(selectSql);

                                    }
                                    rsCheckKey = ownerCollection.getConnection().CreateRecordset(selectSql);

                                    if (rsCheckKey != null) {
                                        if (rsCheckKey.next()) {
                                            if (!stringKeys) {
                                                newid = NumberUtils.toLong(rsCheckKey.getFieldValue(idFieldName, ownerCollection.getDataFormat()));
                                                if (newid == 0L) {
                                                    if (!useTransactions) {
                                                        sql = "DELETE FROM " + ownerCollection.getTableName() + " WHERE " + ownerCollection.getRowIdColumnName() + "=" + formatKey(strId);
                                                        if (ownerCollection.getConnection().ExecuteSqlString(sql) != null) {
                                                            String errDesc = messages.getString("SYS_MSG_OBJ_SAVEFAIL_02", "{0} failed. Field '{1}' seems to be non-identity or it is not being updated.");
                                                            errDesc = errDesc.replace("{0}", "CXoneDataObject::Save").replace("{1}", idFieldName);
                                                            throw new XoneException(-19899, errDesc);
                                                        }
                                                        return false;
                                                    }
                                                    connDb.rollBack();
                                                }
                                            } else {
                                                newid = -1L;
                                            }
                                        } else {
                                            newid = 0L;
                                        }
                                        rsCheckKey.close();
                                        // Already closed, the error handling below must not close it again
                                        rsCheckKey = null;

                                    } else {
                                        sql = "DELETE FROM " + ownerCollection.getTableName() + " WHERE " + ownerCollection.getRowIdColumnName() + "=" + strValue;
                                        ownerCollection.getConnection().ExecuteSqlString(sql);

                                        String errDesc = messages.getString("SYS_MSG_OBJ_SAVEFAIL", "{0} failed. Cannot get Object ID.");
                                        errDesc = errDesc.replace("{0}", "CXoneDataObject::Save");
                                        if (useTransactions) {
                                            connDb.rollBack();
                                        }
                                        throw new XoneException(-1999, errDesc);
                                    }
                                }
                            }

                            newObject = false;
                            newRecord = true;

                        }

                    }
                }

                if (newid > 0L) {

                    if (StringUtils.isEmpty(strId)) {
                        getRowIdValue();
                    }

                    if (!stringKeys) {
                        put(idFieldName, newid);
                        idString = String.format(Locale.US, "%s", Long.valueOf(newid));
                    }
                    objectId = newid;

                    if (useRowIdField) {
                        put(ownerCollection.getRowIdColumnName(), pSql.getKeyValue());
                    }
                }

                boolean okToContinue = true;
                try {
                    okToContinue = saveLinkedObjects();
                } catch (Exception de) {
                    resetOrRollback(newRecord, useTransactions);
                    throw de;
                }

                if (okToContinue) {

                    if(childObjects.size() > 0) {
                        try {
                            okToContinue = purgeDeletedObjects();
                        } catch (Exception de) {
                            if (newid > 0L) {

                                resetOrRollback(newRecord, useTransactions);
                            }
                            throw de;
                        }
                    }

                    if (okToContinue) {
                        // Proceed to collection functionality...
                        try {
                            okToContinue = saveAllCollections();
                        } catch (Exception de) {
                            if (newid > 0L) {

                                resetOrRollback(newRecord, useTransactions);
                            }
                            throw de;
                        }
                    }

                    if (okToContinue) {
                        if(childObjects.size() > 0) {
                            try {
                                okToContinue = purgeDeletedObjects();
                            } catch (Exception de) {
                                if (newid > 0L) {
                                    resetOrRollback(newRecord, useTransactions);
                                }
                                throw de;
                            }
                        }
                    }

                    if (okToContinue) {

                        Object rsUpdate = connDb.commit();

                        if (rsUpdate != null) {
                            if (rsUpdate instanceof Recordset) {

                                Recordset rsOpen = (Recordset) rsUpdate;
                                String strTargetCol = ownerCollection.CollPropertyValue("save-result");
                                if (!TextUtils.isEmpty(strTargetCol)) {

                                    XoneDataCollection rsCol = ownerCollection.getOwnerApp().GetCollection(strTargetCol);

                                    if (rsCol != null) {

                                        XoneDataObject newObj = rsCol.CreateObject();
                                        rsCol.AddItem(newObj);
                                        if (rsOpen.next()) {
                                            newObj.loadFromRecordSet(rsOpen);
                                        }
                                        ownerCollection.getOwnerApp().insertStackValue(newObj);
                                    }
                                }

                            }
                        }

                        // Reset Dirty Flag
                        setModified(false);

                        // A new object gets indexed in its collection
                        if (mustReindex) ownerCollection.indexObject(this);

                    } else {
                        if (newid > 0L) {
                            resetOrRollback(newRecord, useTransactions);
                        } else {
                            if (useTransactions) {
                                connDb.rollBack();
                            }
                        }
                    }

                } else {
                    resetOrRollback(newRecord, useTransactions);
                }

                return okToContinue;

            } catch (XoneException de) {
                if (rsCheckKey != null) {
                    try {
                        rsCheckKey.close();
                    } catch (DbException e2) {
                    }
                }
                if (useTransactions) {
                    connDb.rollBack();
                }
                throw de;
            } catch (Exception ex) {

                if (rsCheckKey != null) {
                    try {
                        rsCheckKey.close();
                    } catch (DbException e2) {
                    }
                }
                if (useTransactions) {
                    connDb.rollBack();
                }
                throw new XoneException(-10111, ex);

            }

        }
        return true;
    }
}
