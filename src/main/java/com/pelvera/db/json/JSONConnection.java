/*
 * Implements the database connection contract over HTTP JSON calls. The constructor parses the
 * connection string once, and JsonStatement reads the resulting endpoint, format, auth and TLS
 * settings back through the getters. Outside a transaction, each query, update or object call gets
 * a fresh JsonStatement; between beginTrans and commit or rollback, one shared statement receives
 * those calls instead. Auth tokens come from JsonStatement.authenticate and are cached with their
 * expiry, and a JWT token taken from the connection string can be renewed through a script
 * callback. download runs raw HTTP requests on a lazily created thread pool and returns a Future
 * holding the response bytes.
 */
package com.pelvera.db.json;

import app.script.ScriptConverters;

import parsing.ConnectionStringParser;

import android.content.ContentValues;
import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ConnectionHelper;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.StatementHolder;
import com.pelvera.db.commons.TokenData;
import com.pelvera.interfaces.IXoneObject;

import threading.NamedThreadFactory;

import util.Base642;
import util.JsonUtils;
import util.JwtDecoder;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jsonapi.AesCipher;
import jsonapi.HttpResponseException;
import jsonapi.JsonStatement;
import jsonapi.TrustAllManager;

import org.json.JSONObject;

import app.tls.CertificateUtils;

import activitysupport.ObjectHolder;

import sql.ParsedSql;

@Keep
public final class JSONConnection implements DbConnection
{
    /**
     * Tag set through TrafficStats on each download worker thread, so those sockets are grouped
     * under this value in the platform's network statistics.
     */
    private static final int THREAD_SOCKET_STATS_TAG = 1000;
    private static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String DEFAULT_ACTION_NAME = "Action";
    private static final String DEFAULT_AUTHACTION_NAME = "Auth";

    /**
     * Format bits combined into nFlags. They are distinct powers of two, so several can be set at
     * once, and the SQL bit is set in every instance because the constructors start from it and
     * parsing only ORs further bits in.
     */
    private static final int FLAG_XONEJSONSQL = 1;
    public static final int FLAG_XONEJSONODATA = 1 << 1;
    private static final int FLAG_XONEJSONCUSTOM = 1 << 2;

    /**
     * Created on the first download call and reused by later ones; a cached pool, so concurrent
     * downloads each run on their own thread.
     */
    private ExecutorService executor;

    private File fLocalCertPath;

    /**
     * Taken from the "timeout" key with 60 as the parser fallback; download does not read it and
     * uses its own fixed connect timeout.
     */
    private int nTimeout;
    /**
     * While true, execute routes every ParsedSql through transactionStatement; only rollback sets
     * it back to false.
     */
    private boolean bStartTransaction;
    /**
     * Nesting depth of beginTrans calls, so only the outermost begin starts the shared statement
     * and only the commit that brings it to zero finishes it.
     */
    private int nTransactionCounter;
    private JsonStatement transactionStatement;

    /**
     * Cached token with its expiry; null until getAuthToken, setCryptoData or
     * refreshAuthenticationToken fills it, and reset by clearAuthenticationToken.
     */
    private TokenData authTokenData;

    @SuppressWarnings("SpellCheckingInspection")
    private final String sSessionId;

    /**
     * sToken starts from the "token" key and may be replaced by the result of the expiry callback
     * in getToken.
     */
    private String sUsername, sPassword, sToken;
    private boolean bIsLoginCall;
    private boolean bIsJWTCall;

    private final String sExecutionPath;
    private final String sAppName;
    private final StatementHolder statementHolder;

    private String sUrlAddress = "", sMethod = "POST";
    private String sAction, sContentType, sEndpoint, sAuthAction, sAuthenticationUsername, sAuthenticationPassword;

    private boolean bIsCertificatePinningEnabled = false;

