/*
 * Sends HTTP requests described by a connection string and serves the responses through the shared
 * DbConnection interface. The constructor parses the string once into the URL, HTTP method,
 * offline-cache flags, certificate-pinning settings and optional credentials. Of these, only the
 * method can be changed later, through setMethod. Statements are proxy ClickHandler objects built
 * around this connection. downloadData runs an HttpDownloader with the stored settings and polls
 * it once a second, throwing SQLException when nTimeout seconds pass. Transaction, authentication
 * and crypto calls go to ConnectionHelper, and the ParsedSql overloads throw Exception with
 * "Unsupported feature."
 */
package com.jaltemex.db.impl.http;

import parsing.ConnectionStringParser;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import proxy.ClickHandler;
import proxy.HttpDownloader;

import com.pelvera.db.commons.ConnectionHelper;
import com.pelvera.db.commons.TokenData;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.interfaces.IXoneApp;

import utils.NumberUtils;
import utils.StringUtils;

import java.io.File;
import java.util.Map;

import activitysupport.AppContext;
import activitysupport.ObjectHolder;

import sql.ParsedSql;

/**
 * Connects to a URL and makes an HTTP call, returning the result as a {@link Recordset}
 */
public final class CGSProxyConnection implements DbConnection {
    /**
     * Taken from IXoneApp.getAndroidApp(). downloadData casts it to Context, so an object that is
     * not a Context fails there with ClassCastException.
     */
    private final AppContext app;
    private final int nTimeout;
    /**
     * Not final because the constructor reassigns it after the trim.
     */
    private String sUrlAddress;
    private String sMethod;

    //region Offline Cache
    private final boolean bOfflineCache;
    private final boolean bAlwaysUseOfflineCache;
    //endregion

    private final boolean bIsCertificatePinningEnabled;
    private final boolean bIsUseLocalCertificate;
    private final File fLocalCertPath;

    private final String sUserName;
    private final String sPassword;

    /**
     * Creates the connection from the connection string information
     */
    public CGSProxyConnection(final IXoneApp app, String sConnectionString) {
        this.app = app.getAndroidApp();
        Map<String, String> mapParams = ConnectionStringParser.parse(sConnectionString);
        sUrlAddress = mapParams.get("data source");
        // "data source" is required. A null or empty value throws IllegalArgumentException before
        // any other key is read.
        if (TextUtils.isEmpty(sUrlAddress))
            throw new IllegalArgumentException("Empty data source argument");

        sUrlAddress = sUrlAddress.trim();
        this.nTimeout = NumberUtils.toInt(mapParams.get("timeout"), 30);
        // The method defaults to "GET" when none is given.
        this.sMethod = StringUtils.asStringOrDefault(mapParams.get("method"), "GET");

        //region Offline Cache
        this.bOfflineCache = Boolean.parseBoolean(mapParams.get("cache"));
        this.bAlwaysUseOfflineCache = Boolean.parseBoolean(mapParams.get("alwaysusecache"));
        //endregion

        //region Certificate Pinning
        this.bIsCertificatePinningEnabled = Boolean.parseBoolean(mapParams.get("enablecertificatepinning"));
        this.bIsUseLocalCertificate = Boolean.parseBoolean(mapParams.get("uselocalcertificate"));
        // The certificate file is looked up once, here, so a file added after construction is not
        // seen.
        this.fLocalCertPath = getCertificatePath(mapParams, app.getAppPath());

        // Credentials stay null when the keys are absent and are passed to HttpDownloader
        // unchanged.
        this.sUserName = StringUtils.asStringOrDefault(mapParams.get("username"), null);
        this.sPassword = StringUtils.asStringOrDefault(mapParams.get("password"), null);

        //endregion
    }

    /**
     * Resolves "localcertificatepath" inside the app's "certificates" folder. For example,
     * server.cer with app path /data/app gives /data/app/certificates/server.cer. Returns null for
     * a null map, an empty entry, or a path that does not exist or is a directory, so null means
     * no local certificate.
     */
    private static File getCertificatePath(Map<String, String> mapParams, String sAppPath) {
        if (mapParams == null)
            return null;

        String sPath = StringUtils.asString(mapParams.get("localcertificatepath"));
        if (TextUtils.isEmpty(sPath))
            return null;

        File fPath = new File(sAppPath, "certificates/" + sPath);
        return (!fPath.exists() || !fPath.isFile()) ? null : fPath;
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
        return true;
    }

    @Override
    public boolean acceptsParsedSentences() {
        return ConnectionHelper.acceptsParsedSentences(this);
    }

    @Override
    public void beginTrans() {
        ConnectionHelper.beginTrans(this);
    }

