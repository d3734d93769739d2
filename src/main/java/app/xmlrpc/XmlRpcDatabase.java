/*
 * Adapts SQL-style statements to remote XML-RPC calls: the table name of a parsed statement
 * becomes the remote method name, and its values become positional parameters. Reads (query,
 * executeQuery) collect the right-hand values of WHERE conditions. Writes (execute with a
 * ParsedSql) lay out numbered field values by column index. Between beginTrans and commit, addline
 * buffers writes per table in tableNames and tableValues, and commit sends them together as one
 * call; rollback discards them. Every call goes through sendRequest, which stores the response in
 * the shared result field that the caller then wraps in an RpcResultSet.
 */
package app.xmlrpc;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.DbStatementDefaults;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.impl.xmlrpc.XMLRPCConnection;
import com.pelvera.interfaces.IXoneObject;

import errors.ExceptionWrapper;
import sql.ParsedSql;
import util.Base642;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class XmlRpcDatabase
implements DbStatement {
    /**
     * True between beginTrans and commit or rollback; while it is set, execute(ParsedSql) buffers
     * rows through addline instead of sending them.
     */
    public boolean inTransaction;
    /**
     * Maps a table name to a Vector of Object[] rows, one per buffered write; null until the first
     * addline and again after clearState.
     */
    public Map tableValues;
    /**
     * Table names in first-buffered order; commit uses the first one as the remote method name and
     * as the source of the leading parameters.
     */
    public List tableNames;
    /**
     * Response of the last sendRequest, or null after a failed call or clearState; callers read it
     * straight after sendRequest returns, so the two steps depend on each other.
     */
    public Object result;
    public final XMLRPCConnection connection;

    public XmlRpcDatabase(final XMLRPCConnection connection) {
        super();
        this.connection = connection;
    }

    // Exposto por interface
    @Override
    public final void close() {
        connection.close();
    }

    /**
     * Goes through execute(String), so the statement is handled as a write (numbered field
     * values), not as a WHERE-value query.
     */
    @Override
    public Object executeStatement(String sql) {
        return execute(sql);
    }

    @Override
    public void setTimeout(final int timeout) {
        DbStatementDefaults.setTimeout(this, timeout);
    }

    /**
     * Sends the FROM table name as the remote method name and the WHERE condition values, in order
     * of appearance, as positional parameters; the response comes back through the result field.
     */
    @Override
    public final Recordset query(final String sql, final int cachedRows) {
        final StringBuilder queryString;
        StringBuilder value;
        final List parameters;
        boolean outsideQuotes;
        final ParsedSql parsedSql;
        String fieldName;
        final String methodName;

        fieldName = "";
        queryString = new StringBuilder();
        value = new StringBuilder();
        parameters = new Vector();

        parsedSql = new ParsedSql("ROWID");
        parsedSql.parse(sql);
        methodName = parsedSql.getFromTable().getName();

        final String keyValues = parsedSql.getWhereClause();

        final Object[] parametersArray;

        // Collects the values of "field = value" conditions, skipping quoted text
        outsideQuotes = true;
        // A value is emitted only when a space or parenthesis closes it and a preceding '=' has
        // set a field name. Example: A=1 AND B='x y' followed by a space gives parameters 1 and x
        // y: the quotes toggle outsideQuotes without being kept, the space inside them is kept,
        // and AND is discarded.
        if (!TextUtils.isEmpty(keyValues))
        {
            fieldName = "";
            for(int i=0; i<keyValues.length(); i++)
            {
                final char letra = keyValues.charAt(i);
                switch(letra)
                {
                    case ' ':
                    {
                        if(outsideQuotes)
                        {
                            // AND and OR tokens are discarded; fieldName is reset below either
                            // way, so each value needs its own '=' before it.
                            if (value.toString().equalsIgnoreCase("AND") || value.toString().equalsIgnoreCase("OR"))
                            {
                                value = new StringBuilder();
                            }
                            else
                            {
                                final String paramValue = value.toString();
                                value = new StringBuilder();

                                if(!TextUtils.isEmpty(fieldName))
                                {
                                    // Keeps only the part after the first dot, so T.NAME becomes
                                    // NAME.
                                    if(fieldName.indexOf('.') != -1)
                                    {
                                        fieldName = fieldName.substring(fieldName.indexOf('.') + 1);
                                    }

                                    // Turns < and > into spaces, which the trim then removes, so
                                    // for A>=1 the field name is A.
                                    fieldName = fieldName.replace('>',' ');
                                    fieldName = fieldName.replace('<',' ');

                                    if (queryString.length()> 0)
                                    {
                                        queryString.append('&');
                                    }
                                    queryString.append(URLEncoder.encode(fieldName.trim()));
                                    queryString.append('=');
                                    queryString.append(URLEncoder.encode(paramValue));
                                    parameters.add(paramValue);
                                }
                            }
                            // Cleared after every space outside quotes, so a name set by '=' must
                            // be followed directly by its value: in A = 1 the name is lost and 1
                            // is not collected.
                            fieldName = "";
                        }
                        else
                            value.append(letra);
                    }
                        break;

                    case '=':
                    {
                        if(outsideQuotes)
                        {
                            fieldName = value.toString();
                            value = new StringBuilder();
                        }
                        else
                            value.append(letra);
                    }
                    break;

                    case '\'':
                    {
                        // Quote characters only toggle the mode and are never appended to the
                        // value.
                        outsideQuotes = !(outsideQuotes);
                    }
                    break;

                    case ')':
                    case '(':
                    {
                        // A parenthesis closes a pending value the same way a space does; with no
                        // pending field name it is dropped, and the current value keeps
                        // accumulating.
                        if(outsideQuotes)
                        {
                            if(!TextUtils.isEmpty(fieldName))
                            {
                                final String paramValue = value.toString();
                                value = new StringBuilder();

                                if(fieldName.indexOf('.') != -1)
                                {
                                    fieldName = fieldName.substring(fieldName.indexOf('.') + 1);
                                }

                                fieldName = fieldName.replace('>',' ');
                                fieldName = fieldName.replace('<',' ');

                                if (queryString.length()> 0)
                                {
                                    queryString.append('&');
                                }
                                queryString.append(URLEncoder.encode(fieldName.trim()));
                                queryString.append('=');
                                queryString.append(URLEncoder.encode(paramValue));
                                parameters.add(paramValue);

                                fieldName = "";
                            }
                        }
                        else
                            value.append(letra);
                    }
                    break;

                    default:
                        value.append(letra);
                    break;
                }
            }
        }

        parametersArray = parameters.toArray(new Object[0]);
        // The FROM table name is used as the remote method name.
        sendRequest(connection.getUrlAddress(), methodName, parametersArray);
        return new RpcResultSet(this, result, connection.getFlags(), 0);
    }

    /**
     * Sends every buffered write as one call named after the first buffered table and returns its
     * RpcResultSet, or null when nothing was buffered; the transaction flag is cleared in both
     * cases.
     */
    public final Object commit() {
        String firstTableName;
        Vector vectorValues;
        Object[] parameterArray;
        int slot;
        int slotCount;

        inTransaction = false;

        if (tableValues == null) {
            return null;
        }

        firstTableName = (String)tableNames.get(0);
        vectorValues = (Vector)tableValues.get(firstTableName);

        if (vectorValues != null) {
            // Sizes the leading part of the array from the first buffered row of the first table.
            slotCount = ((Object[])vectorValues.get(0)).length;
            slot = 0;
        }
        else {
            throw new NullPointerException("Cannot get table vector");
        }

        // Adds one extra slot for each further table. Example: a 3-column first row and two more
        // tables give 3 + 2 = 5 slots: the three column values, then one Object[] of rows for each
        // other table.
        slot += (tableNames.size() - 1);
        slotCount += slot;

        parameterArray = new Object[slotCount];
        slot = 0;
        for (int i = 0; i < tableNames.size(); i++) {
            final String tablename;
            final Object[] newParameter;
            tablename = (String)tableNames.get(i);

            Vector vectorFieldValues = (Vector) tableValues.get(tablename);
            if (vectorFieldValues != null) {
                // The first table contributes its first row's values directly, one per slot, as
                // the leading parameters.
                if (i == 0) {
                    for (final Object object : (Object[]) vectorFieldValues.get(0)) {
                        parameterArray[slot] = object;
                        slot++;
                    }
                }
                else {
                    // Each later table becomes a single parameter: an array whose elements are its
                    // buffered Object[] rows, in buffering order.
                    newParameter = new Object[vectorFieldValues.size()];
                    vectorFieldValues.copyInto(newParameter);
                    parameterArray[slot] = newParameter;
                    slot++;
                }
            }
            else {
                throw new NullPointerException("Cannot get table vector");
            }
        }

        sendRequest(connection.getUrlAddress(), (String) tableNames.get(0), parameterArray);
        // The result set is built before clearState nulls result, so it keeps the response.
        RpcResultSet resultSet = new RpcResultSet(this, result, connection.getFlags(), 0);
        clearState();
        return resultSet;
    }

    /**
     * Drops the buffered tables and the last response; it is called by beginTrans, by rollback and
     * after commit.
     */
    public final void clearState() {
        if (tableNames != null) {
            try {
                tableNames.clear();
                tableNames = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (tableValues != null) {
            try {
                tableValues.clear();
                tableValues = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        result = null;
    }

    /**
     * Sends the object, flattened by XoneObjectMaps.objectToMap, as a single struct parameter to
     * the method name configured on the connection; a null object sends nothing and returns null.
     */
    public final Recordset execute(final IXoneObject object) {
        final Map input;

        if (object == null) {
            return null;
        }

        input = XoneObjectMaps.objectToMap(object);

        sendRequest(connection.getUrlAddress(), connection.getMethodName(), new Object[] { input });
        return new RpcResultSet(this, result, connection.getFlags(), 0);
    }

    /**
     * Parses the statement and hands it to execute(ParsedSql), so it is sent as a write, or
     * buffered if a transaction is open.
     */
    @Override
    public final Object execute(String sql) {
        final ParsedSql parsedSql;
        parsedSql = new ParsedSql("ROWID");
        parsedSql.parse(sql);

        return execute(parsedSql);
    }


    /**
     * Runs the same WHERE-value scan as query, but the remote method name comes from
     * getTableName() rather than the FROM table.
     */
    public final Recordset executeQuery(final ParsedSql parsedSql) {
        final StringBuilder queryString;
        StringBuilder value;
        final Vector parameters;
        boolean outsideQuotes;
        String fieldName;
        String paramValue;

        fieldName = "";
        queryString = new StringBuilder();
        value = new StringBuilder();
        parameters = new Vector();

        final Object[] params;
        final String where = parsedSql.getWhereClause();

        // Collects the values of "field = value" conditions, skipping quoted text
        outsideQuotes = true;
        if (!TextUtils.isEmpty(where))
        {
            for(int i=0; i<where.length(); i++) {
                final char letra = where.charAt(i);
                switch (letra) {
                    case ' ': {
                        if (outsideQuotes) {
                            if (value.toString().equalsIgnoreCase("AND") || value.toString().equalsIgnoreCase("OR")) {
                                value = new StringBuilder();
                            } else {
                                paramValue = value.toString();
                                value = new StringBuilder();

                                if (!TextUtils.isEmpty(fieldName)) {
                                    if (fieldName.indexOf('.') != -1) {
                                        fieldName = fieldName.substring(fieldName.indexOf('.') + 1);
                                    }

                                    fieldName = fieldName.replace('>', ' ');
                                    fieldName = fieldName.replace('<', ' ');

                                    if (queryString.length() > 0) {
                                        queryString.append('&');
                                    }

                                    queryString.append(URLEncoder.encode(fieldName.trim()));
                                    queryString.append('=');
                                    queryString.append(URLEncoder.encode(paramValue));

                                    parameters.add(paramValue);
                                }
                            }
                            fieldName = "";
                        } else
                            value.append(letra);
                    }
                    break;

                    case '=': {
                        if (outsideQuotes) {
                            fieldName = value.toString();
                            value = new StringBuilder();
                        } else
                            value.append(letra);
                    }
                    break;

                    case '\'': {
                        outsideQuotes = !(outsideQuotes);
                    }
                    break;

                    case ')':
                    case '(': {
                        if (outsideQuotes) {
                            if (!TextUtils.isEmpty(fieldName)) {
                                paramValue = value.toString();
                                value = new StringBuilder();

                                if (fieldName.indexOf('.') != -1) {
                                    fieldName = fieldName.substring(fieldName.indexOf('.') + 1);
                                }

                                fieldName = fieldName.replace('>', ' ');
                                fieldName = fieldName.replace('<', ' ');

                                if (queryString.length() > 0) {
                                    queryString.append('&');
                                }

                                queryString.append(URLEncoder.encode(fieldName.trim()));
                                queryString.append('=');
                                queryString.append(URLEncoder.encode(paramValue));
                                parameters.add(paramValue);

                                fieldName = "";
                            }
                        } else
                            value.append(letra);
                    }
                    break;

                    default:
                        value.append(letra);
                        break;
                }// switch
            }// for
        }

        params = new Object[parameters.size()];
        parameters.copyInto(params);

        sendRequest(getConnection().getUrlAddress(), parsedSql.getTableName(), params);

        return new RpcResultSet(this, result, getConnection().getFlags(), 0);
    }

    /**
     * Outside a transaction, sends the statement's numbered field values as positional parameters
     * to a method named after its table. Inside a transaction, it buffers them through addline and
     * returns TRUE without a call. Returns null for a null statement or for one with no numbered
     * fields.
     */
    @Override
    public final Object execute(final ParsedSql ddlData) {

        int length;
        final Object[] vector;

        if (ddlData == null) {
            return null;
        }

        if (inTransaction) {
            addline(ddlData);
            return Boolean.TRUE;
        }

        length = countColumns(ddlData);
        if (length == 0) {
            return null;
        }

        // Slots up to the count of numbered fields start as empty strings; slots added later when
        // the vector grows stay null unless a field fills them.
        final Vector columnValues = new Vector();
        columnValues.setSize(length);
        for (int i = 0; i < length; i++) {
            columnValues.set(i, "");
        }

        final String sTableName = ddlData.getTableName();
        // Example: fields ##0 = 5 and ##2##NAME = 'Bob' give a count of 2; index 2 grows the
        // vector to 3, and the call gets [5, "", Bob].
        for (final String key : (Set<String>) ddlData.getFields().keySet()) {
            int columnIndex;

            columnIndex = parseColumnIndex(key);
            if (columnIndex >= 0) {
                String source;

                source = (String) ddlData.getFields().get(key);
                // The literal NULL is sent as an empty string; the check below only catches a key
                // whose value is absent.
                if (TextUtils.equals("NULL", source)) {
                    source = "";
                }

                if (source == null) {
                    throw new IllegalArgumentException("strFieldValue == null");
                }

                // Strips at most one leading and one trailing single quote, so 'Bob' becomes Bob.
                if (!source.startsWith("\'")) {
                } else {
                    source = source.substring(1);
                }
                if (!source.endsWith("\'")) {
                } else {
                    source = source.substring(0, source.length() - 1);
                }

                // Column numbers can exceed the field count when they are sparse, so the vector
                // grows to fit the highest index seen.
                if (columnIndex >= length) {
                    length = columnIndex + 1;
                    columnValues.setSize(length);
                }

                // Values of field type 1 are Base64-decoded before sending.
                if (ddlData.getFieldType(key) == 1) {
                    columnValues.set(columnIndex, Base642.decode(source));
                } else {
                    columnValues.set(columnIndex, source);
                }
            }
        }
        vector = new Object[length];
        columnValues.copyInto(vector);

        sendRequest(connection.getUrlAddress(), sTableName, vector);
        // Passes flags 0 here, whereas the read paths pass the connection's flags.
        return new RpcResultSet(this, result, 0, 0);
    }

    /**
     * Discards anything still buffered before starting, so a second beginTrans without a commit
     * loses the earlier rows.
     */
    public void beginTrans() {
        clearState();
        inTransaction = true;
    }

    /**
     * Drops buffered rows without making any remote call.
     */
    public void rollback() {
        clearState();
        inTransaction = false;
    }

    public XMLRPCConnection getConnection() {
        return connection;
    }

    /**
     * Order field names in the vector by index before putting them in a dictionary!
     */
    public final void addline(final ParsedSql ddlData) {
        // Builds one row the same way execute(ParsedSql) does and appends it to its table's
        // buffered rows; a statement with no numbered fields returns before its table is
        // registered.
        String sTableName;
        int count;

        sTableName = ddlData.getTableName();
        count = countColumns(ddlData);
        final Vector vector = new Vector();

        if (count == 0) {
            return;
        }

        vector.setSize(count);
        for (int i = 0; i < count; i++) {
            vector.set(i, "");
        }

        for (final String key : (Set<String>) ddlData.getFields().keySet()) {
            int num;
            String source;

            num = parseColumnIndex(key);
            // Fields whose names carry no column number are ignored.
            if (num < 0) continue;

            source = (String) ddlData.getFields().get(key);
            if (TextUtils.equals("NULL", source)) {
                source = "";
            }

            if (source == null) {
                throw new IllegalArgumentException("strFieldValue == null");
            }
            if (!source.startsWith("\'")) {
            } else {
                source = source.substring(1);
            }
            if (!source.endsWith("\'")) {
            } else {
                source = source.substring(0, source.length() - 1);
            }
            // Grows the row when a column index lies beyond the count; the new slots are null, not
            // empty strings.
            if (num < count) {
            } else {
                count = num + 1;
                vector.setSize(count);
            }

            if (ddlData.getFieldType(key) == 1) {
                // A decoding I/O failure is printed and leaves that slot as it was; any other
                // exception propagates.
                try {
                    vector.set(num, Base642.decode(source));
                } catch (final Exception e) {
                    // only decoding I/O failures are swallowed
                    if (!(e instanceof IOException)) {
                        throw e;
                    }
                    e.printStackTrace();
                }
            } else {
                vector.set(num, source);
            }
        }

        final Object[] vValue;
        vValue = new Object[count];
        vector.copyInto(vValue);

        // Created lazily here, and nulled again by clearState.
        if (tableNames == null)
            this.tableNames = new ArrayList();

        if (tableValues == null)
            tableValues = new Hashtable();

        if (!tableValues.containsKey(sTableName))
            tableValues.put(sTableName, new Vector());

        // Keeps first-buffered order, which decides commit's method name and parameter layout.
        if (!tableNames.contains(sTableName))
            tableNames.add(sTableName);

        final Vector v = (Vector) tableValues.get(sTableName);
        if (v != null) {
            v.add(vValue);
        } else {
            throw new IllegalArgumentException("vectorValues == null");
        }
    }

    /**
     * Counts the fields that carry a column number, not the highest index, so sparse indices make
     * callers grow their rows.
     */
    public final int countColumns(final ParsedSql parsedSql) {
        int length;
        int count;

        count = 0;
        for (final String name : (Set<String>) parsedSql.getFields().keySet()) {
            length = parseColumnIndex(name);
            if (length >= 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Reads the integer after the first two characters, up to a later ## if there is one:
     * ##2##NAME gives 2 and XX7 gives 7. Returns -1 when that text is not an integer or the name
     * is shorter than two characters.
     */
    public final int parseColumnIndex(final String fieldName) {
        int position;
        int length;

        position = -1;
        length = fieldName.indexOf("##", 2);
        if (length < 0) {
            length = fieldName.length();
        }

        try {
            position = Integer.parseInt(fieldName.substring(2, length));
        }
        catch (final Exception exception) {
            // not a numbered column
        }

        return position;
    }

    /**
     * Chama o metodo remoto via XML-RPC, utilizando o webservice
     */
    public static Object invokeRemote(final RpcTarget target, final String methodName, final Object[] parms)
    throws RpcException {
        // Delegates to RpcTarget.call; sendRequest passes this as the deferred action that
        // connection.download runs.
        return target.call(methodName, parms);
    }

    /**
     * Runs one remote call and stores its response in result for the caller to wrap; on any
     * failure, result is nulled and the exception is rethrown after wrapping by ExceptionWrapper.
     */
    public final void sendRequest(
        final String urlAddress,
        final String methodName,
        final Object[] methodParams)
    {
        final File fileCache;
        final RpcTarget target;
        final Context context;

        try {
            context = this.connection.getContext();
            // A certificates folder under the app cache directory is handed to RpcTarget together
            // with the URL.
            fileCache = new File(context.getCacheDir(), "certificates");

            target = new RpcTarget(
            urlAddress,
            fileCache);

            // The call is passed as a lambda, so connection.download decides how and when to run
            // it.
            result = connection.download(
            () -> invokeRemote(target, methodName, methodParams));

        }
        catch (final Exception e) {
            result = null;
            throw ExceptionWrapper.wrap(e);
        }
    }

}// class
