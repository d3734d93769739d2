/*
 * Connects the runtime's data layer to an SQLite database through two cached connections: one
 * opened with isReadOnly true, which serves recordsets, and one opened with false, which serves
 * statements and transactions. SQL runs either as plain text or as a ParsedSql. When replication
 * is on, each insert, update or delete is first written to master_replica_queue under a session id
 * and is then executed. Per-thread slots carry the current statement and the last table, inserted
 * id and affected-row count from ExecuteParsedSql to enqueueOperation, LastAffectedRecords and
 * RetrieveNumericKey. setNodeData must run first, because it resolves the connection string,
 * detects the queue table and clears queue rows that were never released. ReplaceCustomOper
 * rewrites ##BIT##(flag, value) filter calls into SQL expressions.
 */
package xone.runtime.core;

import app.data.SqlDialect;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IXoneApp;

import connections.ConnectionFactory;

import db.DbOperationException;

import utils.NumberUtils;
import utils.StringUtils;

import support.LogSettings;
import helpers.ReflectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import exceptions.XoneException;

import recordsets.RecordsetUtils;

import replica.ReplicaDebugLog;

import sql.ParsedSql;

import activitysupport.ObjectHolder;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import app.xml.NodeUtils;

/**
 * The class is itself marked script-callable. Its annotated methods are collected once into
 * scriptFunctions and registered against each instance in the constructor.
 */
@ScriptAllowed
public class XoneDbConnectionData extends XoneConnectionData
{
    /**
     * Collected once when the class loads, by scanning it for the ScriptAllowed annotation.
     * getMaxRows is one such method. The constructor passes the list to XOneJavascript together
     * with the instance.
     */
    public static final List scriptFunctions = ReflectionUtils.getAnnotatedMethods(XoneDbConnectionData.class, ScriptAllowed.class);

    /**
     * Set to 50 in the constructor. The two-argument CreateRecordset passes it on as the row
     * limit.
     */
    public int maxRows;

    /**
     * Source of replication session ids. nextSessionId increments it, so ids run 1, 2, 3 and so
     * on, and setNodeData resets it to 0.
     */
    public    AtomicLong       sessionCounter;
    /**
     * The id last returned by GenerateRowId, kept so that two consecutive calls never return the
     * same value.
     */
    public     String lastRowId = "";

    public String publicOwner = "PBPUBLIC";
    public String publicOwnerName = "PBPUBLIC";
    /**
     * SQL dialect helper. When it is null, EscapeString returns its input unchanged,
     * HasEscapeChars is false and ReplaceCustomOper finds no operator definitions.
     */
    public SqlDialect escaper;

    /**
     * Created lazily by openConnection(true) and used for recordsets and for IsOuterJoinSupported.
     * Terminate closes it and sets it to null.
     */
    public SqliteConnection primaryConnection;
    /**
     * Created lazily by openConnection(false) and used for statements and for begin, commit and
     * rollback. Terminate closes it and sets it to null.
     */
    public SqliteConnection secondaryConnection;

    public final Context context;

    /**
     * Holds the result of the last ParsedSql executed on this thread: the inserted id after an
     * INSERT, and -1 otherwise or after a reset.
     */
    public ThreadLocal lastInsertedId;
    /**
     * Row count from the last INSERT, UPDATE or DELETE executed through ExecuteParsedSql on this
     * thread, or -1.
     */
    public ThreadLocal lastRowsAffected;
    /**
     * Holds the table name of the last executed ParsedSql, not its SQL text. On a thread that
     * never set it the value is null, so the equalsIgnoreCase checks fail before the Long casts in
     * LastAffectedRecords and RetrieveNumericKey are reached.
     */
    public ThreadLocal lastSqlText;

    /**
     * Makes the queue-table detection in setNodeData run only once per instance.
     */
    public boolean initialized;
    /**
     * True only after setNodeData's probe query on master_replica_queue succeeded. While it is
     * false, session ids are 0 and releaseSession and deleteSessionQueue do nothing.
     */
    public boolean replicationEnabled;

    /**
     * Per-thread DbStatement shared by ExecuteSqlString, ExecuteParsedSql and enqueueOperation.
     * enqueueOperation throws if the holder is empty. After each execution or failure the
     * statement is closed and the holder is cleared.
     */
    public ThreadLocal statementHolder;

    /**
     * Creates empty per-thread slots, sets the row limit to 50 and makes the script-callable
     * methods reachable through this instance.
     */
    public XoneDbConnectionData(Context context, String name, IXoneApp oMaster)
    {
        super(name, oMaster);
        maxRows = 50;
        this.context = context;

        sessionCounter = new AtomicLong(0L);
        lastInsertedId = new ThreadLocal();
        lastRowsAffected = new ThreadLocal();
        lastSqlText = new ThreadLocal();
        statementHolder = new ThreadLocal();
        XOneJavascript.addFunctions(scriptFunctions, this);
    }

    /**
     * Delegates with the instance's maxRows. With a null db, the query runs on the connection
     * opened for reads.
     */
    @Override
    public Recordset CreateRecordset(DbConnection db, String strQuery)
    {
        return CreateRecordset(db, strQuery, maxRows);
    }

