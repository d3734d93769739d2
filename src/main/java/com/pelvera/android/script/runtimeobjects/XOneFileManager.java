/*
 * Gives scripts one runtime object for file-system, download, upload, zip and database-file work,
 * callable from both JavaScript and VBScript. JavaScript reaches the public @ScriptAllowed methods
 * directly. VBScript goes through Invoke, which lowercases the name and dispatches, while
 * GetTypeInfo serves parameter metadata from a static map built once at class load. Script paths
 * are resolved against the app context's name and files path before any File is built. Many
 * methods report 0 for success and -1 for failure instead of throwing. Network calls go through
 * HttpClient, and security settings from the app's config are applied before requests. Directory
 * observers live in a static map shared by every instance.
 */
package com.pelvera.android.script.runtimeobjects;

import app.permissions.PermissionsManager;

import app.callbacks.FileDownloadCallback;
import app.callbacks.FileEventObserver;
import app.callbacks.ScriptTransferListener;

import app.http.DownloadRequest;
import app.http.HttpClient;
import app.http.HttpRequest;
import helpers.LoginHelper;
import app.http.PostRequest;

import multipart.MultipartRequestBody;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import transfer.HttpResponse;

import app.permissions.FileTimestamp;

import vbs.runtime.VariableSymbol;

import app.dbcipher.DatabaseWrapper;

import connections.ConnectionFactory;

import app.http.DownloadTask;

import background.BackgroundDownloader;

import security.SecurityConfig;
import security.Rule;
import security.RuleSet;
import security.SecurityPolicy;

import pinning.HostPinRule;

import app.tls.AllowAllHostnameVerifier;
import jsonapi.TrustAllManager;

import typeinfo.FunctionInfoBuilder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.annotation.Keep;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;
import common.FileUtils;
import app.common.HttpStatus;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;

@Keep
@ScriptAllowed
@SuppressWarnings("unused")
public final class XOneFileManager extends BaseFunction implements IRuntimeObject {
    /**
     * Prefix for each multipart boundary line. Followed by the boundary it opens a part; with a
     * second pair after the boundary it ends the body, as written in doUploadFileInternalOld.
     */
    private static final String TWO_HYPENS = "--";

    /**
     * CRLF separator that multipart headers, blank lines and boundaries need. readResponse also
     * appends it after every line it reads, so returned response text ends in CRLF whenever it is
     * not empty.
     */
    private static final String LINE_END = "\r\n";
    /**
     * Fixed boundary used only by the version 1 upload path. The hand-written body assumes this
     * text never occurs inside a field value or the file bytes.
     */
    private static final String WINDOWS_MOBILE_BOUNDARY = "123456789XONEFILE987654321";
    /**
     * Parameter metadata keyed by lowercased function name. It is filled once by
     * createTypeInfoData during class initialisation and only read afterwards, through
     * GetTypeInfo.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();
    /**
     * Active directory observers keyed by the path string exactly as the script passed it, before
     * resolution. The map is static, so a listener added through one instance can be removed
     * through another and outlives the instance that created it.
     */
    private static final Map<String, FileEventObserver> mapOnDirectoryChangedListeners;

    /**
     * Holds the application context rather than the caller's, so no activity is retained. getApp
     * casts this value to AppContext, so the application object must implement that type.
     */
    private final Context context;
    /**
     * Only handed on to the new instances built by call. getAppData does not read this field; it
     * asks the application context for the app each time.
     */
    private final IXoneApp appData;

    /**
     * Registers the new object with the JavaScript side as soon as it is built. Each instance made
     * by call registers again.
     */
    public XOneFileManager(Context context, IXoneApp appData) {
        this.context = context.getApplicationContext();
        this.appData = appData;

        XOneJavascript.addFunctions(this);
    }

    static {
        // Hashtable synchronizes each single get, put and remove on the shared listener map. It
        // rejects null keys and values, so both the path and the observer must be non-null when
        // stored.
        mapOnDirectoryChangedListeners = new Hashtable<>();
    }

    /**
     * Logging helper that silently drops null or empty messages and logs the rest under one fixed
     * tag.
     */
    private static void DebugLog(CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }

