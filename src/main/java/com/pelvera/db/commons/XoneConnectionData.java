package com.pelvera.db.commons;

import com.pelvera.interfaces.IXoneApp;

import java.util.Hashtable;
import java.util.Map;

import activitysupport.ObjectHolder;
import activitysupport.ResourceLoader;
import activitysupport.XmlNode;
import helpers.ValueFormatter;
import sql.ParsedSql;

/**
 * The settings of one named connection of an app (the connection elements of its mappings) and
 * the SQL work that goes through it: opening connections, running statements, building
 * recordsets, quoting values. XoneDbConnectionData is the local SQLite one; the others are the
 * remote providers (RSS, GPS, proxy).
 */
public abstract class XoneConnectionData {
    /** The name of the app's main connection, the one used when a collection names none. */
    public static final String MAIN_CONNECTION = "main";

    public final String m_strName;
    public final IXoneApp m_owner;
    public ResourceLoader m_messages;
    public XmlNode m_xmlNodeData;
    public String m_strConnString;
    public String m_strPrefix = "gen";
    public String m_strDatemask;
    public String m_strRowIdFieldName = "ROWID";
    public String m_strSqlFieldName = "SQL";
    public String m_strFieldQuoteOpen = "";
    public String m_strFieldQuoteClose = "";
    public String m_strPlatform;
    public int m_nRowIdLength = 32;
    public int m_nOperIdLength = 64;
    public int m_nMid;
    public int m_nDbId;
    public boolean m_bIsReplicating;
    public final Map<String, String> m_extendedProperties = new Hashtable<>();

    public XoneConnectionData(String name, IXoneApp owner) {
        this.m_strName = name;
        this.m_owner = owner;
        if (owner != null) {
            this.m_messages = owner.getMessageHolder();
        }
    }

    public abstract DbConnection GetNewConnection(boolean noCache);

    public abstract Object ExecuteParsedSql(DbConnection db, ParsedSql sql, boolean replicated) throws Exception;

    public abstract Object ExecuteSqlString(DbConnection db, String sql, boolean replicated);

    public abstract Recordset CreateRecordset(DbConnection db, ObjectHolder holder, int maxRows);

    public abstract Recordset CreateRecordset(DbConnection db, ParsedSql sql) throws Exception;

    public abstract Recordset CreateRecordset(DbConnection db, String query);

    public abstract String EscapeString(String value);

    public abstract String GenerateRowId(String prefix);

    public abstract String QuoteFieldName(String fieldName);

    public abstract String ReplaceCustomOper(DataCollectionInterface collection, String sql, String operator);

    public abstract String getDbmsTag();

    public abstract boolean HasEscapeChars();

    public abstract boolean IsOuterJoinSupported();

    public abstract boolean acceptsEmptyQueries();

    public abstract boolean acceptsParsedSentences();

    public abstract boolean isUniqueRowID(String tableName, String rowId);

    public abstract boolean retrievesAutonumericKeys();

    public abstract long RetrieveNumericKey(String table, String idField, String condField, String flagValue) throws Exception;

    public abstract void Terminate();

    /** A connection; the timeout (seconds) is the provider's to honour. */
    public DbConnection GetNewConnection(int timeout, boolean noCache) {
        return GetNewConnection(noCache);
    }

    /** A recordset of the query on a connection of its own. */
    public Recordset CreateRecordset(String query) {
        return CreateRecordset(null, query);
    }

    public Object ExecuteSqlString(String sql) {
        return ExecuteSqlString(null, sql, m_bIsReplicating);
    }

    /** Runs a statement on this device's database only, never queued for replication. */
    public Object ExecuteLocalSqlString(String sql) {
        return ExecuteSqlString(null, sql, false);
    }

    /** Unknown by default: a provider that counts affected rows answers itself. */
    public long LastAffectedRecords(String table) {
        return -1;
    }

    /** The SQL as given; a provider that rewrites statements overrides it. */
    public String PrepareSqlString(String sql, boolean alterSql, boolean utfRequired) {
        return sql;
    }

    public String PrepareSqlString(String sql) {
        return PrepareSqlString(sql, false, false);
    }