    @Override
    public String EscapeString(String strOriginal)
    {
        if (this.escaper == null)
            return strOriginal;

        return this.escaper.escapeString(strOriginal);
    }

    /**
     * Non-replicated calls are passed to ExecuteSqlString as SQL text. Replicated calls give an
     * insert a row id if it has none, queue one entry per affected row for updates and deletes or
     * a single entry otherwise, execute the statement, record the per-thread results and release
     * the session. If execution fails, the session's queue entries are deleted. The call returns
     * TRUE on success and FALSE when no connection could be opened.
     */
    @Override
    public Object ExecuteParsedSql(DbConnection db, ParsedSql PSql, boolean bReplicated) throws IOException
    {
        DbConnection connection = db;

        // Clears results left by earlier statements on this thread, so that a failure here leaves
        // no stale id or row count for RetrieveNumericKey to use.
        lastSqlText.set("");
        lastInsertedId.set(-1L);
        lastRowsAffected.set(-1L);

        if (null == db)
        {
            // Passing false selects the write connection.
            connection = GetNewConnection(false);
            if (null == connection)
                return Boolean.FALSE;
        }

        if (!bReplicated)
        {
            // Passes the caller's db, which may be null. In that case ExecuteSqlString opens the
            // write connection itself.
            return ExecuteSqlString(db, PSql.buildSql(), bReplicated);
        }

        // Operation type 1 is an insert; 2 and 3 act on existing rows.
        if (PSql.getOperationType() == ParsedSql.INSERT && StringUtils.isEmpty(PSql.getFieldValue(m_strRowIdFieldName)))
        {
            // A row id is generated only when the insert lacks a value for the row id field. A
            // value supplied by the caller is kept.
            assignRowId(PSql);
        }

        // Reuses a statement that ExecuteSqlString may have put in the holder. The holder must be
        // filled before enqueueOperation runs, because enqueueOperation reads its statement from
        // there.
        DbStatement stmt = (DbStatement)statementHolder.get();
        if (null == stmt)
        {
            stmt = connection.createStatement();
            statementHolder.set(stmt);
        }

        // The id is 0 when replication is off, and enqueueOperation then leaves the SESSIONID
        // column out of its INSERT.
        long sessionid = (replicationEnabled)?nextSessionId():0L;

        // Updates and deletes may touch many rows, so each matched row gets its own queue entry
        // keyed by its row id. For example, UPDATE T SET X=1 WHERE Y=2 matching rows A and B
        // queues the same update twice, once with WHERE ROWID='A' and once with WHERE ROWID='B'
        // (the field named by m_strRowIdFieldName).
        if ((PSql.getOperationType() == ParsedSql.DELETE) || (PSql.getOperationType() == ParsedSql.UPDATE))
        {
            // Only the copy's WHERE clause is rewritten. The original PSql keeps the caller's
            // condition for the real execution below.
            ParsedSql rowPSql = new ParsedSql(PSql);
            // Runs before the change itself, so it sees the rows as they were before the update or
            // delete.
            String query = String.format("SELECT %s FROM %s %s", m_strRowIdFieldName, PSql.getTableName(), PSql.getWhereClause());
            Recordset rs = connection.executeQuery(query);
            List<String> rowIds = new ArrayList();
            while (rs.next())
            {
                String strRowId = RecordsetUtils.getFieldString(rs , m_strRowIdFieldName);
                rowIds.add(strRowId);
            }
            rs.close();
            // When no row matches, nothing is queued, but the statement is still executed below.
            if (rowIds.size() > 0)
            {
                for (int p = 0; p < rowIds.size(); p++)
                {
                    String strRowId = rowIds.get(p);
                    rowPSql.setWhereClause(String.format(" WHERE %s='%s'", m_strRowIdFieldName, strRowId));

                    // On failure, the entries already queued for this session are removed, the
                    // statement is released and error 220 is thrown.
                    if (!enqueueOperation(rowPSql, strRowId, sessionid))
                    {
                        deleteSessionQueue(sessionid);
                        stmt.close();
                        statementHolder.set(null);
                        throw new DbOperationException(220, "Error insertando la operación en la cola.", "No se ha podido insertar la operación en la cola.");
                    }
                }
            }
            else if (m_owner.isReplicaDebugMode())
            {
                ReplicaDebugLog.logMessage(this.context, m_owner.getApplicationName(), "-1011", "Not record found for resolve ROWID.");
            }
        }
        else
        {
            // Inserts, and any other operation type, are queued once under the row id that PSql
            // carries.
            if (!enqueueOperation(PSql, PSql.getRowId(), sessionid))
            {
                stmt.close();
                statementHolder.set(null);
                throw new DbOperationException(220, "Error insertando la operación en la cola.", "No se ha podido insertar la operación en la cola.");
            }
        }

        // Called for its effect on PSql. The returned text is not used here, since execute
        // receives the ParsedSql itself.
        PSql.buildSql();
        try
        {
            stmt.execute(PSql);
            // LastAffectedRecords and RetrieveNumericKey compare table names against this value to
            // decide whether the cached counts apply.
            lastSqlText.set(PSql.getTableName());

            // Only an INSERT records an inserted id. For the other types it stays at -1 from the
            // reset above.
            switch (PSql.getOperationType())
            {
                case ParsedSql.INSERT:
                    lastInsertedId.set(connection.LastInsertedRowId());
                    lastRowsAffected.set(connection.LastRowsAffected());
                    break;
                case ParsedSql.DELETE:
                case ParsedSql.UPDATE:
                    lastRowsAffected.set(connection.LastRowsAffected());
                    break;
            }
            // Clears SESSIONID on this session's queue rows, so that clearQueue, which deletes
            // rows that still carry a session id, keeps them.
            releaseSession(sessionid);
        }
        catch (Exception ex)
        {
            // Removes the queue entries written for a statement that did not run, then rethrows
            // the original exception.
            deleteSessionQueue(sessionid);
            throw ex;
        }
        finally
        {
            // Runs on success and on failure, so the next call on this thread starts with a fresh
            // statement.
            stmt.close();
            statementHolder.set(null);
        }

        return Boolean.TRUE;
    }