    private boolean bIsSqlQuery = true; //sqlquery=False Deshabilita la ejecución de sentencias SQL
    private boolean bPostUrlEncode = false;
    private boolean bAuthenticate;
    private boolean bAllowUnsafeCertificates = false;
    private boolean bUseRemoteBroker;
    private String sRemoteMapped, sRemoteDest;

    private final Context context;

    /**
     * Script function set by setOnTokenExpiredCallback; while it is null, getToken returns the
     * stored token without looking at its expiry.
     */
    private Object jsCallback;

    private int nFlags;

    /**
     * Map passed to the second constructor or to setCryptoData; decryptBlock reads its "logonkey"
     * entry when no password is given.
     */
    private Map<String, Object> cryptoData;

    /**
     * Key bytes decoded from the "sk" and "ck" fields of the last authentication response; both
     * stay null until getTokenFromAuth succeeds.
     */
    private byte[] serverKeyBuffer;
    private byte[] clientKeyBuffer;
    private int nSecurityLevel;

    @Keep
    public JSONConnection(String urlAddress, Context context, String sAppName, String sExecutionPath)
    {
        // Random per-connection id: a UUID string with every dash replaced by an underscore.
        this.sSessionId = UUID.randomUUID().toString().replace("-", "_");

        this.nTransactionCounter = 0;
        this.transactionStatement = null;
        this.fLocalCertPath = null;

        this.nFlags = FLAG_XONEJSONSQL;
        this.nTimeout = 60;
        this.bIsLoginCall = false;

        this.context = context;
        this.sAppName = sAppName;
        this.sExecutionPath = sExecutionPath;
        this.statementHolder = new StatementHolder();

        // Parsing runs last, so the values it assigns, such as nTimeout and nFlags, build on or
        // replace the defaults set above.
        this.parseConnectionString(urlAddress);
    }

    @Keep
    public JSONConnection(String urlAddress, Context context, String sAppName, String sExecutionPath, HashMap<String, Object> mapParams)
    {
        this.sSessionId = UUID.randomUUID().toString().replace("-", "_");

        this.nTransactionCounter = 0;
        this.transactionStatement = null;
        this.fLocalCertPath = null;

        this.nFlags = FLAG_XONEJSONSQL;
        this.nTimeout = 60;
        this.bIsLoginCall = false;

        this.context = context;
        this.sAppName = sAppName;
        this.sExecutionPath = sExecutionPath;
        this.statementHolder = new StatementHolder();

        // Only this constructor sets cryptoData; with the other one it stays null until
        // setCryptoData is called.
        this.cryptoData = mapParams;
        this.parseConnectionString(urlAddress);
    }

