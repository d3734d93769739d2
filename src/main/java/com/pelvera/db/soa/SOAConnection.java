/*
 * Acts as a database connection that sends SOAP calls to a web service, either directly or wrapped
 * in JSON for a remote broker, configured from a connection string. The constructor parses the
 * string into endpoint, credentials, timeout, flags and optional certificate pinning. Statements
 * created here call back into downloadData, which picks the broker or direct path and runs the
 * request on a pooled thread bounded by the timeout. Transaction calls share one statement and a
 * nesting counter; most other interface methods hand off to ConnectionHelper.
 */
package com.pelvera.db.soa;

import parsing.ConnectionStringParser;

import activitysupport.ObjectHolder;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.Keep;

import app.tls.CertificateUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ConnectionHelper;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.TokenData;
import com.pelvera.interfaces.IXoneObject;

import sql.ParsedSql;

import threading.NamedThreadFactory;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import soa.HttpStatusException;
import soa.JsonMessage;
import soa.SoaStatement;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import xml.soap.HttpTransport;
import xml.soap.SoapElement;
import soap.SoapEnvelope;
import soap.SoapRequest;
import xml.soap.XmlNode;
import xml.soap.XmlPullParserImpl;
import xml.soap.XmlSerializerImpl;

@Keep
public final class SOAConnection implements DbConnection {
    /**
     * Flag bits that can be combined into nFlags; statements read them through getFlags.
     */
    public static final int FLAG_XONEJSONSQL = 1;
    public static final int FLAG_XONEJSONODATA = 2;
    public static final int FLAG_XONEJSONCUSTOM = 4;
    /**
     * Fixed for the life of the connection and sent in every broker message, so the broker can tie
     * the calls together.
     */
    private final String sSessionId;
    private String sUrlAddress;
    private String sHttpMethod;
    private String sUsername;
    private String sPassword;
    private String sBasicHttpUsername;
    private String sBasicHttpPassword;
    private String sSoaNamespace;
    private String sSoaAction;
    private String sXmlVersionTag;
    /**
     * Chosen by "remote broker" in the connection string; decides which request path each
     * downloadData call takes.
     */
    private boolean bUseRemoteBroker;
    private String sRemoteDest;
    private String sRemoteMapped;
    /**
     * In seconds; used both as the broker read timeout and as the wait on each pooled request in
     * doHttpCall.
     */
    private int nTimeout;
    private int nFlags;
    /**
     * Nesting depth of beginTrans calls; only the outermost begin and the commit that brings it
     * back to zero reach statementTrans.
     */
    private int nTransCounter;
    /**
     * Weak references, so finished futures can be collected; the list is only emptied by
     * cancelProcesses.
     */
    private final List<WeakReference<Future<Object>>> lstTasks;

    private boolean bStartTrans;
    /**
     * Created lazily and reused by every execute(ParsedSql) while bStartTrans is set.
     */
    private SoaStatement statementTrans;
    private final Context context;

    /**
     * Created on the first request and shared by all later ones.
     */
    private ExecutorService executor;
    /**
     * Cache directory handed to the direct SOAP transport; it is separate from the pinned
     * certificate location under sExecutionPath.
     */
    private final File fSslCache;
    /**
     * Null unless pinning is enabled and the named certificate file exists; when set, both request
     * paths open connections with it.
     */
    private File fLocalCertPath;
    private final String sExecutionPath;

    /**
     * Standard Base64 alphabet, indexed by 6-bit values in encodeBase64.
     */
    private static final char[] CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    @Keep
    public SOAConnection(String sConnectionString, Context context, String packageName, String sExecutionPath) {
        // A random UUID with dashes replaced by underscores, for example ab12_cd34_....
        this.sSessionId = UUID.randomUUID().toString().replace("-", "_");
        this.sUrlAddress = "";
        this.nTimeout = 60;
        this.nFlags = SOAConnection.FLAG_XONEJSONSQL;
        this.nTransCounter = 0;
        // A copy-on-write list lets cancelProcesses iterate while other threads add new tasks.
        this.lstTasks = new CopyOnWriteArrayList<>();
        this.context = context;
        this.sExecutionPath = sExecutionPath;
        // Only the path is built here; nothing is created on disk.
        this.fSslCache = new File(context.getCacheDir(), "certificates");
        // This must run last, because parsing reads sExecutionPath for the certificate lookup and
        // adds to the nFlags default set above.
        this.parseConnectionString(sConnectionString);
    }