    /** Runs a parsed statement on a connection of its own, replicated when the connection replicates. */
    public Object ExecuteParsedSql(ParsedSql sql) throws Exception {
        return ExecuteParsedSql(null, sql, m_bIsReplicating);
    }

    public String FixObjectName(String objectName) {
        return objectName;
    }

    /** Whether the provider runs subqueries. */
    public boolean getSubqueries() {
        return true;
    }

    /** Cancels the running statements; nothing to do for a provider that runs none in the background. */
    public void cancelProcesses(int timeout) {
    }

    /** Whether statements can be grouped in a transaction; a provider that can says so. */
    public boolean supportsTransactions() {
        return false;
    }

    public void beginTrans() {
    }

    /** Ends the transaction; what the provider gives back for it, or null. */
    public Object commit() {
        return null;
    }

    public void rollBack() {
    }

    /** Runs a parsed statement on this device's database only, never queued for replication. */
    public Object ExecuteLocalParsedSql(ParsedSql sql) throws Exception {
        return ExecuteParsedSql(null, sql, false);
    }

    public String DevelopObjectValue(Object value) {
        return DevelopObjectValue(value, true);
    }

    public String DevelopObjectValue(Object value, boolean quote) {
        return DevelopObjectValue(value, m_strDatemask, quote);
    }

    /**
     * The SQL literal of a value (ValueFormatter), with a text escaped by the provider when it
     * has escape characters.
     */
    public String DevelopObjectValue(Object value, String datemask, boolean quote) {
        if (quote && HasEscapeChars() && (value instanceof String || value instanceof CharSequence)) {
            return "'" + EscapeString(value.toString()) + "'";
        }
        return new ValueFormatter().format(value, datemask, quote);
    }

    public String getName() {
        return m_strName;
    }

    public IXoneApp getOwner() {
        return m_owner;
    }

    public XmlNode getNodeData() {
        return m_xmlNodeData;
    }

    public void setNodeData(XmlNode nodeData) {
        m_xmlNodeData = nodeData;
        // A declared connection's client reads its settings from the node's connection string.
        if (nodeData != null)
            m_strConnString = nodeData.getAttribute("connstring");
    }

    public String getConnString() {
        return m_strConnString;
    }

    public void setConnString(String connString) {
        m_strConnString = connString;
    }

    public String getPrefix() {
        return m_strPrefix;
    }

    public void setPrefix(String prefix) {
        m_strPrefix = prefix;
    }

    public String getDatemask() {
        return m_strDatemask;
    }

    public void setDatemask(String datemask) {
        m_strDatemask = datemask;
    }

    public String getRowIdFieldName() {
        return m_strRowIdFieldName;
    }

    public void setRowIdFieldName(String fieldName) {
        m_strRowIdFieldName = fieldName;
    }

    public String getSqlFieldName() {
        return m_strSqlFieldName;
    }

    public void setSqlFieldName(String fieldName) {
        m_strSqlFieldName = fieldName;
    }

    public int getRowIdLength() {
        return m_nRowIdLength;
    }

    public void setRowIdLength(int length) {
        m_nRowIdLength = length;
    }

    public int getOperIdLength() {
        return m_nOperIdLength;
    }

    public void setOperIdLength(int length) {
        m_nOperIdLength = length;
    }

    public int getMID() {
        return m_nMid;
    }

    public void setMID(int mid) {
        m_nMid = mid;
    }

    public int getDBID() {
        return m_nDbId;
    }

    public void setDBID(int dbId) {
        m_nDbId = dbId;
    }

    public boolean getIsReplicating() {
        return m_bIsReplicating;
    }

    public void setIsReplicating(boolean replicating) {
        m_bIsReplicating = replicating;
    }

    public String getPlatform() {
        return m_strPlatform;
    }

    public void SetPlatform(String platform) {
        m_strPlatform = platform;
    }

    /** Extra settings passed to a remote provider (the user and password that log it on). */
    public void addExtendedProperty(String name, String value) {
        if (value == null) {
            m_extendedProperties.remove(name);
        } else {
            m_extendedProperties.put(name, value);
        }
    }

    public void removeExtendedProperty(String name) {
        m_extendedProperties.remove(name);
    }

    public String getExtendedProperty(String name) {
        return m_extendedProperties.get(name);
    }
}