    /**
     * Base64 decoding for the key fields of the auth response; malformed input surfaces as the
     * exception returned by ExceptionWrapper, not as IllegalArgumentException.
     */
    private byte[] decode(String input)
    {
        try
        {
            return Base642.decode(input);
        }
        catch(IllegalArgumentException e)
        {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Resolves "localcertificatepath" under the certificates folder of the execution path, e.g.
     * "srv.cer" with execution path "/data/app" gives /data/app/certificates/srv.cer. It returns
     * null when the map is null, the value is empty, or the file is missing or not a regular file,
     * so null means no local certificate.
     */
    private static File getCertificatePath(Map<String, String> mapVal, String sExecutionPath)
    {
        //TODO: refactorizar para evitar múltiplos retornos en el código
        File certificate;

        if(mapVal == null)
            return null;

        String sCertificatePath = mapVal.get("localcertificatepath");
        sCertificatePath = StringUtils.safeToString(sCertificatePath);

        if(TextUtils.isEmpty(sCertificatePath))
            return null;

        certificate = new File(sExecutionPath, "certificates/" + sCertificatePath);
        return (certificate.exists() && certificate.isFile() ? certificate : null);
    }

    /**
     * Copies every setting out of the parsed key/value map, using keys exactly as written here
     * (for example "data source", "remote broker"). Missing values fall back to an empty string,
     * "POST", "Action", "Auth" or the form-url-encoded content type.
     */
    @SuppressWarnings({"SpellCheckingInspection", "ConstantConditions"})
    private void parseConnectionString(String urlAddress)
    {
        String sResult;
        Map<String, String> mapVal;

        mapVal = ConnectionStringParser.parse(urlAddress);

        sResult = mapVal.get("logincall"); //$NON-NLS-1$
        this.bIsLoginCall = Boolean.parseBoolean(sResult);

        sResult = mapVal.get("jwtcall"); //$NON-NLS-1$
        this.bIsJWTCall = Boolean.parseBoolean(sResult);

        sResult = mapVal.get("token"); //$NON-NLS-1$
        this.sToken = StringUtils.toStringOrDefault(sResult, "");

        sResult = mapVal.get("odataformat"); //$NON-NLS-1$
        // Both branches OR a bit in, so false just re-sets the SQL bit already present;
        // odataformat=true together with customformat=true gives 1|2|4 = 7.
        this.nFlags |= Boolean.parseBoolean(sResult) ? FLAG_XONEJSONODATA : FLAG_XONEJSONSQL;

        sResult = mapVal.get("customformat"); //$NON-NLS-1$
        this.nFlags |= Boolean.parseBoolean(sResult) ? FLAG_XONEJSONCUSTOM : FLAG_XONEJSONSQL;

        sResult = mapVal.get("timeout"); //$NON-NLS-1$
        this.nTimeout = NumberUtils.parseInt(sResult, 60);

        sResult = mapVal.get("security level"); //$NON-NLS-1$
        this.nSecurityLevel = NumberUtils.parseInt(sResult, 0);

        this.sUrlAddress = mapVal.get("data source"); //$NON-NLS-1$

        // Surrounding spaces and one trailing "?" are dropped, so " host/api? " becomes
        // "host/api"; a missing key leaves an empty string rather than null.
        if(this.sUrlAddress != null)
        {
            this.sUrlAddress = this.sUrlAddress.trim(); //$NON-NLS-1$
            if (this.sUrlAddress.endsWith("?")) //$NON-NLS-1$
                this.sUrlAddress = this.sUrlAddress.substring(0, this.sUrlAddress.length() - 1);
        }
        else
            this.sUrlAddress = "";

        this.sMethod = mapVal.get("method"); //$NON-NLS-1$
        if(this.sMethod == null)
            this.sMethod = "POST";

        this.sUsername = mapVal.get("xoneuser"); //$NON-NLS-1$

        if(this.sUsername == null)
            this.sUsername = "";

        this.sPassword = mapVal.get("xonepass"); //$NON-NLS-1$

        if(this.sPassword == null)
            this.sPassword = "";

        this.sEndpoint = mapVal.get("endpoint"); //$NON-NLS-1$

        if(this.sEndpoint == null)
            this.sEndpoint = "";

        this.sAction = mapVal.get("action"); //$NON-NLS-1$
        this.sAction = StringUtils.toStringOrDefault(this.sAction, DEFAULT_ACTION_NAME);

        this.sAuthAction = mapVal.get("authaction");
        this.sAuthAction = StringUtils.toStringOrDefault(this.sAuthAction, DEFAULT_AUTHACTION_NAME);

        this.sContentType = mapVal.get("content-type"); //$NON-NLS-1$
        this.sContentType = StringUtils.toStringOrDefault(this.sContentType, DEFAULT_CONTENT_TYPE);

        sResult = mapVal.get("sqlquery"); //$NON-NLS-1$
        this.bIsSqlQuery = StringUtils.parseBoolean(sResult, true);

        sResult = mapVal.get("postencode"); //$NON-NLS-1$
        this.bPostUrlEncode = StringUtils.parseBoolean(sResult, false);

        sResult = mapVal.get("enablecertificatepinning"); //$NON-NLS-1$
        this.bIsCertificatePinningEnabled = Boolean.parseBoolean(sResult);

        this.fLocalCertPath = getCertificatePath(mapVal, this.sExecutionPath);
        this.bAuthenticate = StringUtils.parseBoolean(mapVal.get("auth"), false); //$NON-NLS-1$

        // The credentials are read only when auth=true; otherwise both fields stay null, and
        // getAuthToken and setCryptoData do not try to authenticate.
        if(this.bAuthenticate)
        {
            this.sAuthenticationUsername = mapVal.get("user id"); //$NON-NLS-1$
            this.sAuthenticationPassword = mapVal.get("password"); //$NON-NLS-1$
        }

        sResult = mapVal.get("remote broker");
        this.bUseRemoteBroker = StringUtils.parseBoolean(sResult, false);

        this.sRemoteMapped = mapVal.get("remote mapped");
        this.sRemoteMapped = StringUtils.safeToString(this.sRemoteMapped);

        this.sRemoteDest = mapVal.get("remote destination");
        this.sRemoteDest = StringUtils.safeToString(this.sRemoteDest);

        sResult = mapVal.get("allowunsafecertificates");
        this.bAllowUnsafeCertificates = StringUtils.parseBoolean(sResult, false);
    }

    @Override
    public long LastInsertedRowId() 
    {
        return ConnectionHelper.lastInsertedRowId(this);
    }

    @Override
    public long LastRowsAffected() 
    {
        return ConnectionHelper.lastRowsAffected(this);
    }

    @Override
    public boolean acceptsEmptyQueries() 
    {
        return ConnectionHelper.acceptsEmptyQueries(this);
    }

    public int executeUpdate(ParsedSql ps)
    {
        return 0;
    }

    @Override
    public void close() {}

    @Override
    public boolean acceptsParsedSentences() 
    {
        return true;
    }

    /**
     * Nested calls only raise the counter: with the counter at 0 the shared statement's beginTrans
     * runs once, and later calls just count, e.g. two begins need two commits before the commit
     * goes through.
     */
    @Override
    public void beginTrans() 
    {
        this.bStartTransaction = true;
        if(this.transactionStatement == null)
            this.transactionStatement = new JsonStatement(this);

        if(this.nTransactionCounter == 0)
            this.transactionStatement.beginTrans();

        this.nTransactionCounter++;
    }

    @Override
    public void cancelProcesses(int initialHashCode)
    {
        this.statementHolder.cancel(initialHashCode);
    }

    @Override
    public void clearAuthenticationToken()
    {
        this.authTokenData = null;
    }

    /**
     * Runs one HTTP request on the executor and returns its Future. The Future yields the full
     * response body on status 200, an empty array when the thread is interrupted or an
     * InterruptedIOException occurs, and an exception otherwise.
     */
    public Future<byte[]> download(Context context, String url, final String method, final String body,
                                   final List<Pair<String, String>> reqProps, boolean enablePinnedConn,
                                   File certPath, boolean enableUnsafeConnection, String storedContentType)
    {
        if(this.executor == null)
            this.executor = Executors.newCachedThreadPool(new NamedThreadFactory("JsonDownloadThread"));

        return this.executor.submit(() ->
        {
            InputStream iStream = null;
            OutputStream oStream = null;
            OutputStreamWriter writer = null;

            HttpURLConnection connection = null; //NOTE: el mismo objeto cubre tanto HttpUrlConnection como HttpsUrlConnection

            try
            {
                try
                {
                    // A tagging failure is only printed, because the statistics tag does not
                    // affect the request itself.
                    TrafficStats.setThreadStatsTag(THREAD_SOCKET_STATS_TAG);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                URL urlObj = new URL(url);
                Utils.logDebug("AppFramework", "URL: " + urlObj); //$NON-NLS-1$
                Utils.logDebug("AppFramework", "Method: " + method); //$NON-NLS-1$

                if(!TextUtils.isEmpty(body))
                    Utils.logDebug("AppFramework", "Request body: " + body); //$NON-NLS-1$

                // Pinning takes precedence when both enablePinnedConn and enableUnsafeConnection
                // are true; in the default branch the app's SSL context is installed on HTTPS
                // connections only.
                if(enablePinnedConn)
                {
                    connection = CertificateUtils.openPinnedConnection(CertificateUtils.createPinnedSocketFactory(certPath), urlObj, null);
                }
                else if(enableUnsafeConnection)
                {
                    connection = (HttpURLConnection)urlObj.openConnection();

                    if(connection instanceof HttpsURLConnection)
                    {
                        HttpsURLConnection httpsUrlConnection;
                        SSLContext sslContext;

                        httpsUrlConnection = (HttpsURLConnection)connection;

                        sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, new TrustAllManager[]{new TrustAllManager()} , new SecureRandom());

                        httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        httpsUrlConnection.setHostnameVerifier((hostname, session) -> true);
                    }
                }
                else
                {
                    connection = (HttpURLConnection)urlObj.openConnection();

                    if(connection instanceof HttpsURLConnection)
                        ((HttpsURLConnection)connection).setSSLSocketFactory(
                                CertificateUtils.getSslContext(context).getSocketFactory());
                }

                // Checked after the connection object is created but before any request is sent,
                // so a cancelled Future ends with an empty array and no network traffic.
                if(Thread.currentThread().isInterrupted())
                    return new byte[0];

                if(connection == null)
                    return new byte[0];

                // Output must be enabled before getOutputStream is called further down; other
                // methods send no body.
                if (method.equals("POST"))
                    connection.setDoOutput(true);

                connection.setRequestMethod(method);

                Utils.applyConnectionSettings(context, connection);

                connection.setRequestProperty("Content-Language", "es");
                connection.setRequestProperty("Cache-Control", "no-cache");

                // Caller headers are applied after the two defaults, so they can replace
                // Content-Language and Cache-Control, while a POST's content-type below replaces
                // any caller value.
                if(reqProps != null && !reqProps.isEmpty())
                {
                    for (int i=0;i < reqProps.size();i++)
                        connection.setRequestProperty(reqProps.get(i).first, reqProps.get(i).second);
                }

                connection.setDefaultUseCaches(false);
                connection.setConnectTimeout(60000);

                if (method.equals("POST"))
                {
                    // A POST with a null body is sent as text/plain with no body; an empty string
                    // takes the other branch and sends the stored content type with length 0.
                    if(body == null)
                        connection.setRequestProperty("content-type", "text/plain");
                    else
                    {
                        // The length comes from getBytes() with the default charset, the same
                        // charset the OutputStreamWriter uses without an explicit one, so the
                        // header matches the bytes written.
                        connection.setRequestProperty("content-length", String.valueOf(body.getBytes().length));
                        connection.setRequestProperty("content-type", storedContentType);
                        oStream = connection.getOutputStream();
                        writer = new OutputStreamWriter(oStream);

                        writer.write(body);
                        writer.flush();
                    }
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                int nStatusCode = connection.getResponseCode();

                // Any status other than 200, including 201 and 204, throws HttpResponseException
                // carrying the connection.
                if(nStatusCode != HttpURLConnection.HTTP_OK)
                {
                    throw new HttpResponseException(nStatusCode,
                            connection);
                }

                iStream = connection.getInputStream();

                // Reads in 8 KB chunks into the in-memory buffer until read returns -1, so the
                // whole response is held in memory before it is returned.
                byte[] byteTmp = new byte[8192];
                int nBytesRead = 0;

                do
                {
                    nBytesRead = iStream.read(byteTmp);

                    if(-1 == nBytesRead)
                        break; //Se termina la lectura del archivo

                    bos.write(byteTmp, 0, nBytesRead);

                }while(nBytesRead > -1);

                return bos.toByteArray();
            }
            catch(InterruptedIOException e)
            {
                return new byte[0];
            }
            catch(IOException | NoSuchAlgorithmException | KeyManagementException e)
            {
                throw ExceptionWrapper.wrap(e);
            }
            finally
            {
                Utils.disconnect(connection);
                Utils.closeSafely(iStream, oStream, writer);
            }
        });
    }

    /**
     * Expects Base64 data laid out as a 16-byte IV, a 16-byte MAC, then the ciphertext. An empty
     * password is replaced by cryptoData's "logonkey" when that value is a CharSequence, and an
     * empty key or empty data throws IllegalArgumentException.
     */
    @Override
    public String decryptBlock(String password, String blockData)
    {
        byte[] blockDataEncr, IV, hMac;
        byte[] blockDataRaw;

        if(TextUtils.isEmpty(password))
        {
            if(this.cryptoData != null)
            {
                Object objPassword = this.cryptoData.get("logonkey");

                if(objPassword instanceof CharSequence)
                    password = objPassword.toString();
            }

            if(TextUtils.isEmpty(password))
                throw new IllegalArgumentException("Empty key argument");
        }

        if(TextUtils.isEmpty(blockData))
            throw new IllegalArgumentException("Empty data argument");

        try
        {
            blockDataRaw = Base642.decode(blockData);
            IV = new byte[16];
            hMac = new byte[16];

            // Ciphertext length is the decoded length minus 32, e.g. 80 decoded bytes leave 48;
            // fewer than 32 decoded bytes make the size negative and throw
            // NegativeArraySizeException.
            blockDataEncr = new byte[blockDataRaw.length - 32];

            System.arraycopy(blockDataRaw, 0, IV, 0, 16);
            System.arraycopy(blockDataRaw, 16, hMac, 0, 16);
            System.arraycopy(blockDataRaw, 32, blockDataEncr, 0, blockDataRaw.length - 32);

            // The AES key is derived from the password with the block's own IV, so each block can
            // use a different IV with the same password.
            return StringUtils.bytesToString(AesCipher.decrypt(blockDataEncr, AesCipher.deriveKey(password, IV), hMac));
        }
        catch(IOException e)
        {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public Object execute(String sql)
    {
        ParsedSql ps;

        // Wraps the raw text into a ParsedSql built with "ROWID" and reuses execute(ParsedSql), so
        // it follows the same transaction routing.
        ps = new ParsedSql("ROWID"); //$NON-NLS-1$
        ps.parse(sql);

        return this.execute(ps);
    }

    @Override
    public boolean isCryptoSupported()
    {
        return true;
    }

    @Override
    public int executeOperation(int nOper, String sTableName, ContentValues cv, String sWhere)
    {
        return 0;
    }

    @Override
    public DbStatement createStatement() 
    {
        return new JsonStatement(this);
    }

    /**
     * The counter is decremented first, and the shared statement commits only when it reaches zero
     * or below; inner commits return null. bStartTransaction stays true afterwards, so later
     * execute calls still go through transactionStatement.
     */
    @Override
    public Object commit() 
    {
        Object result;

        result = null;
        this.nTransactionCounter--;

        if(this.nTransactionCounter <= 0)
        {
            if(this.transactionStatement != null)
                result = this.transactionStatement.commit();
        }

        return result;
    }

    public String getAction()
    {
        return this.sAction;
    }

    public String getAppName()
    {
        return this.sAppName;
    }

    public String getAuthAction()
    {
        return this.sAuthAction;
    }

    /**
     * Lazily authenticates when auth is enabled and nothing is cached, and returns null when no
     * token can be obtained. An expiration of zero or less means no expiry, so the cached token is
     * returned as is.
     */
    public TokenData getAuthToken()
    {
        if(this.authTokenData == null)
        {
            if(this.bAuthenticate)
                this.authTokenData = this.getTokenFromAuth(this.sAuthenticationUsername, this.sAuthenticationPassword);

            if(this.authTokenData == null)
                return null;
        }

        long expirationMs;

        expirationMs = this.authTokenData.getExpirationTime();

        if(expirationMs <= 0)
            return this.authTokenData;

        // Expiration is compared in epoch milliseconds; once it has passed, a new token is fetched
        // only when auth is enabled, otherwise the stale token is returned.
        if(new Date().after(new Date(expirationMs)) && this.bAuthenticate)
            this.authTokenData = this.getTokenFromAuth(this.sAuthenticationUsername, this.sAuthenticationPassword);

        return this.authTokenData;
    }

    public byte[] getClientKey()
    {
        return this.clientKeyBuffer;
    }

    public String getContentType()
    {
        return this.sContentType;
    }

    public Context getContext()
    {
        return this.context;
    }

    public Map<String, Object> getCryptoData()
    {
        return this.cryptoData;
    }

    public String getEndPoint()
    {
        return this.sEndpoint;
    }

    public String getExecutionPath()
    {
        return this.sExecutionPath;
    }

    public int getFlags()
    {
        return this.nFlags;
    }

    public StatementHolder getHolder()
    {
        return this.statementHolder;
    }

    public File getLocalCertPath()
    {
        return this.fLocalCertPath;
    }

    public String getMethod()
    {
        return this.sMethod;
    }

    public String getRemoteDest()
    {
        return this.sRemoteDest;
    }

    public String getRemoteMapped()
    {
        return this.sRemoteMapped;
    }

    public int getSecurityLevel()
    {
        return this.nSecurityLevel;
    }

    public byte[] getServerKey()
    {
        return this.serverKeyBuffer;
    }

    public String getSessionId()
    {
        return this.sSessionId;
    }

    public int getTimeout()
    {
        return this.nTimeout;
    }

    /**
     * Without a callback, or with an empty token, the stored token is returned unchanged.
     * Otherwise the JWT is decoded, and an expired one is replaced by what the callback returns
     * for the decoded object and the old token; any decoding or callback error is printed and the
     * current token is returned.
     */
    public String getToken()
    {
        if(!TextUtils.isEmpty(this.sToken))
        {
            if(this.jsCallback == null)
                return this.sToken;

            try
            {
                JSONObject jsonObject;
                long tokenExpire;

                jsonObject = new JwtDecoder(this.sToken).toJsonObject();

                tokenExpire = jsonObject
                        .getJSONObject("claims")
                        .getLong("exp");

                // "exp" is in seconds, so the clock is divided by 1000 first, e.g. 1700000001000
                // ms gives 1700000001, which is past an exp of 1700000000.
                if((System.currentTimeMillis() / 1000) > tokenExpire)
                {
                    this.sToken = (String)XOneJavascript.callObject(this.jsCallback,
                            ScriptConverters.jsonToScriptObject(jsonObject), this.sToken);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return this.sToken;
    }

    /**
     * Calls the authentication action through a new JsonStatement. It throws SecurityException
     * when the response has hasError=true or an empty "token", and otherwise returns the token
     * with its "expiration_token" value.
     */
    @Override
    public TokenData getTokenFromAuth(String user, String password)
    {
        JSONObject jsonObject = new JsonStatement(this).authenticate(user, password);
        boolean bHasError;

        bHasError = JsonUtils.optBoolean(jsonObject, "hasError", false);

        if(bHasError)
        {
            throw new SecurityException("An error has happened while obtaining security token");
        }

        // The keys are stored before the token check, so they are replaced even when the
        // empty-token check below throws.
        this.clientKeyBuffer = this.decode(JsonUtils.optString(jsonObject, "ck"));
        this.serverKeyBuffer = this.decode(JsonUtils.optString(jsonObject, "sk"));

        String token = JsonUtils.optString(jsonObject, "token");

        if(TextUtils.isEmpty(token))
            throw new SecurityException("An error has happened while obtaining security token, empty token received");

        long expirationToken = JsonUtils.optLong(jsonObject, "expiration_token");
        return new TokenData(token, expirationToken);
    }

    public String getUrlAddress()
    {
        return this.sUrlAddress;
    }

    public String getUserName()
    {
        return this.sUsername;
    }

    public String getUserPass()
    {
        return this.sPassword;
    }

    public boolean isAllowingUnsafeCertificates()
    {
        return this.bAllowUnsafeCertificates;
    }
    
    public boolean isCertificatePinningEnabled()
    {
        return this.bIsCertificatePinningEnabled;
    }

    public boolean isClosed() 
    {
        return ConnectionHelper.isClosed(this);
    }

    public boolean isJWTCall()
    {
        return this.bIsJWTCall;
    }

    public boolean isLoginCall()
    {
        return this.bIsLoginCall;
    }

    public boolean isPostUrlEncode()
    {
        return this.bPostUrlEncode;
    }

    /**
     * Inverts the "sqlquery" setting, which defaults to true, so SQL execution counts as disabled
     * only when the key is explicitly false.
     */
    public boolean isSqlQueryDisabled()
    {
        return !this.bIsSqlQuery;
    }

    public boolean outerJoinsSupported() 
    {
        return ConnectionHelper.outerJoinsSupported(this);
    }

    public int executeUpdate(String sql)
    {
        return 0;
    }

    /**
     * Outside a transaction, each call gets its own statement; inside one, all calls share
     * transactionStatement, which is created here if beginTrans has not created it yet.
     */
    @Override
    public Object execute(ParsedSql ps)
    {
        Object result;

        result = null;

        if(!this.bStartTransaction)
        {
            JsonStatement stmt;

            stmt = new JsonStatement(this);
            result = stmt.execute(ps);
        }
        else
        {
            if(this.transactionStatement == null)
                this.transactionStatement = new JsonStatement(this);

            result = this.transactionStatement.execute(ps);
        }

        return result;
    }

    /**
     * Returns null when the holder does not contain an IXoneObject; the fl argument does not
     * affect the result.
     */
    @Override
    public Object execute(ObjectHolder objholder, int fl)
    {
        Object obj, result;
        IXoneObject xoneobj;

        obj = objholder.getObject();
        result = null;

        if(!(obj instanceof IXoneObject))
            return result;

        xoneobj = (IXoneObject)obj;

        return new JsonStatement(this).executeObject(xoneobj);
    }

    @Override
    public Recordset executeQuery(ParsedSql ps)
    {
        return new JsonStatement(this).executeQuery(ps);
    }

    /**
     * Uses a new statement and passes a fixed 1000 to executeSqlQuery; the transaction statement
     * is not used even inside a transaction.
     */
    @Override
    public Recordset executeQuery(String sql)
    {
        return new JsonStatement(this).executeSqlQuery(sql, 1000);
    }

    /**
     * Authenticates unconditionally with the stored credentials, which are null unless auth=true
     * was in the connection string, and replaces the cached token with the result.
     */
    @Override
    public TokenData refreshAuthenticationToken()
    {
        this.authTokenData = this.getTokenFromAuth(this.sAuthenticationUsername, this.sAuthenticationPassword);
        return this.authTokenData;
    }

    /**
     * Rolls back the whole nest at once: the counter is set to zero and transaction routing is
     * turned off, whatever the nesting depth was.
     */
    @Override
    public void rollback() 
    {
        if(this.transactionStatement != null)
            this.transactionStatement.rollback();

        this.nTransactionCounter = 0;
        this.bStartTransaction = false;
    }

    /**
     * With auth enabled, this makes the authentication call right away, on the calling thread, and
     * any SecurityException from it propagates to the caller.
     */
    @Override
    public void setCryptoData(Map<String, Object> aCryptoData)
    {
        this.cryptoData = aCryptoData;

        if(this.bAuthenticate)
            this.authTokenData = this.getTokenFromAuth(this.sAuthenticationUsername, this.sAuthenticationPassword);
    }

    @Override
    public void setOnTokenExpiredCallback(Object obj)
    {
        this.jsCallback = obj;
    }

    public boolean useRemoteBroker()
    {
        return this.bUseRemoteBroker;
    }
}