    /**
     * Serializes the SOAP envelope, wraps it with the session and remote routing values in a
     * JsonMessage, sends the JSON over HTTP and parses the SOAP envelope held in the response's
     * "data" field. When request is null, lstHeaders must not be null, since the loop reads it.
     */
    private Object doBrokerRequest(
            String sUrl, String sSoapNamespace, String sSoapAction,
            SoapRequest request, String sSoapMethod, List<Pair<String, String>> lstHeaders) {
        HttpURLConnection conn = null;
        OutputStream out = null;
        OutputStreamWriter wr = null;
        InputStream in = null;
        int nResponseCode;
        ByteArrayOutputStream os;
        try {
            URL url = new URL(sUrl);
            Utils.logMessage("XOneAndroidFramework", "URL: " + url);
            Utils.logMessage("XOneAndroidFramework", "Soap Method: " + sSoapMethod);
            if (request == null) {
                request = new SoapRequest(sSoapNamespace, sSoapMethod);
                for (Pair<String, String> header : lstHeaders) {
                    request.addHeader(header.first, header.second);
                }
            }
            // The envelope both writes the request and, later, reads the response and holds the
            // result.
            SoapEnvelope se = new SoapEnvelope(120);
            se.request = request;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The XML declaration is written by hand before the serializer output, so the body
            // always carries it regardless of sXmlVersionTag.
            bos.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>".getBytes());
            XmlSerializerImpl ser = new XmlSerializerImpl();
            ser.setOutput(bos, null);
            se.write(ser);
            ser.flush();
            bos.write('\r');
            bos.write('\n');
            bos.flush();
            String sBodyText = bos.toString("UTF-8");
            // The broker receives the whole SOAP text as a string field, not as raw XML.
            JsonMessage message = new JsonMessage(
                    this.sSessionId,
                    sRemoteMapped,
                    sRemoteDest,
                    sBodyText,
                    sSoapAction,
                    null);
            if (!TextUtils.isEmpty(sBodyText))
                Utils.logMessage("XOneAndroidFramework", "Request body: " + sBodyText);
            if (this.fLocalCertPath != null)
                conn = CertificateUtils.openConnection(
                        CertificateUtils.createSocketFactory(this.fLocalCertPath), url, null);
            else
                conn = (HttpURLConnection) url.openConnection();
            // Returning null here lets a cancelled task end without sending anything.
            if (Thread.currentThread().isInterrupted() || conn == null)
                return null;
            if (this.sHttpMethod.equals("POST"))
                conn.setDoOutput(true);
            conn.setRequestMethod(this.sHttpMethod);
            Utils.setUserAgent(this.context, conn);
            conn.setRequestProperty("Content-Language", "es");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setDefaultUseCaches(false);
            conn.setConnectTimeout(60000);
            // The connect timeout stays at 60 seconds; only the read timeout follows the
            // configured value.
            conn.setReadTimeout(this.nTimeout * 1000);
            String jsonBody = message.getJsonBody();
            Utils.logMessage("XOneAndroidFramework", "Message JSON Body: " + jsonBody);
            if (this.sHttpMethod.equals("POST")) {
                // The length is taken from the bytes of the JSON string in the platform default
                // charset, the same charset the writer below uses.
                conn.setRequestProperty(
                        "content-length",
                        String.valueOf(jsonBody.getBytes().length));
                conn.setRequestProperty(
                        "content-type",
                        "application/x-www-form-urlencoded");
                out = conn.getOutputStream();
                wr = new OutputStreamWriter(out);
                wr.write(jsonBody);
                wr.flush();
            }
            os = new ByteArrayOutputStream();
            // Any status other than 200 becomes an HttpStatusException, which the outer catch
            // wraps.
            nResponseCode = conn.getResponseCode();
            if (nResponseCode != HttpURLConnection.HTTP_OK)
                throw new HttpStatusException(nResponseCode, conn);
            in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            while (true) {
                int i = in.read(buffer);
                if (-1 == i)
                    break;
                os.write(buffer, 0, i);
            }
            String sBuffer = os.toString().trim();
            JSONObject object = new JSONObject(sBuffer);
            // getString throws when "data" is missing, and that error is wrapped by the outer
            // catch; an empty value only logs and falls through to return null.
            String sResponse = object.getString("data");
            if (TextUtils.isEmpty(sResponse)) {
                Utils.logMessage("XOneAndroidFramework", "Empty response.");
            } else {
                Utils.logMessage("XOneAndroidFramework", sResponse);
                // Namespace processing must be on before input is set so the envelope can match
                // SOAP elements by namespace.
                XmlPullParser pull = new XmlPullParserImpl();
                StringReader reader = null;
                try {
                    pull.setFeature(XmlPullParserImpl.FEATURE_PROCESS_NAMESPACES, true);
                    reader = new StringReader(sResponse);
                    pull.setInput(reader);
                    se.read(pull);
                    return se.getResult();
                } catch (Exception ex) {
                    throw ExceptionWrapper.wrap(ex);
                } finally {
                    if (reader != null)
                        reader.close();
                }
            }
        } catch (InterruptedIOException ex) {
            // A read or connect interrupted by cancel(true) from doHttpCall or cancelProcesses
            // ends quietly with null instead of an error.
            return null;
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        } finally {
            Utils.disconnectQuietly(conn);
            Utils.closeStreams(in, out, wr);
        }
        // Reached only when the broker returned an empty "data" string.
        return null;
    }