    /**
     * The generated id is wrapped in single quotes because it is placed into SQL text. The table
     * name is passed as GenerateRowId's prefix argument, which the id does not include.
     */
    public final void assignRowId(ParsedSql PSql)
    {
        String quotedRowId = String.format("'%s'", GenerateRowId(PSql.getTableName()));
        PSql.setFieldValue(m_strRowIdFieldName, quotedRowId);
    }

    /**
     * Opens the write connection when db is null. If both the connection-level replicating flag
     * and bReplicated are set, the text is parsed and handled by ExecuteParsedSql. Otherwise the
     * text is executed directly. Any throwable, checked or not, is rethrown through sneakyThrow.
     */
    @Override
    public Object ExecuteSqlString(DbConnection db, String strSQL, boolean bReplicated)
    {
        try
        {
            DbConnection connection = db;

            if (null == db)
            {
                connection = openConnection(false);
                if (null == connection)
                    return Boolean.FALSE;
            }

            DbStatement stmt = (DbStatement)statementHolder.get();
            if (null == stmt)
            {
                stmt = connection.createStatement();
                statementHolder.set(stmt);
            }

            if (m_bIsReplicating && bReplicated)
            {
                ParsedSql PSql = new ParsedSql(m_strRowIdFieldName);
                // A parse result of -1 means failure. The statement is released before error 240
                // is thrown, and the message includes the SQL or notes that it was empty.
                if ( -1  == PSql.parse(strSQL))
                {
                    stmt.close();
                    statementHolder.set(null);
                    StringBuilder builder = new StringBuilder("Cannot parse SQL sentence.");
                    if (!TextUtils.isEmpty(strSQL))
                        builder.append(" SQL: ").append(strSQL);
                    else
                        builder.append(" Empty SQL sentence.");
                    throw new DbOperationException(240, "SQL syntax error", builder.toString());
                }
                // The statement placed in the holder above is picked up there again, and that
                // method closes it when it finishes.
                return ExecuteParsedSql(db, PSql, true);
            }

            if (m_owner.isReplicaDebugMode())
            {
                ReplicaDebugLog.logSql(this.context, m_owner.getApplicationName(), strSQL);
            }
            stmt.execute(strSQL);
            stmt.close();
            statementHolder.set(null);
            return Boolean.TRUE;
        }
        catch (Throwable ex)
        {
            // Lets checked exceptions pass through a method that does not declare them.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Builds a row id of the form DBID-MID-1-UUID, padded with further UUIDs and cut to the
     * row id length, never returning the same id twice in a row.
     */
    @Override
    public  synchronized String GenerateRowId(String strPrefix)
    {
        while(true)
        {
            StringBuilder builder = new StringBuilder();
            // For example, with DB id 3 and MID 7 the prefix is "3-7-1-". A 32-character hex UUID
            // brings the length to 38. With a row id length of 30 this is cut to 30; with 50, a
            // second UUID is added (70 characters) before the cut.
            builder.append(m_nDbId).append("-").append(m_nMid).append("-1-");
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            builder.append(uuid);
            while (builder.length() < m_nRowIdLength)
            {
                uuid = UUID.randomUUID().toString().replace("-", "");
                builder.append(uuid);
            }
            uuid = builder.substring(0, m_nRowIdLength).toUpperCase();
            // Repeats only when the candidate equals the previous id. The method is synchronized,
            // so concurrent callers cannot read and replace lastRowId at the same time.
            if (!uuid.equals(this.lastRowId))
            {
                this.lastRowId = uuid;
                break;
            }
        }
        return this.lastRowId;
    }

    @Override
    public DbConnection GetNewConnection(boolean noCache)
    {
        // The flag becomes openConnection's isReadOnly argument, so false yields the write
        // connection.
        return openConnection(noCache);
    }

    @Override
    public boolean HasEscapeChars()
    {
        if (this.escaper == null)
            return false;

        return this.escaper.hasEscapeChars();
    }

    @Override
    public boolean acceptsParsedSentences()
    {
        return true;
    }

    @Override
    public boolean acceptsEmptyQueries()
    {
        return false;
    }

    /**
     * Only the read connection is consulted, and it is reopened if closed. The result is false
     * when that connection was never created.
     */
    @Override
    public boolean IsOuterJoinSupported()
    {
        boolean supported = false;
        if (this.primaryConnection != null)
        {
            if (this.primaryConnection.isClosed())
            {
                this.primaryConnection.open();
            }
            supported = this.primaryConnection.outerJoinsSupported();
        }
        return supported;
    }

    /**
     * The cached count applies only to the table of this thread's last ExecuteParsedSql, compared
     * case-insensitively. For example, after an UPDATE on "Orders" touching 4 rows, "ORDERS" gives
     * 4 and any other table goes to the superclass.
     */
    @Override
    public long LastAffectedRecords(String strTable)
    {
        if (strTable.equalsIgnoreCase((String) lastSqlText.get()))
        {
            return ((Long) lastRowsAffected.get());
        }
        return super.LastAffectedRecords(strTable);
    }

    @Override
    public boolean retrievesAutonumericKeys()
    {
        return true;
    }

    @Override
    public String PrepareSqlString(String strSql, boolean bAlterSQL, boolean bUTFRequired)
    {
        return super.PrepareSqlString(strSql, bAlterSQL, bUTFRequired);
    }

    /**
     * Each quote string is added only when non-empty. For example, with open "[" and close "]",
     * "Name" becomes "[Name]". With no quotes configured, the name is returned as is.
     */
    @Override
    public String QuoteFieldName(String strFieldName)
    {
        String quotedName = "";
        if(!StringUtils.isEmpty(m_strFieldQuoteOpen))
            quotedName = quotedName + m_strFieldQuoteOpen;

        quotedName = quotedName + strFieldName;

        if(!StringUtils.isEmpty(m_strFieldQuoteClose))
            quotedName = quotedName + m_strFieldQuoteClose;

        return quotedName;
    }

    /**
     * Returns strSQL unchanged when the operator does not occur in it. Operator definitions come
     * from the escaper's filter node: a native value (type N, else a fallback node) and a text
     * value (type T). Each ##BIT##(flag, value) call is then replaced with that expression
     * compared to the value. The first malformed call stops the rewriting and returns the text as
     * it stands.
     */
    @Override
    public String ReplaceCustomOper(DataCollectionInterface oCol, String strSQL, String strOper)
    {
        if(!strSQL.contains(strOper))
            return strSQL;

        XmlNode nFilterNative = null;
        String strNativeOper = null;
        XmlNode nOperNode = null;

        if(escaper != null)
        {
            nFilterNative = escaper.getDefinition().createTextNode("filter");

            if(nFilterNative != null)
            {
                XmlNodeList operNodes = nFilterNative.selectNodesNs("oper", "name", strOper);

                for(int j = 0; j < operNodes.count(); j++)
                {
                    XmlNode nOpersNode = operNodes.get(j);
                    String strType = NodeUtils.getAttribute(nOpersNode, "type");
                    // Each matching node must declare a type here, or a NullPointerException is
                    // thrown.
                    if(strType == null)
                        throw new NullPointerException("Type node not declared");

                    if(strType.equals("N"))
                    {
                        nOperNode = nOpersNode;
                        break;
                    }
                }

                if(nOperNode != null)
                {
                    // Nodes of type N supply the native expression used for non-text flag fields.
                    strNativeOper = NodeUtils.getAttribute(nOperNode, "value");
                }
                else
                {
                    // Without an untyped node, the last node of the list is used.
                    for(int k = 0; k < operNodes.count(); k++)
                    {
                        nOperNode = operNodes.get(k);
                        if(!nOperNode.hasAttribute("type"))
                        {
                            break;
                        }
                    }

                    // nOperNode is the first node without a type attribute. When every node has one,
                    // it is the last node. It is null only when the list is empty.
                    if(nOperNode != null)
                    {
                        strNativeOper = NodeUtils.getAttribute(nOperNode, "value");
                    }
                }
            }
        }
        String strTxtOper = null;
        if(nFilterNative != null)
        {
            XmlNodeList operNodes = nFilterNative.selectNodesNs("oper", "name", strOper);
            // Every node that is not "T" resets nOperNode. After the loop it holds the first "T"
            // node or null, so the native node chosen above is never read as the text operator.
            for(int l = 0; l < operNodes.count(); l++)
            {
                XmlNode nOpersNode = operNodes.get(l);
                String strType = NodeUtils.getAttribute(nOpersNode, "type");
                if(strType == null)
                    throw new NullPointerException("Type node not declared");

                if(strType.equals("T"))
                {
                    nOperNode = nOpersNode;
                    break;
                }
                nOperNode = null;
            }

            if(nOperNode != null)
                strTxtOper = NodeUtils.getAttribute(nOperNode, "value");
        }

        // Without a configured native value, ##BIT## falls back to shifting the field right by the
        // bit index and masking with 1. For example, bit 2 of STATUS gives ((STATUS >>2) & 1).
        if(StringUtils.isEmpty(strNativeOper))
            if(strOper.equals("##BIT##"))
                strNativeOper = "((##BIT_FIELD## >>##BIT_INDEX##) & 1)";

        String strReturn = strSQL;
        // Each pass rewrites the first remaining occurrence, so the loop ends once every call has
        // been replaced.
        while(strReturn.contains(strOper))
        {
            int nIndex = strReturn.indexOf(strOper);
            // The call ends at the first ")" after the operator, so its arguments cannot contain
            // parentheses.
            int nEnd = strReturn.indexOf(")", nIndex + 1);
            String strOldOper = strReturn.substring(nIndex, nEnd + 1);

            // Only ##BIT## has a rewrite. Any other operator leaves the text unchanged from this
            // occurrence onward.
            if(strOldOper.startsWith("##BIT##"))
            {
                String strCallOper = strOldOper.substring(0, strOper.length());
                if(!strCallOper.equals(strOper))
                    return strReturn;

                String strParenArgs = strOldOper.substring(strOper.length());
                strParenArgs = strParenArgs.trim();
                // After trimming, the arguments must be wrapped in parentheses. For example,
                // "##BIT## (FLAGS, 1)" yields the arguments "FLAGS, 1".
                if(strParenArgs.charAt(0) != '(' || strParenArgs.charAt(strParenArgs.length() - 1) != ')')
                    return strReturn;

                String strArgs = strParenArgs.substring(1, strParenArgs.length() - 1);
                int nParamsComma = strArgs.indexOf(",");
                if(-1 == nParamsComma)
                    return strReturn;

                // The first argument names a collection property, and the second is the literal
                // compared against the bit.
                String strParamFlags = strArgs.substring(0, nParamsComma).trim();
                String strParamValue = strArgs.substring(nParamsComma + 1).trim();
                if(StringUtils.isEmpty(strParamFlags) || StringUtils.isEmpty(strParamValue))
                    return strReturn;

                // The property's linkedto value names the real field holding the flags. The
                // property's own bit value gives the bit index.
                String strFlagField = oCol.FieldPropertyValue(strParamFlags, "linkedto");
                if(StringUtils.isEmpty(strFlagField))
                    return strReturn;

                String strFlagFieldType = oCol.FieldPropertyValue(strFlagField, "type");
                String strFlagOper;
                // A linked field whose type starts with T uses the text operator. Every other type
                // uses the native one.
                if(strFlagFieldType.charAt(0) == 'T')
                    strFlagOper = strTxtOper;
                else
                    strFlagOper = strNativeOper;

                strFlagOper = StringUtils.replace(strFlagOper, "##BIT_FIELD##", oCol.resolveFieldName(strFlagField));
                String strBit = oCol.FieldPropertyValue(strParamFlags, "bit");
                if(StringUtils.isEmpty(strBit))
                    return strReturn;
                int nBit = NumberUtils.toInt(strBit);

                strFlagOper = StringUtils.replace(strFlagOper, "##BIT_INDEX##", strBit);

                // The filler is nBit + 1 spaces. For example, bit 3 gives four spaces.
                if(strFlagOper.contains("##FILLER##"))
                {
                    String strFiller = "";
                    for(int i = 0; i <=nBit; i++)
                        strFiller += " ";
                    strFlagOper = StringUtils.replace(strFlagOper, "##FILLER##", strFiller);
                }

                // For example, with the default operator, FLAGS linked to a numeric field that
                // resolves to STATUS, bit 2 and value 1, the call becomes ((STATUS >>2) & 1) = 1.
                strFlagOper = strFlagOper + " = " + strParamValue;
                String strPrefix = "";
                if(nIndex > 0)
                    strPrefix = strReturn.substring(0, nIndex);
                // Splices the expression in place of the whole call, keeping the text before and
                // after it.
                strReturn = strPrefix + strFlagOper + strReturn.substring(nEnd + 1);
            }
            else
                return strReturn;
        }
        return strReturn;
    }

    /**
     * Uses the cached id when this thread's last ExecuteParsedSql inserted into the same table
     * with a positive id. Otherwise the key is selected from the row marked by
     * strCondField=strFlagValue. On failure the marked rows are deleted before throwing. The
     * finally block clears the per-thread cache, so each cached id is returned at most once.
     */
    @Override
    public long RetrieveNumericKey(String strTable, String strIdField, String strCondField, String strFlagValue)
    {
        boolean bUseLastKey;

        try
        {
            bUseLastKey = ((strTable.equalsIgnoreCase((String) lastSqlText.get())) && (((Long)lastInsertedId.get()) > 0L));
            if (bUseLastKey)
            {
                return ((Long)lastInsertedId.get());
            }

            // strFlagValue is inserted as given, so a text value must arrive already quoted.
            String strQry = "SELECT " + strIdField + " FROM " + strTable + " WHERE " + strCondField + "=" + strFlagValue;

            Recordset oR = CreateRecordset(strQry);
            if (oR == null)
            {
                strQry = "DELETE FROM " + strTable + " WHERE " + strCondField + "=" + strFlagValue;
                ExecuteSqlString(strQry);
                strQry = m_messages.fetch("SYS_MSG_OBJ_SAVEFAIL", "{0} failed. Cannot get Object ID.");
                strQry = strQry.replace("{0}", "RetrieveNumericKey");
                throw new XoneException(-1999, strQry);
            }

            // Stays -1 when no row matches the flag condition.
            long nId = -1L;
            if (oR.next())
            {
                String strId = oR.getStringValue(strIdField, 0);
                nId = NumberUtils.toLong(strId);
                // An id of 0 means the key field was not filled in. The marked rows are deleted
                // and error -19899 is raised, or -19887 if the delete returns null.
                if (nId == 0L)
                {
                    oR.close();
                    if (ExecuteSqlString("DELETE FROM " + strTable + " WHERE " + strCondField + "=" + strFlagValue) == null)
                    {
                        throw new XoneException(-19887, "Error getting autonumeric ID.");
                    }
                    strQry = m_messages.fetch("SYS_MSG_OBJ_SAVEFAIL_02", "{0} failed. Field '{1}' seems to be non-identity or it is not being updated.");
                    strQry = strQry.replace("{0}", "RetrieveNumericKey");
                    strQry = strQry.replace("{1}", strIdField);
                    throw new XoneException(-19899, strQry);
                }
            }
            oR.close();
            return nId;
        }
        finally
        {
            // Runs on normal returns as well, so a second call for the same table queries the
            // table instead of reusing the id.
            this.lastInsertedId.set(-1L);
            this.lastRowsAffected.set(-1L);
            this.lastSqlText.set("");
        }
    }

    /**
     * Returns 0 when replication is off. Otherwise each call returns the next value, 1, 2 and so
     * on, until setNodeData resets the counter.
     */
    public long nextSessionId()
    {
        if (!this.replicationEnabled)
            return 0L;

        return this.sessionCounter.incrementAndGet();
    }

    /**
     * Releases a committed session's queue rows by clearing their SESSIONID. Failures are ignored.
     */
    public void releaseSession(long sessionid)
    {
        if (!this.replicationEnabled)
            return;

        String query = "UPDATE master_replica_queue SET SESSIONID=NULL WHERE SESSIONID=" + sessionid;
        try
        {
            ExecuteLocalSqlString(query);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public String getDbmsTag()
    {
        return "sqlite";
    }

    /**
     * Keeps one cached connection per mode, both built from the same connection string. true
     * selects the read connection and false the write connection. A cached connection that has
     * been closed is reopened, not replaced.
     */
    public final DbConnection openConnection(boolean isReadOnly)
    {
        if (isReadOnly)
        {
            if (this.primaryConnection != null)
            {
                if (this.primaryConnection.isClosed())
                {
                    this.primaryConnection.open();
                }
                return this.primaryConnection;
            }
            this.primaryConnection = ConnectionFactory.createConnection(this.context, m_strConnString);

            return this.primaryConnection;
        }

        if (this.secondaryConnection != null)
        {
            if (this.secondaryConnection.isClosed())
            {
                this.secondaryConnection.open();
            }
            return this.secondaryConnection;
        }
        this.secondaryConnection = ConnectionFactory.createConnection(this.context, m_strConnString);

        return this.secondaryConnection;
    }

    /**
     * Close errors are ignored. Setting the fields to null makes the next openConnection create
     * new connections.
     */
    @Override
    public void Terminate()
    {
        if (this.primaryConnection != null)
        {
            try
            {
                this.primaryConnection.close();
            }
            catch (Exception ex) {
            }
            this.primaryConnection = null;
        }
        if (this.secondaryConnection != null)
        {
            try
            {
                this.secondaryConnection.close();
            }
            catch (Exception ex) {
            }
            this.secondaryConnection = null;
        }
    }

    /**
     * The operation id is the row id plus "-", padded with hex UUIDs and cut to m_nOperIdLength,
     * then uppercased. For example, row id "ABC" with length 20 gives "ABC-" followed by 16 hex
     * characters. The SQL is stored with its quotes doubled, MID is written as 99999, and
     * SESSIONID is written only for positive sessions. The method returns false only when the
     * statement yields a Long of 0 or less.
     */
    public final boolean enqueueOperation(ParsedSql PSql, String strRowID, long nSessionID)
    {
        try
        {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(strRowID).append('-');
        while (queryBuilder.length() < this.m_nOperIdLength)
        {
            queryBuilder.append(UUID.randomUUID().toString().replace("-", ""));
        }
        if (queryBuilder.length() > this.m_nOperIdLength)
        {
            queryBuilder.delete(this.m_nOperIdLength, queryBuilder.length());
        }
        String strOperID = queryBuilder.toString().toUpperCase(Locale.US);


        String strTimestamp = StringUtils.getTimestamp();
        String strSql = PSql.buildSql();
        if (TextUtils.isEmpty(strSql))
        {
            StringBuilder msgBuilder = new StringBuilder("Error inserting operation in queue, regenerated SQL sentence is empty.");
            String strRawSql = PSql.getRawSql();
            if (!TextUtils.isEmpty(strRawSql))
            {
                msgBuilder.append(" Source raw SQL is: ").append(strRawSql);
            }
            else
            {
                msgBuilder.append(" Source raw SQL is empty.");
            }
            // An empty rebuilt sentence aborts queuing, with the raw SQL added to the message when
            // there is one.
            throw new NullPointerException(msgBuilder.toString());
        }
        // Doubles single quotes so the SQL can sit inside a quoted literal. For example, NAME='x'
        // becomes NAME=''x''.
        strSql = strSql.replace("'", "''");

        queryBuilder.setLength(0);

        queryBuilder.append("INSERT INTO master_replica_queue (");
        queryBuilder.append(m_strRowIdFieldName).append(",OPERID,TIMESTAMP,OPER");
        if (nSessionID > 0L)
        {
            queryBuilder.append(",SESSIONID");
        }
        queryBuilder.append(",MID,").append(this.m_strSqlFieldName).append(") VALUES ('");
        queryBuilder.append(strRowID).append("','");
        queryBuilder.append(strOperID).append("','");
        queryBuilder.append(strTimestamp).append("',");
        queryBuilder.append(PSql.getOperationType());
        if (nSessionID > 0L)
            queryBuilder.append(",").append(nSessionID);
        queryBuilder.append(",99999,'");
        queryBuilder.append(strSql).append("')");
        strSql = queryBuilder.toString();

        if (this.m_owner.isReplicaDebugMode())
        {
            ReplicaDebugLog.logQueueSql(this.context, queryBuilder.toString());
        }

        // Requires a caller, as in ExecuteParsedSql, to have stored a statement in the holder
        // first.
        DbStatement stmt = (DbStatement) statementHolder.get();
        if (null == stmt)
        {
            throw new NullPointerException("Error, cannot obtain statement from holder");
        }

        Object oResult = stmt.executeWithResult(strSql);
        if (oResult instanceof Long && (Long)oResult <= 0L)
            return false;
        else
            return true;
        }
        catch (Exception ex)
        {
            // In replica debug mode the exception is logged before it is rethrown unchanged.
            if (this.m_owner.isReplicaDebugMode())
                ReplicaDebugLog.logException(this.context, this.m_owner.getApplicationName(), ex);
            throw ex;
        }
    }

    /**
     * Changes the date mask only when the attribute is non-empty. Otherwise the current mask is
     * kept.
     */
    public final void applyDatemask(XmlNode nodeData)
    {
        String strDatemask = NodeUtils.getAttribute(nodeData, "datemask");
        if (!TextUtils.isEmpty(strDatemask))
            setDatemask(strDatemask);
    }

    /**
     * A positive id removes one session's entries. 0 removes every entry that still carries a
     * session id, which leaves released entries in place.
     */
    public void deleteSessionQueue(long sessionId)
    {
        if (!this.replicationEnabled)
            return;

        String strQuery;
        if (sessionId > 0L)
        {
            strQuery = "DELETE FROM master_replica_queue WHERE SESSIONID=" + sessionId;
        }
        else
        {
            strQuery = "DELETE FROM master_replica_queue WHERE (SESSIONID IS NOT NULL) AND (SESSIONID<>0)";
        }

        // Failures are ignored, so cleanup after a failed statement cannot replace the exception
        // being rethrown.
        try
        {
            ExecuteLocalSqlString(strQuery);
        }
        catch (Exception ex) {

        }
    }

    /**
     * Exposed to scripts through the annotation.
     */
    @ScriptAllowed
    public int getMaxRows()
    {
        return this.maxRows;
    }

    /**
     * Deletes every queue entry whose session was neither released nor already deleted.
     */
    public void clearQueue()
    {
        deleteSessionQueue(0L);
    }


    /**
     * A connection string without the sqlite: scheme is treated as a file relative to the
     * application path and, if that file exists, rewritten as sqlite: plus its absolute path. For
     * example, "data.db" becomes "sqlite:<app path>/data.db". The prefix defaults to gen.
     * Replication is turned on when the queue table can be queried. A failure to open the database
     * is rethrown with the connection name, and any other error leaves replication off.
     */
    @Override
    public void setNodeData(XmlNode nodeData)
    {
        this.m_xmlNodeData = nodeData;
        if (m_xmlNodeData != null)
        {
            this.m_strConnString = NodeUtils.getAttribute(this.m_xmlNodeData, "connstring");
            if ((!TextUtils.isEmpty(this.m_strConnString)) &&
                    (!this.m_strConnString.toLowerCase().startsWith("sqlite:"))) {
                File dbFile = new File(Utils.normalizePath(this.m_owner.getAppPath(), false), this.m_strConnString);
                if (dbFile.exists()) {
                    this.m_strConnString = ("sqlite:" + dbFile.getAbsolutePath());
                }
            }
            this.m_strPrefix = NodeUtils.getAttributeOrDefault(this.m_xmlNodeData, "prefix", "gen");
            applyDatemask(nodeData);
        }

        // Session ids start again from 1 after each call.
        sessionCounter.set(0L);
        this.replicationEnabled = false;
        if (!this.initialized) {
            try
            {
                String strQuery = "SELECT SESSIONID FROM master_replica_queue WHERE SESSIONID IS NULL";
                Recordset r = CreateRecordset(strQuery);
                if (r != null)
                {
                    r.close();
                    this.replicationEnabled = true;
                }
            }
            catch (Exception ex)
            {
                if ((ex instanceof SQLiteCantOpenDatabaseException))
                {
                    String strEx = ex.getMessage();

                    StringBuilder msg = new StringBuilder("Cannot open connection ").append(getName()).append(": ");
                    if (!TextUtils.isEmpty(strEx)) {
                        msg.append(strEx);
                    } else {
                        msg.append(Utils.getExceptionSummary(ex));
                    }
                    throw new SQLiteException(msg.toString(), ex);
                }
                this.replicationEnabled = false;

            }
            this.initialized = true;
        }
        // Runs on every call, after detection, so that queue rows left with a session id are
        // removed.
        clearQueue();
    }

    /**
     * A null db falls back to the read connection. When SQL profiling is on, the query plan is
     * logged before the query runs.
     */
    public Recordset CreateRecordset(DbConnection db, String strQuery, int maxRows)
    {
        if (db == null)
        {
            db = openConnection(true);
        }

        if (db == null)
            throw new DbException("Cannot obtain connection while executing SQL sentence " + strQuery);

        if (isProfilingEnabled())
            profileQuery(db, strQuery);

        return db.executeQuery(strQuery);
    }

    public final boolean isProfilingEnabled()
    {
        return m_owner != null && m_owner.isSqlProfilerMode();
    }

    /**
     * Logs each detail row of EXPLAIN QUERY PLAN for the query. The first row is read before next
     * is called. Every exception is caught and logged, so profiling cannot stop the real query.
     */
    public final void profileQuery(DbConnection db, String strQuery)
    {
        if (TextUtils.isEmpty(strQuery))
            return;
        try
        {
            LogSettings.logError("XOnePerformanceTests", "Profiling SQL sentence " + strQuery);
            strQuery = "EXPLAIN QUERY PLAN " + strQuery;
            Recordset rs = db.executeQuery(strQuery);
            try
            {
                rs.moveToPosition(0);
                do
                {
                    String strDetail = rs.getString("detail");
                    if (TextUtils.isEmpty(strDetail))
                        strDetail = "SQL profiler returned no results";
                    LogSettings.logError("XOnePerformanceTests", strDetail);
                }
                while(rs.next());
                LogSettings.logError("XOnePerformanceTests", "Profiling SQL sentence finished OK.");
            }
            finally
            {
                if (rs != null)
                    rs.close();
            }
        }
        catch(Exception ex)
        {
            LogSettings.logError("XOnePerformanceTests", "Profiling SQL sentence finished with an exception.");
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when no row has this row id. Quotes in the id are doubled. A null id appends
     * the text null, so the query compares against 'null'. If an exception occurs, the recordset
     * is closed before it is rethrown.
     */
    @Override
    public boolean isUniqueRowID(String tableName, String rowID) {

        Recordset recordset = null;

        try {

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT ").append(getRowIdFieldName()).append(" FROM ").append(tableName);
            stringBuilder.append(" WHERE ").append(getRowIdFieldName()).append("='").append(rowID != null ? rowID.replace("'", "''") : null).append("'");
            recordset = CreateRecordset(stringBuilder.toString());

            if (recordset == null) {

                String msg = m_messages.fetch("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.");
                msg = msg.replace("{0}", "CXoneDataCollection::IsUniqueRowId");

                throw new XoneException(-1999, msg);
            }

            boolean exists = recordset.next();
            recordset.close();

            return !exists;
        }
        catch (Exception ex) {
            if (recordset != null) {
                try {
                    recordset.close();
                }
                catch (DbException ignored) {
                }
            }
            throw ex;
        }
    }

    @Override
    public XmlNode getNodeData() {
        return m_xmlNodeData;
    }

    /**
     * Builds the SQL text and uses the two-argument overload, so maxRows and the read connection
     * apply.
     */
    @Override
    public Recordset CreateRecordset(DbConnection db, ParsedSql PSql)
    {
        return CreateRecordset(db, PSql.buildSql());
    }

    /**
     * The ObjectHolder form is not served by this class and always returns null.
     */
    @Override
    public Recordset CreateRecordset(DbConnection db, ObjectHolder oH, int maxRows)
    {
        return null;
    }

    // Rethrows any throwable without having to declare checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /** Transactions run on the connection that writes. */
    @Override
    public boolean supportsTransactions()
    {
        return true;
    }

    @Override
    public void beginTrans()
    {
        // Uses the write connection, which is the same one ExecuteSqlString uses when given a null
        // db, so those statements fall inside the transaction.
        openConnection(false).beginTrans();
    }

    @Override
    public Object commit()
    {
        return openConnection(false).commit();
    }

    @Override
    public void rollBack()
    {
        openConnection(false).rollback();
    }
}