    @Override
    public void cancelProcesses(int processId) {
        ConnectionHelper.cancelProcesses(this, processId);
    }

    @Override
    public void clearAuthenticationToken() {
        ConnectionHelper.clearAuthenticationToken(this);
    }

    @Override
    public void close() {
        cancelProcesses(0);
    }

    @Override
    public Object commit() {
        return ConnectionHelper.commit(this);
    }

    @Override
    public DbStatement createStatement() {
        return new ClickHandler(this);
    }

    @Override
    public String decryptBlock(String key, String value) {
        return ConnectionHelper.decryptBlock(this, key, value);
    }

    @Override
    public int executeOperation(int type, String table, ContentValues contentValues, String where) {
        return 0;
    }

    @Override
    public Object execute(String sql) {
        return true;
    }

    @Override
    public Recordset executeQuery(String sql) {
        // Builds a new ClickHandler for each query and passes 1000 as its second argument.
        return new ClickHandler(this).executeQuery(sql, 1000);
    }

    public int executeUpdate(String sql) {
        return 0;
    }

    public Map getCryptoData() {
        return ConnectionHelper.getCryptoData(this);
    }

    public String getMethod() {
        return sMethod;
    }

    @Override
    public TokenData getTokenFromAuth(String login, String password) {
        return ConnectionHelper.getTokenFromAuth(this, login, password);
    }

    public String getUrlAddress() {
        return sUrlAddress;
    }

    //region Offline Cache

    /**
     * Gets the use offline cache.
     *
     * @return the use offline cache
     */
    public boolean isOfflineCacheEnabled() {
        return bOfflineCache;
    }

    public boolean isAlwaysUseOfflineCache() {
        return bAlwaysUseOfflineCache;
    }

    //endregion

    public boolean isClosed() {
        return ConnectionHelper.isClosed(this);
    }

    @Override
    public boolean isCryptoSupported() {
        return ConnectionHelper.isCryptoSupported(this);
    }

    @Override
    public TokenData refreshAuthenticationToken() {
        return ConnectionHelper.refreshAuthenticationToken(this);
    }

    public boolean outerJoinsSupported() {
        return ConnectionHelper.outerJoinsSupported(this);
    }

    @Override
    public void rollback() {
        ConnectionHelper.rollback(this);
    }

    @Override
    public void setCryptoData(Map map) {
        ConnectionHelper.setCryptoData(this, map);
    }

    /**
     * Changes the verb used by every later downloadData call. The value is not checked, so null
     * reaches HttpDownloader as-is.
     */
    public void setMethod(String sMethod) {
        this.sMethod = sMethod;
    }

    @Override
    public void setOnTokenExpiredCallback(Object callback) {
        ConnectionHelper.setOnTokenExpiredCallback(this, callback);
    }

    private static final String UNSUPPORTED_EX = "Unsupported feature.";

    @Override
    public Object execute(ParsedSql parsedSql) throws Exception {
        throw new Exception(UNSUPPORTED_EX);
    }

    public int executeUpdate(ParsedSql parsedSql) throws Exception {
        throw new Exception(UNSUPPORTED_EX);
    }

    @Override
    public Object execute(ObjectHolder oh, int nLimit) {
        return null;
    }

    @Override
    public Recordset executeQuery(ParsedSql parsedQuery) throws Exception {
        throw new Exception(UNSUPPORTED_EX);
    }

    /**
     * The target comes from sUrl and sParams, not from getUrlAddress. Method, credentials and
     * certificate settings are read from the fields when the downloader is created.
     */
    public byte[] downloadData(String sUrl, String sParams) {
        HttpDownloader downloader;

        downloader = new HttpDownloader((Context) this.app, sUrl,
                sMethod, sParams, sUserName, sPassword,
                bIsCertificatePinningEnabled, bIsUseLocalCertificate, fLocalCertPath);
        // The download is started and then polled, so this thread stays blocked until it finishes
        // or the wait runs out.
        downloader.start();

        int i = 0;
        // Wait for a response from server or connection timeout
        while (!downloader.isFinished()) {
            // i counts one-second sleeps and is raised before each sleep. With nTimeout 30, the
            // check first passes once i is 31, after the 31st sleep, which is about 31 s.
            i++;
            try {
                Thread.sleep(1000);
                Thread.yield();
                if (i > nTimeout)
                    break;
            } catch (InterruptedException e) {
                // Keep the interrupt status for the caller and stop waiting.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // android.database.SQLException is unchecked, so callers get no compile-time notice of
        // this timeout.
        if (i > nTimeout)
            throw new SQLException("Connection timeout.");

        return downloader.getResult();
    }
}