        Utils.logInfo("XOneAndroidFramework", s);
    }

    /**
     * A null body leaves the request untouched, so downloads without a "parameters" option send no
     * JSON body.
     */
    private static void addBody(HttpRequest request, JSONObject objBody) {
        if (objBody == null) {
            return;
        }

        request.setJsonBody(objBody);
    }

    /**
     * Copies every key of the JSON object into a request header, reading each value with
     * getString. A JSONException is rethrown wrapped, and any headers copied before the failing
     * key stay on the request.
     */
    private static void addHeaders(HttpRequest request, JSONObject objHeaders) {
        if (objHeaders == null) {
            return;
        }

        try {
            Iterator<String> keys = objHeaders.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String headerValue = objHeaders.getString(key);

                request.addHeader(key, headerValue);
            }
        } catch (JSONException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Prepares an HttpClient for a request. It optionally installs the permissive TLS setup, then
     * applies the app's security policy: a cleartext ban through StrictMode, and per-domain
     * certificate pins.
     */
    @SuppressLint("NewApi")
    private void applySecurityConfig(HttpClient httpClient,
                                     boolean allowUnsafeConnections) {
        // Only taken when the caller asked for it. Both callers that can pass true build a fresh
        // HttpClient in that case, so these LoginHelper changes stay off the shared instance
        // returned by getInstance.
        if (allowUnsafeConnections) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustAllManager[]{new TrustAllManager()}, new SecureRandom());

                final LoginHelper loginHelper = httpClient.getLoginHelper();
                loginHelper.setSslContext(sslContext);

                // Allow all hosts
                loginHelper.addHostVerifier("##ALL##", new AllowAllHostnameVerifier());

                loginHelper.setTrustManagers(new TrustAllManager[]{new TrustAllManager()});
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                throw ExceptionWrapper.wrap(e);
            }
        }

        // getAppData throws when the context has no app, so this step fails rather than skipping
        // in that case. A missing security config only skips the policy part; the block above has
        // already run.
        final SecurityConfig securityConfig = getAppData().getSecurityConfig();
        if (securityConfig == null) {
            return;
        }

        final SecurityPolicy securityPolicy = securityConfig.getPolicy();
        // On API 23 and later, a policy that forbids cleartext adds detectCleartextNetwork with
        // the death penalty. The builder starts from the current VM policy, so existing checks are
        // kept. The change is process-wide and persists, so any later plain-HTTP traffic in the
        // process ends it.
        if (!securityPolicy.isCleartextTrafficPermitted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final StrictMode.VmPolicy oldPolicy = StrictMode.getVmPolicy();
            final StrictMode.VmPolicy.Builder builder;
            if (oldPolicy != null) {
                builder = new StrictMode.VmPolicy.Builder(oldPolicy);
            } else {
                builder = new StrictMode.VmPolicy.Builder();
            }

            builder.detectCleartextNetwork();
            builder.penaltyDeathOnCleartextNetwork();
            StrictMode.setVmPolicy(builder.build());
        }

        // Each rule registers a HostPinRule for its domain, carrying that rule's SHA-256
        // certificate hashes. The verifiers are added in rule order on the same LoginHelper used
        // above.
        final RuleSet ruleSet = securityPolicy.getRuleSet();
        if (ruleSet != null) {
            for (Rule rule : ruleSet.getRules()) {
                final String domainName = rule.getDomain();
                final Set<String> sha256CertificateHashes = rule.getCertificateHashes();

                httpClient
                        .getLoginHelper()
                        .addHostVerifier(domainName, new HostPinRule(sha256CertificateHashes));
            }
        }
    }

    /**
     * Removes a SQLite database and its "-wal" and "-shm" side files. Any open connection that
     * ConnectionFactory tracks for the file is closed first. The side files are checked even when
     * the main file is already gone, and the first delete that fails throws with that file's path.
     */
    private void closeAndDeleteDatabase(File dbFile) {
        File fileJournal = new File(dbFile.getAbsolutePath() + "-wal");
        File fileSHM = new File(dbFile.getAbsolutePath() + "-shm");

        if (dbFile.exists()) {
            // Only a file with a registered connection is looked up. Once the handle is closed,
            // the delete below can remove the file.
            if (ConnectionFactory.hasConnection(dbFile)) {
                SqliteConnection sqliteConnection = ConnectionFactory.getConnection(context, dbFile);

                if (sqliteConnection != null) {
                    DatabaseWrapper databaseWrapper = sqliteConnection.getDatabase();

                    if (databaseWrapper != null && databaseWrapper.isOpen()) {
                        databaseWrapper.close();
                    }
                }
            }

            boolean bOk = dbFile.delete();
            if (!bOk) {
                throw ExceptionWrapper.error("Cannot delete database file " + dbFile.getAbsolutePath());
            }
        }

        if (fileJournal.exists()) {
            boolean bOk = fileJournal.delete();
            if (!bOk) {
                throw ExceptionWrapper.error("Cannot delete database file " + fileJournal.getAbsolutePath());
            }
        }

        if (fileSHM.exists()) {
            boolean bOk = fileSHM.delete();
            if (!bOk) {
                throw ExceptionWrapper.error("Cannot delete database file " + fileSHM.getAbsolutePath());
            }
        }
    }

    /**
     * Three-way comparison of modification times. It returns -1, 0 or 1 without subtracting the
     * longs, whose difference could overflow an int. For example, times 5 and 9 give -1.
     */
    private static int compareLastModified(FileTimestamp lhs, FileTimestamp rhs) {
        long l = lhs.getModifiedTime();
        long r = rhs.getModifiedTime();

        if (l < r) {
            return -1;
        }

        if (l == r) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Orders directories before files, then by absolute path ignoring case. For example,
     * "/a/B.txt" sorts before "/a/c.txt".
     */
    private static int compareNames(FileTimestamp lhs, FileTimestamp rhs) {
        final File fl = lhs.getFile();
        final File fr = rhs.getFile();

        if (fl.isDirectory() && !fr.isDirectory()) {
            return -1;
        }

        if (!fl.isDirectory() && fr.isDirectory()) {
            return 1;
        }

        return fl.getAbsolutePath().compareToIgnoreCase(fr.getAbsolutePath());
    }

    /**
     * Builds the metadata GetTypeInfo returns. Each entry is stored under the lowercased function
     * name so that lookups ignore case. A new name added to Invoke needs a matching entry here for
     * its metadata to be found.
     */
    private static Map<String, NamedNode> createTypeInfoData() {
        Map<String, NamedNode> map = new Hashtable<>();

        FunctionInfoBuilder signature2;

        signature2 = new FunctionInfoBuilder("Download", Modes.MODE_SINGLE);
        signature2.addParameter("url", 1, false);
        signature2.addParameter("destination", 1, false);
        signature2.addParameter("title", 1, true);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("DownloadIfUpdated", Modes.MODE_SINGLE);
        signature2.addParameter("url", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("AsyncDownload", Modes.MODE_SINGLE);
        signature2.addParameter("url", 1, false);
        signature2.addParameter("destination", 1, false);
        signature2.addParameter("title", 1, true);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        // Registered under its own name so the alias that Invoke routes to asyncDownload also
        // resolves here.
        signature2 = new FunctionInfoBuilder("AsynchronousDownload", Modes.MODE_SINGLE);
        signature2.addParameter("url", 1, false);
        signature2.addParameter("destination", 1, false);
        signature2.addParameter("title", 1, true);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("DownloadDatabase", Modes.MODE_SINGLE);
        signature2.addParameter("url", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("FileExists", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("DirectoryExists", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("ListFiles", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, true);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("ListDirectories", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, true);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("CreateDirectory", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("Rename", Modes.MODE_SINGLE);
        signature2.addParameter("source", 1, false);
        signature2.addParameter("dest", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("Copy", Modes.MODE_SINGLE);
        signature2.addParameter("source", 1, false);
        signature2.addParameter("dest", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("Delete", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("DeleteDirectory", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("Move", Modes.MODE_SINGLE);
        signature2.addParameter("source", 1, false);
        signature2.addParameter("destination", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("DeleteDatabase", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("Zip", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("ZipAll", Modes.MODE_SINGLE);
        signature2.addParameter("target", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("Unzip", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("OpenFile", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("GetChecksum", Modes.MODE_SINGLE);
        signature2.addParameter("file", 1, false);
        signature2.addParameter("checksumtype", 1, true);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        // The version parameter selects between the two upload paths described in
        // doUploadFileInternalJavascript and doUploadFileInternalVbscript.
        signature2 = new FunctionInfoBuilder("UploadFile", Modes.MODE_SINGLE);
        signature2.addParameter("url", 1, false);
        signature2.addParameter("path", 1, false);
        signature2.addParameter("params", 1, true);
        signature2.addParameter("version", 2, true);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("ToBase64", Modes.MODE_SINGLE);
        signature2.addParameter("file", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("ToFile", Modes.MODE_SINGLE);
        signature2.addParameter("base64string", 1, false);
        signature2.addParameter("file", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("GetSize", Modes.MODE_SINGLE);
        signature2.addParameter("file", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("ReadFile", Modes.MODE_SINGLE);
        signature2.addParameter("file", 1, false);
        signature2.addParameter("encoding", 1, true);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("SaveFile", Modes.MODE_SINGLE);
        signature2.addParameter("file", 1, false);
        signature2.addParameter("data", 1, false);
        signature2.addParameter("append", 6, true);
        signature2.addParameter("encoding", 1, true);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("AddOnDirectoryChangedListener", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("RemoveOnDirectoryChangedListener", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("GetLastModifiedDate", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        signature2 = new FunctionInfoBuilder("IsDirectoryEmpty", Modes.MODE_SINGLE);
        signature2.addParameter("path", 1, false);
        map.put(signature2.getName().toLowerCase(Locale.US), signature2);

        return map;
    }

    /**
     * Shared by Invoke, which returns the raw Date, and by getLastModifiedDate, which converts it
     * for JavaScript. It needs exactly one non-null argument. A missing file throws not-found
     * instead of returning the 0 that File.lastModified gives for absent paths.
     */
    private Date doGetLastModifiedDateInternal(Object... args) {
        Utils.checkArgsNotNull("GetLastModifiedDate", args);
        Utils.checkArgCount("GetLastModifiedDate", args, 1);

        final String fileRelativePath = StringUtils.safeToString(args[0]);
        final File fileToGetLastModifiedDateFrom = getFile(fileRelativePath);

        if (!fileToGetLastModifiedDateFrom.exists()) {
            throw ExceptionWrapper.notFound("GetLastModifiedDate(): File " + fileToGetLastModifiedDateFrom.getAbsolutePath() + " does not exists");
        }

        return new Date(fileToGetLastModifiedDateFrom.lastModified());
    }

    /**
     * Multipart upload through HttpClient. The file part is added first and each text field after
     * it. With no script callbacks the call blocks until the upload finishes; with any callback it
     * returns a FutureScriptWrapper at once and the ScriptTransferListener reports the outcome.
     */
    private Object doUploadFileInternal(final File fileToUpload, Uri uploadURI, JSONObject objHeaders, Map<String, String> mapParams,
                                        boolean allowUnsafeConnections, Object fOnFileUploadFinished, Object fOnError, Object fOnFileUploadProgress) {
        // A fresh client is used when unsafe connections are allowed, so the TLS changes made in
        // applySecurityConfig do not reach the shared instance.
        final HttpClient httpClient = allowUnsafeConnections ? new HttpClient() : HttpClient.getInstance();
        final String scheme = getScheme(uploadURI);

        // Security settings are applied only for https. getScheme lowercases, so "HTTPS" matches
        // too; plain http uploads skip pinning and the StrictMode step.
        if (TextUtils.equals(scheme, "https")) {
            applySecurityConfig(httpClient, allowUnsafeConnections);
        }

        final HttpRequest request = new PostRequest(uploadURI);
        addHeaders(request, objHeaders);

        MultipartRequestBody body = new MultipartRequestBody();
        body.addFile(fileToUpload.getName(), fileToUpload);

        for (Map.Entry<String, String> entryParams : mapParams.entrySet()) {
            body.addField(entryParams.getKey(), StringUtils.safeToString(entryParams.getValue()));
        }

        request.setRequestBody(body);

        final ScriptTransferListener callback;
        // A listener is built only when at least one callback was given. It also receives the
        // script's global "self" object, which may be null.
        if (fOnFileUploadFinished != null || fOnError != null || fOnFileUploadProgress != null) {
            callback = new ScriptTransferListener(context, fOnFileUploadFinished, fOnFileUploadProgress, fOnError, getSelfObject());
        } else {
            callback = null;
        }

        final Future future = httpClient.upload(request, callback);

        try {
            // The same callback test as above picks between async and blocking. future.get
            // rethrows upload failures as ExecutionException, which is unwrapped into a script
            // error; an interrupt is wrapped as well.
            if (fOnFileUploadFinished != null || fOnError != null || fOnFileUploadProgress != null) {
                return new FutureScriptWrapper<>(future);
            } else {
                return future.get();
            }
        } catch (ExecutionException e) {
            throw ExceptionWrapper.wrapExecution(e);
        } catch (InterruptedException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Called from Javascript code
     */
    private Object doUploadFileInternalJavascript(String functionName, NativeObject options) {
        // JavaScript entry for UploadFile. It reads url, file, parameters, headers,
        // allowUnsafeCertificates, version and the onSuccess, onError and onProgress callbacks
        // from one options object. Invalid URLs and missing files throw before any network work
        // starts.
        String source = ScriptObjectUtils.getString(options, "url");

        // Accepts only URLs that URLUtil recognises as http or https. Any other scheme, including
        // file paths, is rejected here.
        if (!URLUtil.isHttpUrl(source) && !URLUtil.isHttpsUrl(source)) {
            throw new IllegalArgumentException(functionName + "(): Invalid URL");
        }

        Uri uploadURI = Uri.parse(source);

        String sFilePath = ScriptObjectUtils.getString(options, "file");
        // An empty resolved path means the script path could not be mapped into the app's files
        // area.
        String path = getFilePath(sFilePath);
        if (TextUtils.isEmpty(path)) {
            throw ExceptionWrapper.notFound(functionName + "(): Source file path not found") ;
        }

        File fileToUpload = new File(path);
        if (!fileToUpload.exists()) {
            throw ExceptionWrapper.notFound(functionName + "(): File " + fileToUpload.getAbsolutePath() + " does not exist");
        }

        NativeObject jsParameters = ScriptObjectUtils.getObjectOrDefault(options, "parameters", null);
        JSONObject objHeaders = null;
        NativeObject jsHeaders = ScriptObjectUtils.getObjectOrDefault(options, "headers", null);
        if (jsHeaders != null) {
            try {
                objHeaders = ScriptObjectUtils.toJsonObjectFormatted(jsHeaders, false);
            } catch (JSONException e) {
                throw ExceptionWrapper.wrap(e);
            }
        }

        // version defaults to 2. Only 1 selects the hand-written multipart path, which ignores the
        // headers and callbacks read here.
        final boolean allowUnsafeCertificates = ScriptObjectUtils.getBoolean(options, "allowUnsafeCertificates", false);
        final int version = ScriptObjectUtils.getInt(options, "version", 2);

        Map<String, String> mapParams = new HashMap<>();
        if (jsParameters != null) {
            Set<Map.Entry<Object, Object>> params = jsParameters.entrySet();
            Iterator<Map.Entry<Object, Object>> iterator = params.iterator();

            // Copies each parameter as text, walking the iterator by count. A value that converts
            // to null becomes "", and a key that converts to null is stored under a null HashMap
            // key.
            for (int i = 0; i < params.size(); i++) {
                Map.Entry<Object, Object> item = iterator.next();

                Object oKey = item.getKey();
                String sKey = StringUtils.toStringOrDefault(oKey, null);

                Object oValue = item.getValue();
                String sValue = StringUtils.toStringOrDefault(oValue, "");

                mapParams.put(sKey, sValue);
            }
        }

        final Object fOnFileUploadFinished = ScriptObjectUtils.getValue(options, "onSuccess", null);
        final Object fOnError = ScriptObjectUtils.getValue(options, "onError", null);
        final Object fOnFileUploadProgress = ScriptObjectUtils.getValue(options, "onProgress", null);

        // Any version other than 1, such as 0 or 3, takes the HttpClient path.
        if (version == 1) {
            return doUploadFileInternalOld(fileToUpload, uploadURI, mapParams, allowUnsafeCertificates);
        } else {
            return doUploadFileInternal(fileToUpload, uploadURI, objHeaders, mapParams, allowUnsafeCertificates, fOnFileUploadFinished, fOnError, fOnFileUploadProgress);
        }
    }

    /**
     * Legacy upload over HttpURLConnection. It writes the multipart body by hand: one part per
     * parameter, then a part named "file" holding the file bytes, then the closing boundary. It
     * returns the response text from readResponse, and every failure surfaces as a wrapped
     * exception.
     */
    private String doUploadFileInternalOld(File fileToUpload, Uri uploadURI, Map<String, String> params, boolean allowUnsafeCertificates) {
        int BUFFER_SIZE = 1024 * 1024;

        OutputStream out = null;
        DataOutputStream dos = null;
        FileInputStream fis = null;
        HttpURLConnection connection = null;

        try {
            URL urlDest = new URL(uploadURI.toString());
            fis = new FileInputStream(fileToUpload);

            connection = (HttpURLConnection) urlDest.openConnection();
            // The TLS override applies only to https connections and only when the caller asked
            // for it; plain http connections ignore the flag.
            if (connection instanceof HttpsURLConnection) {
                if (allowUnsafeCertificates) {
                    try {
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, new TrustAllManager[]{new TrustAllManager()}, new SecureRandom());

                        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                        ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                        ((HttpsURLConnection) connection).setHostnameVerifier(new AllowAllHostnameVerifier());
                    } catch (KeyManagementException | NoSuchAlgorithmException e) {
                        throw ExceptionWrapper.wrap(e);
                    }
                }
            }

            // Output must be enabled before getOutputStream for the POST body. Caching is off, the
            // connect timeout is 60 seconds and the read timeout 30 seconds.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + WINDOWS_MOBILE_BOUNDARY);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(30000);

            out = connection.getOutputStream();
            dos = new DataOutputStream(out);
            // writeBytes keeps only the low byte of each char. Field names and values outside
            // Latin-1 are therefore not sent as written, and the same applies to the file name in
            // the file part header.
            if (params != null) {
                Set<Map.Entry<String, String>> entries = params.entrySet();

                for (Map.Entry<String, String> item : entries) {
                    String sKey = item.getKey();
                    String sValue = item.getValue();

                    dos.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + sKey + "\"" + LINE_END + LINE_END + sValue + LINE_END + TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
                }
            }

            dos.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
            dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileToUpload.getName() + "\"" + LINE_END);

            // The Content-Type line comes from the file extension. It is left out when no
            // extension or no MIME mapping is found, e.g. a file named "data" gets no type line.
            String sContentType = getMimeType(fileToUpload);
            if (!TextUtils.isEmpty(sContentType)) {
                dos.writeBytes("Content-Type: " + sContentType + LINE_END);
            }

            dos.writeBytes(LINE_END);

            // The buffer is sized once from available(), capped at 1 MiB. A 3 MiB file is sent as
            // three 1 MiB chunks, after which available() is 0 and the zero-length read returns 0
            // and ends the loop. An empty file gives a zero-length buffer and no copy.
            int iAvailable = Math.min(fis.available(), BUFFER_SIZE);

            byte[] buf = new byte[iAvailable];
            int c = fis.read(buf, 0, iAvailable);

            while (c > 0) {
                dos.write(buf, 0, c);
                iAvailable = Math.min(fis.available(), 1024 * 1024);
                c = fis.read(buf, 0, iAvailable);
            }

            // Ends the file part with CRLF, then writes the final boundary marked by a trailing
            // "--".
            dos.writeBytes(LINE_END);
            dos.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + TWO_HYPENS + LINE_END);
            dos.flush();

            return readResponse(connection);
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            // Disconnects first, then closes the wrapping DataOutputStream, the raw stream and the
            // file stream, ignoring close errors.
            Utils.disconnectQuietly(connection);
            Utils.closeAllQuietly(dos, out, fis);
        }
    }

    /**
     * Called from VBScript code
     */
    private String doUploadFileInternalVbscript(String functionName, Object... args) {
        // VBScript entry for UploadFile. It takes a URL, a file path, an optional
        // "key:value:key:value" string and an optional version number. Unsafe certificates and
        // callbacks are never used here, so the call always blocks and returns the response as a
        // string.
        Utils.checkArgRange(functionName, args, 2, 4);

        String source = StringUtils.safeToString(args[0]);
        Object destination = args[1];
        String extraParams = "";

        if (args.length > 2) {
            extraParams = StringUtils.safeToString(args[2]);
        }

        if (!URLUtil.isHttpUrl(source) && !URLUtil.isHttpsUrl(source)) {
            throw new IllegalArgumentException(functionName + "(): Invalid URL");
        }

        Uri uploadURI = Uri.parse(source);

        String path = getFilePath(destination);
        if (TextUtils.isEmpty(path)) {
            throw ExceptionWrapper.notFound(functionName + "(): Source file path not found") ;
        }

        File fileToUpload = new File(path);
        if (!fileToUpload.exists()) {
            throw ExceptionWrapper.notFound(functionName + "(): File " + fileToUpload.getAbsolutePath() + " does not exist");
        }

        Map<String, String> mapParams = new HashMap<>();
        if (args.length > 2) {
            // Splits on ":" into pairs, e.g. "a:1:b:2" gives {a=1, b=2} while "a:1:b" is rejected
            // as odd. An empty third argument splits to one empty element and is rejected as well.
            // A value that itself contains ":" cannot be passed.
            String[] params = extraParams.split(":");
            if (params.length % 2 != 0) {
                throw new IllegalArgumentException(functionName + "(): Incorrect URL parameter count, it must be an even number");
            }

            // Parameters come as key:value pairs
            for (int i = 0; i < params.length - 1; i += 2) {
                String key = params[i];
                String value = params[i + 1];

                mapParams.put(key, value);
            }
        }

        // The fourth argument is the version, defaulting to 2 when absent.
        int version = Utils.getIntArg(args, 3, 2);

        String sOut;
        if (version == 1) {
            sOut = doUploadFileInternalOld(fileToUpload, uploadURI, mapParams, false);
        } else {
            Object out = doUploadFileInternal(fileToUpload, uploadURI, null, mapParams, false, null, null, null);
            // Only a CharSequence result is returned as text; any other result from the HttpClient
            // future becomes "".
            if (out instanceof CharSequence) {
                sOut = out.toString();
            } else {
                sOut = "";
            }
        }

        return sOut;
    }

    /**
     * Starts a download without waiting and returns the HttpResponse for download to wrap. The
     * parent folder is created first, then the request is built with resume, a 15-second timeout,
     * headers and an optional JSON body. Script callbacks and the unzip flag go to
     * FileDownloadCallback.
     */
    private HttpResponse downloadFileAsync(String source, String destination, String mimeType,
                                                         boolean resumeEnabled, boolean allowUnsafeCertificates,
                                                         Object fOnSuccess, Object fOnProgress, Object fOnError,
                                                         boolean unzip, JSONObject objHeaders, JSONObject objBody) {
        String destinationPath = destination;
        // With resume on, the data is written to the destination with ".partial" appended, e.g.
        // "files/a.zip" becomes "files/a.zip.partial".
        if (resumeEnabled) {
            destinationPath = destinationPath + ".partial";
        }

        final File destinationFile = new File(destinationPath);
        final File fileParent = destinationFile.getParentFile();
        // Parent folders are created before the URL is validated, so a rejected URL can still
        // leave new empty folders behind.
        if (fileParent != null && !fileParent.exists()) {
            boolean bOk = fileParent.mkdirs();
            if (!bOk) {
                throw ExceptionWrapper.error("Cannot create parent folder " + fileParent.getAbsolutePath());
            }
        }

        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            throw new IllegalArgumentException("Invalid URL");
        }

        final Uri downloadURI = Uri.parse(source);

        final DownloadRequest request = new DownloadRequest(downloadURI);
        request.setResumeEnabled(resumeEnabled);
        request.setTimeout(15000);
        addHeaders(request, objHeaders);
        addBody(request, objBody);

        FileDownloadCallback callback = new FileDownloadCallback(context, mimeType, fOnSuccess, fOnProgress, fOnError, unzip);

        // Unlike the upload path, security config is applied whatever the scheme. A fresh client
        // is built when unsafe certificates are allowed.
        final HttpClient httpClient = allowUnsafeCertificates ? new HttpClient() : HttpClient.getInstance();
        applySecurityConfig(httpClient, allowUnsafeCertificates);

        return httpClient.download(request, destinationFile, callback);
    }

    /**
     * Blocking download used by the positional form of download. It returns true only when a
     * regular file exists at the end, and turns runtime failures into false after logging them.
     */
    private boolean downloadFileSync(String source, String destinationPath, String mimeType, Object fOnProgress) {
        final File destinationFile = new File(destinationPath);
        final File fileParent = destinationFile.getParentFile();

        if (fileParent != null && !fileParent.exists()) {
            boolean bOk = fileParent.mkdirs();
            if (!bOk) {
                DebugLog("Cannot create parent folder!");
                return false;
            }
        }

        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            throw new IllegalArgumentException("Invalid URL");
        }

        // This path is fixed to no resume, no certificate override and a 15-second timeout.
        final boolean resumeEnabled = false;
        final boolean allowUnsafeConnection = false;
        final int timeoutMillis = 15000;

        DebugLog("Downloading file " + source + " to " + destinationPath + "...");

        try {
            final Uri downloadURI = Uri.parse(source);
            final DownloadRequest request = new DownloadRequest(downloadURI);
            request.setResumeEnabled(resumeEnabled);
            request.setTimeout(timeoutMillis);

            final FileDownloadCallback callback =
                    new FileDownloadCallback(context, mimeType, fOnProgress);

            HttpClient httpClient = HttpClient.getInstance();
            applySecurityConfig(httpClient, allowUnsafeConnection);

            final HttpResponse downloadedFile = httpClient.download(request, destinationFile, callback);

            // get() blocks until the transfer ends, then the loop polls the callback every 100 ms
            // until it reports finished. This ensures callback work is done before returning; if
            // the callback never reports finished, the loop keeps waiting.
            final File file = downloadedFile.get();
            while (!callback.isFinished()) {
                Thread.sleep(100);
            }

            if (file != null && file.exists() && file.isFile()) {
                DebugLog("Download OK!");
                return true;
            } else {
                DebugLog("Download failed!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog("Download failed!");
        }

        return false;
    }

    /**
     * Downloads a file from the given URL. When the destination file already exists,
     * its hash is appended to the URL as the "hash" parameter.
     *
     * @param sourceUrl       The URL to the file to download.
     * @param destinationPath The destination path for the local destination.
     * @param progress        Progress callback, may be null.
     */
    private static int downloadFileSyncIfUpdatedAsync(String sourceUrl, String destinationPath, Object progress) {
        // Returns 1 on the failure paths in this method. Otherwise it returns whatever
        // DownloadTask left in the counter, which starts at 0.
        File outputFile = new File(destinationPath);
        File outputParent = outputFile.getParentFile();

        if (outputParent != null && !outputParent.exists()) {
            boolean bOk = outputParent.mkdirs();
            if (!bOk) {
                DebugLog("Cannot create parent folder!");
                return 1;
            }
        }

        if (!sourceUrl.startsWith("http://") && !sourceUrl.startsWith("https://")) {
            throw new IllegalArgumentException("Invalid URL");
        }

        // For an existing file the SHA-1 is URL-encoded and added as a query parameter. "…/f.zip"
        // becomes "…/f.zip?hash=…", and a URL that already has "?" gets "&hash=…".
        if (outputFile.exists()) {
            String sHash = Utils.getSha1(outputFile);
            sHash = Uri.encode(sHash);

            sourceUrl += (sourceUrl.contains("?") ? "&" : "?") + "hash=" + sHash;
        }

        DebugLog("Downloading file " + sourceUrl + " to " + destinationPath + "...");

        try {
            final AtomicInteger nResult = new AtomicInteger(0);

            // The single-thread executor is shut down right after execute, so its thread ends once
            // the task finishes. f.get blocks the caller, so the method is synchronous despite the
            // executor.
            FutureTask<?> f = new FutureTask<>(new DownloadTask(sourceUrl, outputFile, nResult, progress));

            final int minimumThreadCount = 1;
            ExecutorService executor = Executors.newFixedThreadPool(minimumThreadCount);

            executor.execute(f);
            executor.shutdown();
            f.get();

            return nResult.get();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog("Download failed!");
        }

        return 1;
    }

    /**
     * Filter for listFiles: only regular files pass. When a set of types is given, the extension
     * from Utils.getFileExtension must be in it exactly as stored, and the optional date bounds
     * are checked last through isDateValid.
     */
    private boolean filterFiles(Set<String> filters, Date dateFrom, Date dateTo, File file) {
        boolean bDateFilter = dateFrom != null || dateTo != null;

        if (!file.isFile()) {
            return false;
        }

        if (filters == null) {
            if (!bDateFilter) {
                return true;
            }

            return isDateValid(file, dateFrom, dateTo);
        }

        String extension = Utils.getFileExtension(file);
        if (!filters.contains(extension)) {
            return false;
        }

        if (!bDateFilter) {
            return true;
        }

        return isDateValid(file, dateFrom, dateTo);
    }

    /**
     * Unchecked cast; it fails with ClassCastException if the stored context is not an AppContext.
     */
    private AppContext getApp() {
        return (AppContext) context;
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        name = name.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(name)) {
            return mapTypeInfo.get(name);
        }

        return null;
    }

    /**
     * Reads the app from the application context on each call and throws NullPointerException when
     * none is set, so callers never receive null.
     */
    private IXoneApp getAppData() {
        IXoneApp appData = getApp().getXoneApp();
        if (appData == null) {
            throw new NullPointerException("appData == null");
        }
        return appData;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Turns a script path into a File, using the app name and files path from the current context.
     */
    private File getFile(String path) {
        final AppContext ctx = getApp();
        return Utils.getFileFromExecutionPath(ctx.getAppName(), ctx.getAppFilesPath(), path);
    }

    /**
     * Resolves a script path to an absolute path string. Callers treat an empty or null result as
     * a path that could not be resolved.
     */
    private String getFilePath(String s) {
        final AppContext ctx = getApp();
        return Utils.getPathSafe(ctx.getAppName(), ctx.getAppFilesPath(), s);
    }

    /**
     * MIME type from the file extension, or null when there is no file, no extension or no
     * mapping. Both getFileExtensionFromUrl and the singleton map come from the platform.
     */
    private static String getMimeType(File file) {
        if (file == null) {
            return null;
        }

        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        if (TextUtils.isEmpty(fileExtension)) {
            return null;
        }

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(fileExtension);
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        return null;
    }

    /**
     * Overload for raw script arguments; the value is converted with safeToString first.
     */
    private String getFilePath(Object obj) {
        final String sFilePath = StringUtils.safeToString(obj);
        return getFilePath(sFilePath);
    }

    /**
     * Normalises a URI scheme for comparison, e.g. " HTTPS" becomes "https". A missing scheme
     * gives "".
     */
    private static String getScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return "";
        }

        return scheme.trim().toLowerCase(Locale.US);
    }

    /**
     * Fetches the JavaScript global "self" for the upload listener. It returns null when there is
     * no global scope or "self" is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (globalScope == null) {
            return null;
        }

        final Object selfObject = globalScope.get("self");
        if (selfObject instanceof IXoneObject) {
            return (IXoneObject) selfObject;
        }

        return null;
    }

    @Override
    public String getName() {
        return "FileManager";
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    /**
     * Lists the immediate subdirectories of a path; null args means the app's default path. It
     * returns null instead of an empty list when the path cannot be resolved, does not exist or
     * has no subdirectories.
     */
    private List<File> internalListDirectories(Object... args) {
        String sPath = null;
        if (args != null) {
            Utils.checkArgCount("ListDirectories", args, 1);
            sPath = StringUtils.safeToString(args[0]);
        }

        // Separate from the check above so that a non-null args array never gets the default path.
        if (args == null) {
            sPath = FileUtils.getDefaultPath(context, getAppData().getApplicationName());
        }

        if (TextUtils.isEmpty(sPath)) {
            return null;
        }

        String sAbsolutePath = getFilePath(sPath);
        if (TextUtils.isEmpty(sAbsolutePath)) {
            return null;
        }

        File file = new File(sAbsolutePath);
        if (!file.exists()) {
            return null;
        }

        // Non-recursive: only direct children that are directories are kept, in the order the file
        // system returns them.
        File[] directories = file.listFiles(File::isDirectory);
        if (directories == null || directories.length == 0) {
            return null;
        }

        return Arrays.asList(directories);
    }

    /**
     * Shared lister for both script languages. The argument is either a path string or an options
     * object with source, fileTypes, orderBy, dateFrom and dateTo. It returns FileTimestamp
     * entries, or null when the path cannot be resolved, does not exist or no file matches.
     */
    private List<FileTimestamp> internalListFiles(Object[] args) {
        boolean bSortByName = false;
        boolean bSortByLastModified = false;
        String sDateFrom = null;
        String sDateTo = null;
        String sPath = null;
        Set<String> filterFiles = null;

        if (args == null) {
            sPath = FileUtils.getDefaultPath(context, getAppData().getApplicationName());
        } else {
            Utils.checkArgCount("ListFiles", args, 1);
            Object obj = args[0];

            if (obj instanceof CharSequence) {
                sPath = StringUtils.safeToString(obj);
            } else if (obj instanceof NativeObject) {
                NativeObject options = (NativeObject) obj;

                sPath = ScriptObjectUtils.getString(options, "source", "");
                filterFiles = ScriptObjectUtils.getStringSet(options, "fileTypes", null);
                String sOrderBy = ScriptObjectUtils.getString(options, "orderBy", "");
                sDateFrom = ScriptObjectUtils.getString(options, "dateFrom", null);
                sDateTo = ScriptObjectUtils.getString(options, "dateTo", null);

                // Only "name" and "date_desc" are recognised. Any other orderBy value leaves the
                // file system's order.
                if (!TextUtils.isEmpty(sOrderBy)) {
                    switch (sOrderBy) {
                        case "name":
                            bSortByName = true;
                            break;
                        case "date_desc":
                            bSortByLastModified = true;
                            break;
                    }
                }
            } else if (obj != null) {
                // Any other non-null argument type, such as a number, is rejected. A null argument
                // falls through with an empty path that getFilePath resolves like any other.
                throw new IllegalArgumentException("ListFiles(): Invalid parameter of type " + obj.getClass().getSimpleName());
            } else {
                sPath = "";
            }
        }

        long mstimeFrom = 0;
        long mstimeTo = 0;

        // Dates use dd/MM/yyyy in the default time zone and mean midnight at the start of that
        // day. A dateTo therefore excludes files modified later on that same day. A text that does
        // not parse throws from parseDate.
        if (!TextUtils.isEmpty(sDateFrom) || !TextUtils.isEmpty(sDateTo)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            if (!TextUtils.isEmpty(sDateFrom)) {
                Date date = parseDate(sdf, sDateFrom);
                if (date != null) {
                    mstimeFrom = date.getTime();
                }
            }

            if (!TextUtils.isEmpty(sDateTo)) {
                Date date = parseDate(sdf, sDateTo);
                if (date != null) {
                    mstimeTo = date.getTime();
                }
            }
        }

        String sAbsolutePath = getFilePath(sPath);
        if (TextUtils.isEmpty(sAbsolutePath)) {
            return null;
        }

        File file = new File(sAbsolutePath);
        if (!file.exists()) {
            return null;
        }

        Date dateFrom = null;
        // A parsed time of 0 or earlier, at or before the epoch, is treated as no bound at all.
        if (mstimeFrom > 0) {
            dateFrom = new Date(mstimeFrom);
        }

        Date dateTo = null;
        if (mstimeTo > 0) {
            dateTo = new Date(mstimeTo);
        }

        final boolean bDateFilter = dateFrom != null || dateTo != null;
        final Set<String> filterFilesLambda = filterFiles;
        final Date dateFromLambda = dateFrom;
        final Date dateToLambda = dateTo;

        // The lambda needs effectively final copies, so the filter inputs are captured in the
        // final locals above.
        File[] files = file.listFiles(pathname -> filterFiles(filterFilesLambda, dateFromLambda, dateToLambda, pathname));
        List<FileTimestamp> listFiles = new ArrayList<>();

        if (files != null) {
            for (File f : files) {
                listFiles.add(new FileTimestamp(f, bDateFilter || bSortByLastModified));
            }
        }

        if (listFiles.isEmpty()) {
            return null;
        }

        // orderBy sets at most one of these flags. Name order is ascending; the date sort passes
        // rhs first, which reverses the comparison and puts the newest file first.
        if (bSortByName) {
            Collections.sort(listFiles, (lhs, rhs) -> compareNames(lhs, rhs));
        }

        if (bSortByLastModified) {
            Collections.sort(listFiles, (lhs, rhs) -> compareLastModified(rhs, lhs));
        }

        return listFiles;
    }

    /**
     * Both bounds are inclusive: a file modified exactly at dateFrom or dateTo passes, and a null
     * bound is not checked.
     */
    private static boolean isDateValid(File file, Date dateFrom, Date dateTo) {
        Date fileDate = new Date(file.lastModified());

        if (dateFrom != null && fileDate.before(dateFrom)) {
            return false;
        }

        if (dateTo != null && fileDate.after(dateTo)) {
            return false;
        }

        return true;
    }

    /**
     * VBScript form of ListDirectories; a null list stays null instead of becoming an empty array.
     */
    private VariableSymbol listDirectoriesVbs(Object... args) {
        List<File> list = internalListDirectories(args);
        return toXOneVBScriptArray("ListDirectories", list);
    }

    /**
     * VBScript form of ListFiles. Each array element holds a FileTimestamp, not a path string.
     */
    private VariableSymbol listFilesVbs(Object... args) {
        List<FileTimestamp> list = internalListFiles(args);
        return toXOneVBScriptArray("ListFiles", list);
    }

    /**
     * Turns a ParseException into a wrapped script error, so a malformed date stops ListFiles
     * instead of being ignored.
     */
    private static Date parseDate(SimpleDateFormat sdf, String sDate) {
        Date outDate;

        try {
            outDate = sdf.parse(sDate);
        } catch (ParseException e) {
            throw ExceptionWrapper.wrap(e);
        }

        return outDate;
    }

    /**
     * Reads the legacy upload response. For 200 it returns the body, or "" when there is no
     * stream. For any other status it throws with the code, its description and any error body.
     */
    private String readResponse(HttpURLConnection urlConnection) {
        InputStream in = null;
        DataInputStream di = null;
        InputStreamReader ir = null;
        BufferedReader br = null;

        try {
            int responseCode = urlConnection.getResponseCode();

            // Only 200 counts as success; 201 or 204, for example, read the error stream and end
            // in an exception.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
            } else {
                in = urlConnection.getErrorStream();
            }

            if (in == null) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return "";
                } else {
                    throw ExceptionWrapper.error("Connection was not completed successfully, server returned HTTP " +
                            "status code " + responseCode);
                }
            }

            di = new DataInputStream(in);
            ir = new InputStreamReader(di);
            br = new BufferedReader(ir);
            StringBuilder sb = new StringBuilder();

            String sResponse;

            // Every line, including the last, gets CRLF appended, so a body "a\nb" comes back as
            // "a\r\nb\r\n".
            while ((sResponse = br.readLine()) != null) {
                sb.append(sResponse).append(LINE_END);
            }

            if (responseCode != HttpURLConnection.HTTP_OK) {
                StringBuilder sbResult = new StringBuilder();

                sbResult.append("Connection was not completed successfully, server returned HTTP status code ").
                        append(responseCode).append(' ').append(HttpStatus.getDescription(responseCode));

                if (sb.length() != 0) {
                    sbResult.append(".\nError response: ").append(sb);
                }

                throw ExceptionWrapper.error(sbResult.toString());
            }

            return sb.toString();
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            // Closes every reader layer and the raw stream, ignoring close errors; the connection
            // itself is disconnected by the caller.
            Utils.closeAllQuietly(in, di, ir, br);
        }
    }

    /**
     * Builds a one-dimensional VBScript array named after the function and sized to the list. The
     * size array is reused as the index passed to getSelectionFor. An item that fails to store is
     * printed and skipped, leaving that slot unset.
     */
    private static VariableSymbol toXOneVBScriptArray(String functionName, List<?> list) {
        if (list == null) {
            return null;
        }

        int iSize = list.size();

        int[] nArraySize = new int[1];
        nArraySize[0] = iSize;

        VariableSymbol var = new VariableSymbol(functionName + ".result", nArraySize, null);

        for (int i = 0; i < iSize; i++) {
            try {
                nArraySize[0] = i;

                Object item = list.get(i);
                var.getSelectionFor(nArraySize).setValue(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return var;
    }

    @Override
    public Object Invoke(String name, int wFlags, Object[] args) {
        switch (name.toLowerCase(Locale.US)) {
            case "listfiles":
                return listFilesVbs(args);
            case "delete":
                return delete(args);
            case "getsize":
                return getSize(args);
            case "createdirectory":
                return createDirectory(args);
            case "uploadfile":
                return uploadFile(args);
            case "fileexists":
                return fileExists(args);
            case "zip":
                return zip(args);
            case "zipall":
                return zipAll(args);
            case "unzip":
                return unzip(args);
            case "download":
                return download(args);
            case "downloadifupdated":
                return downloadIfUpdated(args);
            case "downloaddatabase":
                return downloadDatabase(args);
            case "asyncdownload":
            case "asynchronousdownload":
                return asyncDownload(args);
            case "deletedatabase":
                return deleteDatabase(args);
            case "openfile":
                return openFile(args);
            case "directoryexists":
                return directoryExists(args);
            case "getchecksum":
                return getChecksum(args);
            case "listdirectories":
                return listDirectoriesVbs(args);
            case "tofile":
                return toFile(args);
            case "tobase64":
                return toBase64(args);
            case "copy":
                return copy(args);
            case "move":
                return move(args);
            case "rename":
                return rename(args);
            case "readfile":
                return readFile(args);
            case "savefile":
                return saveFile(args);
            case "addondirectorychangedlistener":
                return addOnDirectoryChangedListener(args);
            case "removeondirectorychangedlistener":
                return removeOnDirectoryChangedListener(args);
            case "getlastmodifieddate":
                return doGetLastModifiedDateInternal(args);
            case "isdirectoryempty":
                return isDirectoryEmpty(args);
            case "deletedirectory":
                return deleteDirectory(args);
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @ScriptAllowed
    public XOneFileManager addOnDirectoryChangedListener(Object... args) {
        Utils.checkArgsNotNull("AddOnDirectoryChangedListener", args);
        Utils.checkArgCount("AddOnDirectoryChangedListener", args, 2);

        final String sDirectoryPath = StringUtils.safeToString(args[0]);
        final Object fCallback = args[1];

        if (TextUtils.isEmpty(sDirectoryPath)) {
            throw new IllegalArgumentException("AddOnDirectoryChangedListener" + "(): Empty directory path");
        }

        if (fCallback == null) {
            throw new IllegalArgumentException("AddOnDirectoryChangedListener" + "(): Null callback parameter");
        }

        final File fileDirectory = new File(getFilePath(sDirectoryPath));
        if (!fileDirectory.exists()) {
            throw ExceptionWrapper.notFound("AddOnDirectoryChangedListener(): Directory " + fileDirectory.getAbsolutePath() + " does not exists");
        }

        if (!fileDirectory.isDirectory()) {
            throw ExceptionWrapper.error("AddOnDirectoryChangedListener(): Path " + fileDirectory.getAbsolutePath() + " is not a directory");
        }

        final Map<String, FileEventObserver> onDirectoryChangedListeners = XOneFileManager.mapOnDirectoryChangedListeners;
        final FileEventObserver fileEventObserver = onDirectoryChangedListeners.get(sDirectoryPath);

        if (fileEventObserver != null) {
            fileEventObserver.setCallback(fCallback);
            return this;
        }

        // Watching starts before the observer is stored, so an observer is in the map only once it
        // is running.
        FileEventObserver newFileEventObserver = new FileEventObserver(getApp(), fileDirectory, fCallback);
        newFileEventObserver.startWatching();

        onDirectoryChangedListeners.put(sDirectoryPath, newFileEventObserver);

        return this;
    }

    @ScriptAllowed
    public int asyncDownload(Object... args) {
        Utils.checkArgsNotNull("AsyncDownload", args);
        Utils.checkArgRange("AsyncDownload", args, 1, 4);

        int notificationId = 0;
        String sUrl;
        String sFileName;
        String sNotificationTitle = null;
        String sDefaultFileName = null;
        String sMimeType = null;
        boolean showNotification = true;

        Object arg0 = args[0];
        if (arg0 instanceof NativeObject) {
            NativeObject options = (NativeObject) arg0;

            sUrl = ScriptObjectUtils.getString(options, "url", "");
            sFileName = ScriptObjectUtils.getString(options, "destination", "");
            sNotificationTitle = ScriptObjectUtils.getString(options, "title", "");
            sMimeType = ScriptObjectUtils.getString(options, "mimeType", "");
            showNotification = ScriptObjectUtils.getBoolean(options, "notification", true);
        } else {
            // In the positional form the destination is resolved with getFilePath. The options
            // form passes its destination string as given. With only a URL, a default file name is
            // computed and the destination stays null for BackgroundDownloader.
            sUrl = StringUtils.safeToString(arg0);

            if (args.length >= 2) {
                sFileName = getFilePath(args[1]);

                if (args.length >= 3) {
                    sNotificationTitle = StringUtils.safeToString(args[2]);

                    if (args.length >= 4) {
                        sMimeType = StringUtils.safeToString(args[3]);
                    }
                }
            } else {
                String sAppName = getApp().getAppName();
                sDefaultFileName = FileUtils.getDefaultFileName(context, sAppName, "");
                sFileName = null;
            }
        }

        if (!URLUtil.isValidUrl(sUrl)) {
            return -1;
        }

        if (showNotification) {
            notificationId = new Random().nextInt();
        }

        new BackgroundDownloader(context, sMimeType, sUrl, sFileName, sDefaultFileName, sNotificationTitle, false, showNotification, notificationId).start();

        return notificationId;
    }

    @ScriptAllowed
    @Deprecated
    public int asynchronousDownload(Object... args) {
        return asyncDownload(args);
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new XOneFileManager(this.context, appData);
    }

    @ScriptAllowed
    public int copy(Object... args) {
        Utils.checkArgsNotNull("Copy", args);
        Utils.checkArgCount("Copy", args, 2);

        String sSource = getFilePath(args[0]);
        String sDestination = getFilePath(args[1]);

        if (TextUtils.isEmpty(sSource) || TextUtils.isEmpty(sDestination)) {
            return -1;
        }

        File fileSource = new File(sSource);
        File fileDestination = new File(sDestination);

        if (!fileSource.exists()) {
            DebugLog("Copy(): File " + fileSource.getAbsolutePath() + " does not exist");
            return -1;
        }

        // A destination named "gestion.db" triggers special handling. The app's configured
        // database connection is closed before the copy overwrites the file and fetched again from
        // ConnectionFactory afterwards. The match is on the name only, whatever folder the
        // destination is in.
        if (TextUtils.equals(fileDestination.getName(), "gestion.db")) {
            IXoneApp appData = getAppData();

            File filePathDatabase = new File(appData.getAppPath(), appData.getDataBasePath());
            SqliteConnection sqliteConnection = ConnectionFactory.getConnection(context, filePathDatabase);
            if (sqliteConnection != null) {
                sqliteConnection.getDatabase().close();
            }

            Utils.copyFile(fileSource, fileDestination);
            ConnectionFactory.getConnection(context, filePathDatabase);
        } else {
            Utils.copyFile(fileSource, fileDestination);
        }

        return 0;
    }

    @ScriptAllowed
    public int createDirectory(Object... args) {
        Utils.checkArgsNotNull("CreateDirectory", args);
        Utils.checkArgCount("CreateDirectory", args, 1);

        String path = getFilePath(args[0]);
        if (TextUtils.isEmpty(path)) {
            return -1;
        }

        final File directory = new File(path);

        if (directory.exists() && directory.isDirectory()) {
            return 1;
        }

        if (directory.exists() && directory.isFile()) {
            return 2;
        }

        // For a path under the app's own Android/data files folder, asking the context for its
        // internal and external files dirs makes the platform create those app folders. The mkdirs
        // below then only has to add what is under them.
        if (path.contains("Android/data/" + context.getPackageName() + "/files")) {
            context.getFilesDir();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                context.getExternalFilesDirs(null);
            } else {
                context.getExternalFilesDir(null);
            }
        }

        return directory.mkdirs() ? 0 : -1;
    }

    @ScriptAllowed
    public int delete(Object... args) {
        Utils.checkArgsNotNull("Delete", args);
        Utils.checkArgCount("Delete", args, 1);

        String path = getFilePath(args[0]);
        if (TextUtils.isEmpty(path)) {
            return -1;
        }

        File file = new File(path);
        if (!file.exists()) {
            DebugLog("Delete(): File " + file.getAbsolutePath() + " does not exist");
            return -1;
        }

        boolean bResult = file.delete();
        return bResult ? 0 : -1;
    }

    @ScriptAllowed
    public int deleteDatabase(Object... args) {
        Utils.checkArgsNotNull("DeleteDatabase", args);
        Utils.checkArgCount("DeleteDatabase", args, 1);

        final String databaseName = StringUtils.safeToString(args[0]);

        final IXoneApp appData = getAppData();
        final String applicationName = appData.getApplicationName();
        final String localPath = appData.getAppPath();

        String sPathExternal = Utils.buildPathInternal(applicationName, localPath, databaseName, false, 4);
        if (TextUtils.isEmpty(sPathExternal)) {
            return -1;
        }

        File fileExternal = new File(sPathExternal);
        if (!fileExternal.exists()) {
            DebugLog("DeleteDatabase(): File " + fileExternal.getAbsolutePath() + " does not exist");
            return -1;
        }

        // An open connection is closed first so that its handle does not stay attached to the
        // deleted file.
        if (ConnectionFactory.hasConnection(fileExternal)) {
            SqliteConnection sqliteConnection = ConnectionFactory.getConnection(context, fileExternal);
            if (sqliteConnection != null) {
                sqliteConnection.getDatabase().close();
            }
        }

        if (!fileExternal.delete()) {
            return -1;
        }

        String sPathExternalWal = Utils.buildPathInternal(applicationName, localPath, databaseName + "-wal", false, 4);
        String sPathExternalShm = Utils.buildPathInternal(applicationName, localPath, databaseName + "-shm", false, 4);

        if (!TextUtils.isEmpty(sPathExternalWal)) {
            File fileExternalWal = new File(sPathExternalWal);

            if (fileExternalWal.exists() && !fileExternalWal.delete()) {
                DebugLog("DeleteDatabase(): Cannot delete file " + fileExternalWal.getAbsolutePath());
                return -1;
            }
        }

        if (!TextUtils.isEmpty(sPathExternalShm)) {
            File fileExternalShm = new File(sPathExternalShm);

            if (fileExternalShm.exists() && !fileExternalShm.delete()) {
                DebugLog("DeleteDatabase(): Cannot delete file " + fileExternalShm.getAbsolutePath());
                return -1;
            }
        }

        return 0;
    }

    @ScriptAllowed
    public int deleteDirectory(Object... args) {
        Utils.checkArgsNotNull("DeleteDirectory", args);
        Utils.checkArgCount("DeleteDirectory", args, 1);

        final String path = getFilePath(args[0]);
        if (TextUtils.isEmpty(path)) {
            return -1;
        }

        final File directory = new File(path);
        if (directory.exists() && directory.isDirectory()) {
            return deleteDirectory(directory);
        }

        DebugLog("DeleteDirectory(): Directory " + directory.getAbsolutePath() + " does not exist");
        return -1;
    }

    /**
     * Recursively delete everything in {@code dir}.
     */
    private static int deleteDirectory(File dir) {
        // Depth-first delete: children are removed before their parent. The first failure stops
        // the walk and returns -1, so entries deleted earlier stay deleted. A plain file passed in
        // is deleted directly.
        if (dir == null) {
            return -1;
        }

        if (dir.exists() && dir.isDirectory()) {
            String[] files = dir.list();
            if (files != null) {
                for (String file : files) {
                    File f = new File(dir, file);

                    int nResult = deleteDirectory(f);
                    if (nResult == -1) {
                        return nResult;
                    }
                }
            }
        }

        boolean ok = dir.delete();
        return ok ? 0 : -1;
    }

    @ScriptAllowed
    public int directoryExists(Object... args) {
        Utils.checkArgsNotNull("DirectoryExists", args);
        Utils.checkArgCount("DirectoryExists", args, 1);

        String path = getFilePath(args[0]);
        if (TextUtils.isEmpty(path)) {
            return -1;
        }

        File file = new File(path);

        if (file.exists() && file.isDirectory()) {
            return 0;
        }

        return -1;
    }

    @ScriptAllowed
    public Object download(Object... args) {
        Utils.checkArgsNotNull("Download", args);
        Utils.checkArgRange("Download", args, 1, 4);

        if (args.length == 1) {
            Object arg0 = args[0];
            if (!(arg0 instanceof NativeObject)) {
                throw new IllegalArgumentException("Download" + "(): Invalid argument type");
            }

            NativeObject options = (NativeObject) arg0;

            String sSource = ScriptObjectUtils.getString(options, "source", "");
            String sDestination = ScriptObjectUtils.getString(options, "target", "");
            String sMimeType = ScriptObjectUtils.getString(options, "mimeType", "");
            Object fOnSuccess = ScriptObjectUtils.getValue(options, "onSuccess", null);
            Object fOnProgress = ScriptObjectUtils.getValue(options, "onProgress", null);
            Object fOnError = ScriptObjectUtils.getValue(options, "onError", null);
            boolean bUnzip = ScriptObjectUtils.getBoolean(options, "unzip", false);

            JSONObject objHeaders = null;
            NativeObject jsHeaders = ScriptObjectUtils.getObjectOrDefault(options, "headers", null);
            if (jsHeaders != null) {
                objHeaders = ScriptObjectUtils.toJsonObjectFormattedUnchecked(jsHeaders, false);
            }

            boolean bResumeEnabled = ScriptObjectUtils.getBoolean(options, "resumeEnabled", false);
            boolean bAllowUnsafeCertificates = ScriptObjectUtils.getBoolean(options, "allowUnsafeCertificates", false);

            JSONObject objBody = null;
            NativeObject jsParameters = ScriptObjectUtils.getObjectOrDefault(options, "parameters", null);
            if (jsParameters != null) {
                objBody = ScriptObjectUtils.toJsonObjectFormattedUnchecked(jsParameters, false);
            }

            String sDestinationPath = getFilePath(sDestination);

            if (TextUtils.isEmpty(sSource)) {
                throw new IllegalArgumentException("Download" + "(): Empty URL parameter");
            }

            if (TextUtils.isEmpty(sDestinationPath)) {
                throw new IllegalArgumentException("Download" + "(): Empty destination file parameter");
            }

            HttpResponse httpResponse = downloadFileAsync(sSource, sDestinationPath, sMimeType, bResumeEnabled, bAllowUnsafeCertificates, fOnSuccess, fOnProgress, fOnError, bUnzip, objHeaders, objBody);

            return new FutureScriptWrapper<>(httpResponse);
        }

        String sSource = StringUtils.safeToString(args[0]);
        // Positional form: URL, destination resolved through getFilePath, optional MIME type and
        // an optional progress callback as the fourth argument.
        String sDestination = getFilePath(args[1]);
        String sMimeType = StringUtils.getStringArg(args, 2, "");
        Object fOnProgress = Utils.getRawArg(args, 3, null);
        int nRet = -1;

        if (TextUtils.isEmpty(sSource)) {
            throw new IllegalArgumentException("Download" + "(): Empty URL parameter");
        }

        if (TextUtils.isEmpty(sDestination)) {
            throw new IllegalArgumentException("Download" + "(): Empty destination file parameter");
        }

        if (downloadFileSync(sSource, sDestination, sMimeType, fOnProgress)) {
            nRet = 0;
        }

        return nRet;
    }

    @ScriptAllowed
    public int downloadDatabase(Object... args) {
        Utils.checkArgsNotNull("DownloadDatabase", args);
        Utils.checkArgCount("DownloadDatabase", args, 1);

        final String url = StringUtils.safeToString(args[0]);
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("DownloadDatabase" + "(): Empty URL argument");
        }

        final Uri databaseUrl = Uri.parse(url);
        final String databaseName = databaseUrl.getLastPathSegment();
        if (TextUtils.isEmpty(databaseName)) {
            throw new IllegalArgumentException("DownloadDatabase" + "(): Cannot obtain database file name");
        }

        if (!databaseName.endsWith(".db")) {
            throw new IllegalArgumentException("DownloadDatabase" + "(): Path " + databaseName + " is not a database file");
        }

        final IXoneApp app = getAppData();
        String applicationName = app.getApplicationName();
        String appPath = app.getAppPath();
        final String sDatabasePath = Utils.buildPathInternal(applicationName, appPath, databaseName, false, 4);
        if (TextUtils.isEmpty(sDatabasePath)) {
            throw new IllegalArgumentException("DownloadDatabase" + "(): Cannot obtain full path to database file");
        }

        final File fileDatabase = new File(sDatabasePath);
        final File tempFile = new File(fileDatabase.getAbsolutePath() + "_temp");
        try {
            Utils.downloadFile(databaseUrl, tempFile);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        // Only after a complete download is the old database closed and removed with its side
        // files; the temp file is then renamed into its place.
        closeAndDeleteDatabase(fileDatabase);

        boolean bOk = tempFile.renameTo(fileDatabase);
        if (!bOk) {
            DebugLog("DownloadDatabase" + "(): Cannot rename database");
            return -1;
        }

        return 0;
    }

    @ScriptAllowed
    public int downloadIfUpdated(Object... args) {
        Utils.checkArgsNotNull("DownloadIfUpdated", args);
        Utils.checkArgRange("DownloadIfUpdated", args, 2, 4);

        String sUrl = StringUtils.safeToString(args[0]);
        String sDestination = getFilePath(args[1]);
        Object objProgress = args.length >= 4 ? args[3] : null;

        return downloadFileSyncIfUpdatedAsync(sUrl, sDestination, objProgress);
    }

    @ScriptAllowed
    public int fileExists(Object... args) {
        Utils.checkArgsNotNull("FileExists", args);
        Utils.checkArgCount("FileExists", args, 1);

        String sFilePath = getFilePath(args[0]);
        if (TextUtils.isEmpty(sFilePath)) {
            return -1;
        }

        File file = new File(sFilePath);

        if (file.exists() && file.isFile()) {
            return 0;
        }

        return -1;
    }

    @ScriptAllowed
    public String getChecksum(Object... args) {
        Utils.checkArgsNotNull("GetChecksum", args);
        Utils.checkArgRange("GetChecksum", args, 1, 3);

        String sFile = getFilePath(args[0]);
        String sChecksumType = "crc32";
        boolean bUppercase = false;

        if (args.length >= 2) {
            sChecksumType = StringUtils.safeToString(args[1]);
        }

        if (args.length >= 3) {
            bUppercase = StringUtils.parseBoolean(StringUtils.safeToString(args[2]), false);
        }

        String sResult;

        if (TextUtils.isEmpty(sFile)) {
            throw new IllegalArgumentException("sSource == null");
        }

        File file = new File(sFile);

        if (!file.exists()) {
            throw ExceptionWrapper.notFound("File " + file.getAbsolutePath() + " does not exist");
        }

        if (file.isDirectory()) {
            throw ExceptionWrapper.error("File " + file.getAbsolutePath() + " is a directory");
        }

        sResult = Utils.computeFileDigest(file, sChecksumType, bUppercase);

        return sResult;
    }

    @ScriptAllowed
    public NativeObject getFileInfo(Object... args) {
        Utils.checkArgCount("GetFileInfo", args, 1);

        String sFile = StringUtils.toStringOrDefault(args[0], null);

        if (TextUtils.isEmpty(sFile)) {
            throw new IllegalArgumentException("GetFileInfo" + "(): Empty path argument");
        }

        AppContext appData = getApp();
        File file = Utils.getFileFromExecutionPath(appData.getAppName(), appData.getAppFilesPath(), sFile, false);

        if (!file.exists()) {
            throw ExceptionWrapper.notFound("GetFileInfo" + "(): File " + file.getAbsolutePath() + " does not exist");
        }

        long dateCreation = 0;
        final long dateModification = file.lastModified();
        final long sizeInBytes = file.length();
        final boolean isHidden = file.isHidden();
        final boolean canRead = file.canRead();
        final boolean canExecute = file.canExecute();
        final boolean canWrite = file.canWrite();

        // java.nio.file is only available from API 26. On older devices creationDate stays 0, and
        // a failure to read the attributes throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                final Path path = Paths.get(file.getAbsolutePath());
                final BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                dateCreation = attrs.creationTime().toMillis();
            } catch (IOException e) {
                throw ExceptionWrapper.wrap(e);
            }
        }

        final NativeObject jsObject = new NativeObject();
        ScriptObjectUtils.putLong(jsObject, "size", sizeInBytes);
        ScriptObjectUtils.putLongNumber(jsObject, "creationDate", dateCreation);
        ScriptObjectUtils.putLongNumber(jsObject, "modificationDate", dateModification);
        ScriptObjectUtils.putBoolean(jsObject, "isHidden", isHidden);
        ScriptObjectUtils.putBoolean(jsObject, "canRead", canRead);
        ScriptObjectUtils.putBoolean(jsObject, "canExecute", canExecute);
        ScriptObjectUtils.putBoolean(jsObject, "canWrite", canWrite);

        return jsObject;
    }

    @ScriptAllowed
    public Scriptable getLastModifiedDate(Object... args) {
        Date result = doGetLastModifiedDateInternal(args);
        return ScriptConverters.dateToScriptDate(result);
    }

    @ScriptAllowed
    public long getSize(Object... args) {
        Utils.checkArgsNotNull("GetSize", args);
        Utils.checkArgCount("GetSize", args, 1);

        String sFilePath = getFilePath(args[0]);

        if (sFilePath == null) {
            throw new IllegalArgumentException("GetSize" + "(): Error, sFilePath == null");
        }

        return new File(sFilePath).length();
    }

    @ScriptAllowed
    public boolean isDirectoryEmpty(Object... args) {
        Utils.checkArgsNotNull("IsDirectoryEmpty", args);
        Utils.checkArgCount("IsDirectoryEmpty", args, 1);

        String path = getFilePath(args[0]);
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Path dirPath = Paths.get(path);

            if (!Files.isDirectory(dirPath)) {
                return false;
            }

            try {
                try (Stream<Path> entries = Files.list(dirPath)) {
                    return !entries.findFirst().isPresent();
                }
            } catch (IOException e) {
                throw ExceptionWrapper.wrap(e);
            }
        } else {
            File dir = new File(path);
            File[] files = dir.listFiles();

            return files == null || files.length == 0;
        }
    }

    @ScriptAllowed
    public NativeArray listDirectories(Object... args) {
        List<File> files = internalListDirectories(args);
        if (files == null) {
            return null;
        }

        int iSize = files.size();
        String[] result = new String[iSize];

        for (int i = 0; i < iSize; i++) {
            result[i] = files.get(i).getAbsolutePath();
        }

        return new NativeArray(result);
    }

    @ScriptAllowed
    public NativeArray listFiles(Object... args) {
        final List<FileTimestamp> files = internalListFiles(args);
        if (files == null) {
            return null;
        }

        final int iSize = files.size();
        final String[] result = new String[iSize];

        for (int i = 0; i < iSize; i++) {
            result[i] = files.get(i).getFile().getAbsolutePath();
        }

        return new NativeArray(result);
    }

    @ScriptAllowed
    public int move(Object... args) {
        Utils.checkArgsNotNull("Move", args);
        Utils.checkArgCount("Move", args, 2);

        String sSource = getFilePath(args[0]);
        String sDestination = getFilePath(args[1]);

        if (TextUtils.isEmpty(sSource) || TextUtils.isEmpty(sDestination)) {
            return -1;
        }

        File fileSource = new File(sSource);
        File fileDestination = new File(sDestination);

        if (!fileSource.exists()) {
            DebugLog("Move" + "(): Source file does not exist");
            return -1;
        }

        try {
            // Copy
            if (TextUtils.equals(fileDestination.getName(), "gestion.db")) {
                IXoneApp appData = getAppData();

                File filePathDatabase = new File(appData.getAppPath(), appData.getDataBasePath());
                SqliteConnection sqliteConnection = ConnectionFactory.getConnection(context, filePathDatabase);
                if (sqliteConnection != null) {
                    sqliteConnection.getDatabase().close();
                }

                Utils.copyFile(fileSource, fileDestination);
                ConnectionFactory.getConnection(context, filePathDatabase);
            } else {
                Utils.copyFile(fileSource, fileDestination);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog("Move" + "(): Error copying file to target path");
            return -1;
        }

        // Delete
        if (!fileSource.delete()) {
            DebugLog("Move" + "(): Error deleting source file");
            return -1;
        }

        return 0;
    }

    @ScriptAllowed
    public int openFile(Object... args) {
        Utils.checkArgsNotNull("OpenFile", args);
        Utils.checkArgCount("OpenFile", args, 1);

        String sFileName = StringUtils.safeToString(args[0]);

        if (TextUtils.isEmpty(sFileName)) {
            throw new IllegalArgumentException("OpenFile" + "(): Empty path argument");
        }

        URL url = null;
        try {
            url = new URL(sFileName);
        } catch (Exception e) {
            // skip
        }

        // getProtocol starting with "http" covers both http and https. Any text that is not a URL
        // leaves url null and is treated as a local path.
        if (url != null && url.getProtocol().startsWith("http")) {
            // The cache name comes from the URL's path and query, e.g. "/docs/a.pdf?v=2" becomes
            // "cache//docs/a.pdf?v=2" before encoding. An existing cached copy is reused without
            // checking the server again.
            String sTempPath = "cache/" + url.getFile();
            String sTempFileEncoded = Utils.encodeUrlParam(sTempPath);

            final AppContext app = getApp();
            String sInternalCachePath = app.resolveInternalPath(sTempFileEncoded);
            File fileInternalCache = new File(sInternalCachePath);

            if (!fileInternalCache.exists()) {
                Utils.downloadFromUrl(url.toString(), fileInternalCache.getAbsolutePath());
            }

            sFileName = fileInternalCache.getAbsolutePath();
        }

        AppContext app = getApp();
        File file = Utils.getFileFromExecutionPath(app.getAppName(), app.getAppFilesPath(), sFileName);
        if (!file.exists()) {
            throw ExceptionWrapper.notFound("OpenFile" + "(): File " + file.getAbsolutePath() + " not found");
        }

        String sMimeType;
        Intent intentOpenFile = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity. The read grant lets the viewer open the content URI.
        intentOpenFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentOpenFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String sExtension = Utils.getExtension(file.getAbsolutePath());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        sMimeType = mime.getMimeTypeFromExtension(sExtension);

        final boolean bInstallApk = TextUtils.equals(sMimeType, "application/vnd.android.package-archive");
        final Context context = (Context) app;
        Uri uri = Utils.getFileUri(context, file);

        if (TextUtils.isEmpty(sMimeType)) {
            intentOpenFile.setData(uri);
        } else {
            intentOpenFile.setDataAndType(uri, sMimeType);
        }

        try {
            app.startActivity(intentOpenFile);
        } catch (ActivityNotFoundException e) {
            // Any failure other than an APK on API below 24 is rethrown unchanged to the script.
            if (!bInstallApk || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                throw e;
            }

            final boolean bExternalStorageGranted = PermissionsManager.isGrantedIfNeeded(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!bExternalStorageGranted) {
                throw new SecurityException("OpenFile" + "(): External storage permission is needed to install APKs on API levels < 24");
            }

            // Global-readable temporary file
            File tempFile = new File(Environment.getExternalStorageDirectory(), "temp.apk");
            Utils.copyFile(file, tempFile);

            intentOpenFile.setDataAndType(Uri.fromFile(tempFile), sMimeType);
            app.startActivity(intentOpenFile);
        }

        return 0;
    }

    @ScriptAllowed
    public String readFile(Object... args) {
        Utils.checkArgsNotNull("ReadFile", args);
        Utils.checkArgRange("ReadFile", args, 1, 2);

        String sFilePath = getFilePath(args[0]);

        if (sFilePath == null) {
            throw new IllegalArgumentException("ReadFile" + "(): Error, sFilePath == null");
        }

        String sEncoding = "UTF-8";
        if (args.length > 1) {
            sEncoding = StringUtils.toStringOrDefault(args[1], sEncoding);
        }

        File file = new File(sFilePath);
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("ReadFile" + "(): Error, file " + file.getAbsolutePath() + " doesn't exist");
        }

        CharSequence result;
        try {
            result = Utils.readFileText(file, sEncoding);
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }

        return result.toString();
    }

    @ScriptAllowed
    public XOneFileManager removeOnDirectoryChangedListener(Object... args) {
        Utils.checkArgsNotNull("RemoveOnDirectoryChangedListener", args);
        Utils.checkArgCount("RemoveOnDirectoryChangedListener", args, 1);

        final String sDirectoryPath = StringUtils.safeToString(args[0]);
        if (TextUtils.isEmpty(sDirectoryPath)) {
            throw new IllegalArgumentException("RemoveOnDirectoryChangedListener" + "(): Empty directory path");
        }

        final Map<String, FileEventObserver> onDirectoryChangedListeners = XOneFileManager.mapOnDirectoryChangedListeners;
        final FileEventObserver fileEventObserver = onDirectoryChangedListeners.remove(sDirectoryPath);

        if (fileEventObserver != null) {
            fileEventObserver.stopWatching();
        }

        return this;
    }

    @ScriptAllowed
    public int rename(Object... args) {
        Utils.checkArgsNotNull("Rename", args);
        Utils.checkArgCount("Rename", args, 2);

        String sSource = getFilePath(args[0]);
        String sDestination = getFilePath(args[1]);

        if (TextUtils.isEmpty(sSource) || TextUtils.isEmpty(sDestination)) {
            return -1;
        }

        File fileSource = new File(sSource);
        File fileDestination = new File(sDestination);

        if (!fileSource.exists()) {
            DebugLog("Rename" + "(): File does not exist");
            return -1;
        }

        boolean bResult = fileSource.renameTo(fileDestination);
        return bResult ? 0 : -1;
    }

    @ScriptAllowed
    public boolean saveFile(Object... args) {
        Utils.checkArgsNotNull("SaveFile", args);
        Utils.checkArgRange("SaveFile", args, 2, 4);

        String sFilePath = getFilePath(args[0]);
        Object objData = ScriptConverters.unwrapValue(args[1]);
        boolean bAppend = false;

        if (args.length > 2) {
            bAppend = NumberUtils.toBoolean(args[2], false);
        }

        if (sFilePath == null) {
            throw new IllegalArgumentException("SaveFile" + "(): Error, sFilePath == null");
        }

        String sEncoding = "UTF-8";
        if (args.length > 3) {
            sEncoding = StringUtils.toStringOrDefault(args[3], sEncoding);
        }

        File file = new File(sFilePath);

        final File outputParent = file.getParentFile();
        if (outputParent != null && !outputParent.exists()) {
            boolean bOk = outputParent.mkdirs();
            if (!bOk) {
                throw ExceptionWrapper.error("SaveFile" + "(): Cannot create parent directory " + outputParent.getAbsolutePath());
            }
        }

        try {
            // Encoding is ignored in binary mode

            if (objData instanceof byte[]) {
                byte[] buffer = (byte[]) objData;
                Utils.writeBytes(file, bAppend, buffer);
            } else {
                String buffer = objData.toString();
                Utils.writeText(file, bAppend, sEncoding, buffer);
            }
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }

        return true;
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.FROYO)
    public String toBase64(Object... args) {
        Utils.checkArgsNotNull("ToBase64", args);
        Utils.checkArgCount("ToBase64", args, 1);

        String sFilePath = getFilePath(args[0]);

        if (sFilePath == null) {
            throw new IllegalArgumentException("ToBase64" + "(): Error, sFilePath == null");
        }

        final File file = new File(sFilePath);
        final byte[] buffer = new byte[(int) file.length()];

        FileInputStream f = null;

        try {
            f = new FileInputStream(file);

            //noinspection ResultOfMethodCallIgnored
            f.read(buffer, 0, buffer.length);

            // This extra read must hit end of file. If the file grew after length() was read, the
            // next byte comes back instead of -1 and an error is raised.
            int nResult = f.read();
            if (nResult != -1) {
                throw ExceptionWrapper.error("ToBase64" + "(): nResult == " + nResult);
            }
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            Utils.closeQuietly(f);
        }

        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.FROYO)
    public int toFile(Object... args) {
        // Decodes Base64 into a file. An existing file is deleted first and missing parent folders
        // are created, so a failed write after the delete leaves no file at the destination.
        Utils.checkArgsNotNull("ToFile", args);
        Utils.checkArgCount("ToFile", args, 2);

        String sBase64 = StringUtils.safeToString(args[0]);
        String sDestinationPath = getFilePath(args[1]);

        if (TextUtils.isEmpty(sBase64)) {
            throw new IllegalArgumentException("ToFile" + "(): Error, empty base64 string argument");
        }

        if (sDestinationPath == null) {
            throw new IllegalArgumentException("ToFile" + "(): Error, sDestinationPath == null");
        }

        // Base64.DEFAULT decoding accepts line breaks in the input; malformed input makes decode
        // throw IllegalArgumentException.
        final byte[] buffer = Base64.decode(sBase64, Base64.DEFAULT);
        final File file = new File(sDestinationPath);

        if (file.exists()) {
            boolean bDeleted = file.delete();
            if (!bDeleted) {
                throw ExceptionWrapper.error("ToFile" + "(): Error, cannot delete previous file " + file.getAbsolutePath());
            }
        }

        final File outputParent = file.getParentFile();
        if (outputParent != null && !outputParent.exists()) {
            boolean bOk = outputParent.mkdirs();
            if (!bOk) {
                throw ExceptionWrapper.error("ToFile" + "(): Cannot create parent folder " + outputParent.getAbsolutePath());
            }
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            Utils.closeQuietly(output);
        }

        return 0;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "XOneFileManager script runtime object";
    }

    @ScriptAllowed
    public int unzip(Object... args) {
        Utils.checkArgsNotNull("Unzip", args);
        Utils.checkArgRange("Unzip", args, 1, 2);

        final String sSourcePath = getFilePath(args[0]);
        if (TextUtils.isEmpty(sSourcePath)) {
            throw new NullPointerException("Unzip" + "(): Empty source path");
        }

        File destinationDirectory = null;
        if (args.length > 1) {
            String path = getFilePath(args[1]);
            destinationDirectory = new File(path);
        }

        final File fileSourcePath = new File(sSourcePath);

        if (!fileSourcePath.exists() || !fileSourcePath.isFile()) {
            return -1;
        }

        try {
            if (destinationDirectory != null) {
                Utils.unzipFileTo(fileSourcePath, destinationDirectory);
            } else {
                Utils.unzipFileInItsFolder(fileSourcePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    @ScriptAllowed
    public Object uploadFile(Object... args) {
        Utils.checkArgsNotNull("UploadFile", args);
        Utils.checkArgRange("UploadFile", args, 1, 4);

        final Object arg0 = args[0];
        if (arg0 instanceof NativeObject) {
            // Called from Javascript code
            return doUploadFileInternalJavascript("UploadFile", (NativeObject) arg0);
        } else {
            // Called from VBScript code
            return doUploadFileInternalVbscript("UploadFile", args);
        }
    }

    @ScriptAllowed
    public int zip(Object... args) {
        Utils.checkArgsNotNull("Zip", args);
        Utils.checkArgRange("Zip", args, 1, 2);

        final String sSource = getFilePath(args[0]);
        if (TextUtils.isEmpty(sSource)) {
            return -1;
        }

        File sourceFile = new File(sSource);
        File destinationFile = null;

        if (args.length > 1) {
            destinationFile = new File(getFilePath(args[1]));
        } else {
            destinationFile = new File(sSource + ".zip");
        }

        if (!sourceFile.exists()) {
            return -1;
        }

        if (sourceFile.isFile()) {
            // single-file zip
            try {
                List<File> files = new ArrayList<>();
                files.add(sourceFile);

                Utils.zipFilesOnly(destinationFile, files);
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } else if (sourceFile.isDirectory()) {
            // Directory structure zip
            return Utils.zipFileToPath(sourceFile, destinationFile);
        }

        return -1;
    }

    @ScriptAllowed
    public int zipAll(Object... args) {
        Utils.checkArgsNotNull("ZipAll", args);
        Utils.checkArgRange("ZipAll", args, 1, -1);

        String sTarget = getFilePath(args[0]);
        try {
            if (TextUtils.isEmpty(sTarget)) {
                throw new IllegalArgumentException("ZipAll" + "(): Empty target zip file");
            }

            File targetFile = new File(sTarget);
            List<File> fileSources = new ArrayList<>();

            AppContext appData = getApp();
            String sAppName = appData.getAppName();
            String sDeviceId = appData.getAppFilesPath();

            for (int i = 1; i < args.length; i++) {
                String sSource = StringUtils.toStringOrDefault(args[i], null);

                if (TextUtils.isEmpty(sSource)) {
                    throw new IllegalArgumentException("ZipAll" + "(): Empty source file");
                }

                File source = Utils.getFileFromExecutionPath(sAppName, sDeviceId, sSource, false);
                if (!source.exists()) {
                    throw new FileNotFoundException("ZipAll" + "(): File " + source.getAbsolutePath() + " does not exist");
                }

                fileSources.add(source);
            }

            Utils.zipFilesOnly(targetFile, fileSources);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