    /**
     * Runs one request on the shared pool and waits at most nTimeout seconds for it; every
     * submitted future is registered so cancelProcesses can interrupt it.
     */
    private Object doHttpCall(Callable<Object> callable) {
        if (this.executor == null)
            this.executor = Executors.newCachedThreadPool(new NamedThreadFactory("SoapDownloadThread"));
        // Cancellation from another thread makes get throw CancellationException, which returns
        // null below.
        Future f = this.executor.submit(callable);
        this.lstTasks.add(new WeakReference<>(f));
        try {
            // The broker path also has a read timeout of nTimeout seconds plus up to 60 seconds to
            // connect, so this wait can expire first and cancel the task.
            return f.get(this.nTimeout, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            return null;
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            // Interrupts the worker so a timed-out or failed request does not keep its connection
            // open.
            f.cancel(true);
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Sends the SOAP request through HttpTransport, with optional basic credentials, the pinned
     * certificate and the WS-Security header from getSecurityHeader, and returns the response
     * content.
     */
    private Object doKsoaRequest(
            String sUrl, String sVersion, String sSoapNamespace, String sSoapAction,
            SoapRequest request, String sSoapMethod, List<Pair<String, String>> lstHeaders,
            String sUsername, String sPassword) {
        try {
            if (request == null) {
                request = new SoapRequest(sSoapNamespace, sSoapMethod);
                for (Pair<String, String> header : lstHeaders) {
                    request.addHeader(header.first, header.second);
                }
            }
            HttpTransport htr = new HttpTransport(sUrl, sVersion, null,
                    sUsername, sPassword, this.fLocalCertPath, this.fSslCache);
            // An empty configured action falls back to the request's URL; for example action
            // "urn:svc/" with request name "GetItems" becomes "urn:svc/GetItems".
            String sAction = TextUtils.isEmpty(sSoapAction) ? request.getUrl() : sSoapAction;
            // An action ending in a slash gets the request name appended
            return htr.execute(
                    (sAction.endsWith("/") ? sAction + request.getName() : sAction),
                    request, this.getSecurityHeader())
                    .getContent();
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    // Base64 encoding that breaks the line with CRLF after every 15 groups of four characters
    private static String encodeBase64(byte[] input) {
        // Each loop pass turns three bytes into four characters; the tail adds padding.
        int len = input.length;
        StringBuilder out = new StringBuilder(input.length * 3 / 2);
        // With fewer than three bytes end is negative and the loop is skipped; empty input returns
        // an empty string.
        int end = len - 3;
        int ip = 0;
        int nGroups = 0;
        // For the 20-byte SHA-1 digest, ip runs 0,3,...,15 for six groups, leaving two bytes and
        // one '=' for 28 characters with no line break.
        while (ip <= end) {
            int d = ((input[ip] & 0xff) << 16) | ((input[ip + 1] & 0xff) << 8) | (input[ip + 2] & 0xff);
            out.append(CHARACTERS[(d >> 18) & 0x3f]);
            out.append(CHARACTERS[(d >> 12) & 0x3f]);
            out.append(CHARACTERS[(d >> 6) & 0x3f]);
            out.append(CHARACTERS[d & 0x3f]);
            ip += 3;
            // The post-increment compares the old count, so the break follows the 15th group, 60
            // characters per line.
            if (nGroups++ >= 14) {
                out.append("\r\n");
                nGroups = 0;
            }
        }
        // Two leftover bytes give three characters and one '='; one leftover byte gives two
        // characters and '=='.
        if (ip == len - 2) {
            int d = ((input[ip] & 0xff) << 16) | ((input[ip + 1] & 0xff) << 8);
            out.append(CHARACTERS[(d >> 18) & 0x3f]);
            out.append(CHARACTERS[(d >> 12) & 0x3f]);
            out.append(CHARACTERS[(d >> 6) & 0x3f]);
            out.append("=");
        } else if (ip == len - 1) {
            int d = (input[ip] & 0xff) << 16;
            out.append(CHARACTERS[(d >> 18) & 0x3f]);
            out.append(CHARACTERS[(d >> 12) & 0x3f]);
            out.append("==");
        }
        return out.toString();
    }

    /**
     * Resolves the "localcertificatepath" name under the execution path's certificates folder and
     * returns it only if it is an existing regular file.
     */
    private static File getCertificatePath(Map<String, String> lstConnectionStringData, String sExecutionPath) {
        if (lstConnectionStringData == null)
            return null;
        String sCertificateName = StringUtils.nullToEmpty(lstConnectionStringData.get("localcertificatepath"));
        if (TextUtils.isEmpty(sCertificateName))
            return null;
        File f = new File(sExecutionPath, "certificates/" + sCertificateName);
        return (f.exists() && f.isFile() ? f : null);
    }

    @SuppressLint("SimpleDateFormat")
    private static String getCreationDate() {
        // UTC timestamp in the WS-Security Created format, for example 2000-01-01T12:00:00Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date());
    }

    // Eight digit random nonce
    @SneakyThrows
    private static String getNewNonce() {
        SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
        // nextInt gives 0 to 89999999, so adding 10000000 keeps the nonce between 10000000 and
        // 99999999, always eight digits.
        return String.valueOf(rnd.nextInt(90000000) + 10000000);
    }

    // WS-Security password digest: Base64(SHA-1(nonce + created + password))
    @SneakyThrows
    private static String getPasswordDigest(String sPassword, String sNonce, String sDate) {
        // The digest hashes the nonce's decimal text, while the header's Nonce element carries
        // that same text Base64-encoded; the order nonce, date, password must stay as is.
        byte[] nonce = StringUtils.toBytes(sNonce);
        byte[] date = StringUtils.toBytes(sDate);
        byte[] password = StringUtils.toBytes(sPassword);
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(nonce, 0, nonce.length);
        sha.update(date, 0, date.length);
        sha.update(password, 0, password.length);
        return encodeBase64(sha.digest());
    }

    /**
     * Reads every setting from the parsed key map; keys missing from the map leave strings null or
     * fall back to the defaults set below.
     */
    private void parseConnectionString(String sConnectionString) {
        Map<String, String> lstConnectionStringData = ConnectionStringParser.parse(sConnectionString);
        // Both flag steps only OR bits in, so the SQL bit from the constructor always stays set;
        // odataformat true turns 1 into 3, and customformat true then adds 4 for 7.
        this.nFlags |= Boolean.parseBoolean(lstConnectionStringData.get("odataformat")) ?
                SOAConnection.FLAG_XONEJSONODATA : SOAConnection.FLAG_XONEJSONSQL;
        this.nFlags = this.nFlags | (Boolean.parseBoolean(lstConnectionStringData.get("customformat")) ?
                SOAConnection.FLAG_XONEJSONCUSTOM : SOAConnection.FLAG_XONEJSONSQL);
        // A missing or unparsable value gives 60 seconds.
        this.nTimeout = NumberUtils.parseIntOrDefault(
                lstConnectionStringData.get("timeout"), 60);
        // Stays null when "data source" is absent; a trailing "?" is cut so the broker path can
        // append "/SendMessage/" cleanly.
        this.sUrlAddress = lstConnectionStringData.get("data source");
        if (this.sUrlAddress != null) {
            this.sUrlAddress = this.sUrlAddress.trim();
            if (this.sUrlAddress.endsWith("?"))
                this.sUrlAddress = this.sUrlAddress.substring(0, this.sUrlAddress.length() - 1);
        }
        // Any value other than "POST" sends no body on the broker path.
        this.sHttpMethod = lstConnectionStringData.get("method");
        if (this.sHttpMethod == null)
            this.sHttpMethod = "POST";
        this.sUsername = lstConnectionStringData.get("username");
        this.sPassword = lstConnectionStringData.get("password");
        this.sBasicHttpUsername = lstConnectionStringData.get("basichttpusername");
        this.sBasicHttpPassword = lstConnectionStringData.get("basichttppassword");
        this.sSoaNamespace = lstConnectionStringData.get("namespace");
        if (this.sSoaNamespace == null)
            this.sSoaNamespace = "";
        this.sSoaAction = lstConnectionStringData.get("soapaction");
        if (this.sSoaAction == null)
            this.sSoaAction = "";
        // sXmlVersionTag stays null unless this is true; it only reaches the direct transport.
        if (Boolean.parseBoolean(lstConnectionStringData.get("addversiontag")))
            this.sXmlVersionTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        // Pinning needs both the enable flag and an existing certificate file, otherwise
        // fLocalCertPath is null and default TLS is used.
        this.fLocalCertPath = (Boolean.parseBoolean(lstConnectionStringData.get("enablecertificatepinning")) ?
                SOAConnection.getCertificatePath(lstConnectionStringData, this.sExecutionPath) : null);
        this.bUseRemoteBroker = StringUtils.toBooleanOrDefault(
                lstConnectionStringData.get("remote broker"), false);
        this.sRemoteMapped = StringUtils.nullToEmpty(lstConnectionStringData.get("remote mapped"));
        this.sRemoteDest = StringUtils.nullToEmpty(lstConnectionStringData.get("remote destination"));
    }

    @Override
    public long LastInsertedRowId() {
        return ConnectionHelper.lastInsertedRowId(this);
    }

    @Override
    public long LastRowsAffected() {
        return ConnectionHelper.lastRowsAffected(this);
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return ConnectionHelper.acceptsEmptyQueries(this);
    }

    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }

    @Override
    public void beginTrans() {
        // Starts routing execute(ParsedSql) through the shared statement.
        this.bStartTrans = true;
        if (this.statementTrans == null) {
            this.statementTrans = new SoaStatement(this);
        }
        // Nested begins only raise the counter, so the statement sees a single begin.
        if (this.nTransCounter == 0)
            this.statementTrans.beginTrans();
        this.nTransCounter++;
    }

    @Override
    public void cancelProcesses(int iProcessTypeCode) {
        // The process type code is not read; every registered task is cancelled with interruption.
        for(WeakReference<Future<Object>> ref : this.lstTasks) {
            if (ref == null)
                continue;
            Future f = ref.get();
            if (f != null)
                f.cancel(true);
        }
        // Clearing after cancelling drops references to futures that already finished or were
        // collected.
        this.lstTasks.clear();
    }

    @Override
    public void clearAuthenticationToken() {
        ConnectionHelper.clearAuthenticationToken(this);
    }

    @Override
    public void close() {}

    @Override
    public Object commit() {
        // A commit without a matching begin drives the counter below zero and still commits if a
        // shared statement exists.
        this.nTransCounter--;
        if (this.nTransCounter <= 0 && this.statementTrans != null)
            return this.statementTrans.commitTrans();
        return null;
    }

    @Override
    public DbStatement createStatement() {
        return new SoaStatement(this);
    }

    @Override
    public String decryptBlock(String sEncryptedBlock, String sSignature) {
        return ConnectionHelper.decryptBlock(this, sEncryptedBlock, sSignature);
    }

    @Override
    public Object execute(ObjectHolder objSentence, int nMode) {
        // Only IXoneObject sentences run, each on a new statement; anything else gives null.
        Object obj = objSentence.getObject();
        if (obj instanceof IXoneObject) {
            SoaStatement st = new SoaStatement(this);
            return st.executeObject((IXoneObject) obj);
        } else
            return null;
    }

    @Override
    public Object execute(String sSQL) {
        // Wraps raw SQL in a ParsedSql with "ROWID" as key column so it follows the same
        // transaction routing.
        ParsedSql parsedSql = new ParsedSql("ROWID");
        parsedSql.setSql(sSQL);
        return this.execute(parsedSql);
    }

    @Override
    public Object execute(ParsedSql sentence) {
        // Outside a transaction each sentence gets its own statement.
        if (!this.bStartTrans) {
            SoaStatement st = new SoaStatement(this);
            return st.execute(sentence);
        }
        if (this.statementTrans == null) {
            this.statementTrans = new SoaStatement(this);
        }
        return this.statementTrans.execute(sentence);
    }

    @Override
    public int executeOperation(int nMode, String sTBName, ContentValues contentValues, String sFilter) {
        return 0;
    }

    @Override
    public Recordset executeQuery(String sSQL) {
        // Raw SQL queries are capped at 1000 rows; parsed queries below go through executeQuery
        // without that cap.
        return (new SoaStatement(this)).queryWithLimit(sSQL, 1000);
    }

    @Override
    public Recordset executeQuery(ParsedSql sentence) {
        return (new SoaStatement(this)).executeQuery(sentence);
    }

    public int executeUpdate(String sSQL) {
        return 0;
    }

    public int executeUpdate(ParsedSql sentence) {
        return 0;
    }

    /**
     * Sends a prepared request: the broker path posts to the base address with an empty method
     * name, and the direct path passes the basic HTTP credentials.
     */
    public Object downloadData(SoapRequest request) {
        if (this.bUseRemoteBroker)
            return this.doHttpCall(() -> doBrokerRequest(
                    this.sUrlAddress, null, this.sSoaAction, request, "", null));
        else
            return this.doHttpCall(() -> doKsoaRequest(
                    this.sUrlAddress, this.sXmlVersionTag, null, this.sSoaAction, request,
                    null, null, this.sBasicHttpUsername, this.sBasicHttpPassword));
    }

    /**
     * Builds the request from a method name and headers: the broker path adds "/SendMessage/" to
     * the address, and the direct path sends no basic HTTP credentials.
     */
    public Object downloadData(String sSoapMethod, List<Pair<String, String>> lstHeaders) {
        if (this.bUseRemoteBroker)
            return this.doHttpCall(() -> doBrokerRequest(
                    this.sUrlAddress + "/SendMessage/", this.sSoaNamespace, this.sSoaAction, null,
                    sSoapMethod, lstHeaders));
        else
            return this.doHttpCall(() -> doKsoaRequest(
                    this.sUrlAddress, this.sXmlVersionTag, this.sSoaNamespace, this.sSoaAction, null,
                    sSoapMethod, lstHeaders, null, null));
    }

    public Map getCryptoData() {
        return ConnectionHelper.getCryptoData(this);
    }

    public int getFlags() {
        return this.nFlags;
    }

    /**
     * Builds a WS-Security UsernameToken header with a fresh nonce and timestamp on every call, so
     * each request carries a new password digest.
     */
    public SoapElement[] getSecurityHeader() {
        // With no username or password, no security header is added to direct requests.
        if (TextUtils.isEmpty(this.sUsername) || TextUtils.isEmpty(this.sPassword))
            return null;
        String sNonce = SOAConnection.getNewNonce();
        String sCreationDate = SOAConnection.getCreationDate();
        String sPasswordDigest = SOAConnection.getPasswordDigest(this.sPassword, sNonce, sCreationDate);
        // Holds the single root header element; the mustUnderstand and namespace attributes are
        // set directly as attribute strings.
        SoapElement[] result = { new SoapElement().findChild(null, "wsse:Security") };
        result[0].setAttribute(null, "soap:mustUnderstand", "1");
        result[0].setAttribute(null, "xmlns:wsse",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        result[0].setAttribute(null, "xmlns:wsu",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

        // Child nodes are appended with type 2 (element) and text with type 4
        SoapElement ut = new SoapElement().findChild(null, "wsse:UsernameToken");
        ut.setAttribute(null, "wsu:Id", "UsernameToken-1");

        XmlNode u = new SoapElement().findChild(null, "wsse:Username");
        u.append(XmlPullParser.TEXT, this.sUsername);
        ut.append(2, u);

        SoapElement p = new SoapElement().findChild(null, "wsse:Password");
        p.setAttribute(null, "Type",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");
        p.append(XmlPullParser.TEXT, sPasswordDigest);
        ut.append(2, p);

        SoapElement n = new SoapElement().findChild(null, "wsse:Nonce");
        n.setAttribute(null, "EncodingType",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
        // NO_WRAP keeps the Base64 nonce on one line inside the element.
        n.append(XmlPullParser.TEXT, Base64.encodeToString(StringUtils.toBytes(sNonce), Base64.NO_WRAP));
        ut.append(2, n);

        XmlNode c = new SoapElement().findChild(null, "wsu:Created");
        c.append(XmlPullParser.TEXT, sCreationDate);
        ut.append(2, c);

        // The token is attached last, after all of its children are in place.
        result[0].append(2, ut);
        return result;
    }

    public String getSoaNamespace() {
        return this.sSoaNamespace;
    }

    @Override
    public TokenData getTokenFromAuth(String sUsername, String sPassword) {
        return ConnectionHelper.getTokenFromAuth(this, sUsername, sPassword);
    }

    public boolean isClosed() {
        return ConnectionHelper.isClosed(this);
    }

    @Override
    public boolean isCryptoSupported() {
        return ConnectionHelper.isCryptoSupported(this);
    }

    public boolean outerJoinsSupported() {
        return ConnectionHelper.outerJoinsSupported(this);
    }

    @Override
    public TokenData refreshAuthenticationToken() {
        return ConnectionHelper.refreshAuthenticationToken(this);
    }

    @Override
    public void rollback() {
        // Discards the shared statement's pending work, then resets the counter and flag so later
        // sentences run on their own statements.
        if (this.statementTrans != null)
            this.statementTrans.rollback();
        this.nTransCounter = 0;
        this.bStartTrans = false;
    }

    @Override
    public void setCryptoData(Map mapCryptoData) {
        ConnectionHelper.setCryptoData(this, mapCryptoData);
    }

    @Override
    public void setOnTokenExpiredCallback(Object onFunction) {
        ConnectionHelper.setOnTokenExpiredCallback(this, onFunction);
    }
}
