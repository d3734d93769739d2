package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import app.files.ServerSettings;
import app.license.command.ReplicaCommand;
import app.rpl.RplSocketTransport;

import data.ReplicaFileType;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import replicaerrors.DisabledReplicaException;
import utils.IniFile;
import utils.StringUtils;

/**
 * The replication settings and session of one application, read from the license.ini of its
 * app_&lt;name&gt; directory: licence, database, replication server hosts (replicahosts, a comma
 * list of host names for TCP on replicaport, or http(s) addresses), intervals and switches. The
 * registered descriptors are the applications the replicator serves.
 */
public final class AppDescriptor {
    /** Logon command of the replication protocol; the answer holds the session id in "sid". */
    public static final int CMD_LOGON = 1;

    private static final Map<String, AppDescriptor> descriptors = new LinkedHashMap<String, AppDescriptor>();

    public final Context context;
    public final File appDir;
    public final String appName;
    public final IniFile ini;
    public final long licenseTimestamp;
    public final LicenseRestrictions restrictions;
    public byte[] sessionId = new byte[16];
    public int replicaState;
    public Set<String> operIds;

    public AppDescriptor(Context context, File appDir) {
        this.context = context.getApplicationContext();
        this.appDir = appDir;
        this.appName = appNameFromDir(appDir);
        final File licenseFile = new File(appDir, "license.ini");
        this.ini = new IniFile(licenseFile);
        this.licenseTimestamp = licenseFile.lastModified();
        this.restrictions = new LicenseRestrictions(appDir.getAbsolutePath());
        this.restrictions.loadLicense();
    }

    /** "app_demo" gives "demo". */
    public static String appNameFromDir(File appDir) {
        final String name = appDir.getName();
        return name.startsWith("app_") ? name.substring(4) : name;
    }

    public static synchronized AppDescriptor loadDescriptor(Context context, String appName) {
        return descriptors.get(appName);
    }

    public static AppDescriptor load(Context context, String appName) {
        return loadDescriptor(context, appName);
    }

    public static synchronized List<AppDescriptor> listDescriptors() {
        return new ArrayList<AppDescriptor>(descriptors.values());
    }

    /** Reads the application's license.ini and registers it; throws when replication is off. */
    public static synchronized AppDescriptor createAndRegister(Context context, File appDir) {
        final AppDescriptor descriptor = new AppDescriptor(context, appDir);
        if (!descriptor.getBoolean("replica", true)) {
            throw new DisabledReplicaException("Replica disabled for application " + descriptor.appName);
        }
        descriptors.put(descriptor.appName, descriptor);
        return descriptor;
    }

    public static synchronized void removeDescriptor(Context context, AppDescriptor descriptor) {
        descriptors.remove(descriptor.appName);
    }

    public static synchronized void removeAll(Context context) {
        descriptors.clear();
    }

    /** True when license.ini was changed since this descriptor read it. */
    public boolean licenseChanged(File appDir) {
        return new File(appDir, "license.ini").lastModified() != licenseTimestamp;
    }

    public String getString(String key, String defaultValue) {
        final String value = ini.getValue(key);
        return TextUtils.isEmpty(value) ? defaultValue : value.trim();
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return StringUtils.parseBoolean(ini.getValue(key), defaultValue);
    }

    public Context getContext() {
        return context;
    }

    public String getAppName() {
        return appName;
    }

    public String getLicense() {
        return getString("license", "");
    }

    public String getDatabaseName() {
        return getString("ConnString", "bd/gestion.db").replace("\\", "/");
    }

    /** The full path of the replicated database. */
    public String getConnString() {
        final File file = new File(getDatabaseName());
        return file.isAbsolute() ? file.getAbsolutePath() : new File(appDir, getDatabaseName()).getAbsolutePath();
    }

    public Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    /** Replication server hosts in the order they are tried; null when none are set. */
    public String[] getHosts() {
        final String hosts = getString("replicahosts", "");
        if (TextUtils.isEmpty(hosts)) {
            return null;
        }
        final String[] items = hosts.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    /** The hosts for the transports; empty when none are set. */
    public String[] getColumnNames() {
        final String[] hosts = getHosts();
        return hosts == null ? new String[0] : hosts;
    }

    /** TCP port of the replication server. */
    public int getColumnCount() {
        return getInt("replicaport", 8085);
    }

    /** Connect timeout in seconds. */
    public int getRowCount() {
        return getInt("replicatimeout", 15);
    }

    public int getReplicaState() {
        return replicaState;
    }

    public void setReplicaState(int replicaState) {
        this.replicaState = replicaState;
    }

    /** Milliseconds between replica cycles (replicainterval, in seconds). */
    public int getInterval() {
        return getInt("replicainterval", 60) * 1000;
    }

    public int getLogLevel() {
        return getInt("loglevel", 0);
    }

    public int getBatchSize() {
        return getInt("batchsize", 50);
    }

    public int getMaxCacheOpers() {
        return getInt("maxcacheopers", 1000);
    }

    public int getFileBlockSize() {
        return getInt("fileblocksize", 32768);
    }

    public boolean isBatterySave() {
        return getBoolean("batterysave", false);
    }

    public boolean isSupportBatch() {
        return getBoolean("supportbatch", true);
    }

    public boolean isSupportBes() {
        return getBoolean("supportbes", false);
    }

    public boolean isReplicaSync() {
        return getBoolean("replicasync", true);
    }

    public boolean isKeepSession() {
        return getBoolean("keepsession", false);
    }

    public boolean isSendWarning() {
        return getBoolean("sendwarning", false);
    }

    public boolean isDisableReplicaOk() {
        return getBoolean("disablereplicaok", false);
    }

    public boolean isDisableReplicaFilesIn() {
        return getBoolean("disablereplicafilesin", false);
    }

    public boolean isDisableReplicaFilesOut() {
        return getBoolean("disablereplicafilesout", false);
    }

    public boolean isSkipFileReplicaOnFailure() {
        return getBoolean("skipfilereplicaonfailure", true);
    }

    public boolean isLogRequestsEnabled() {
        return getBoolean("logrequests", false);
    }

    /** The licence restrictions that file transfers obey. */
    public LicenseRestrictions getFileCache() {
        return restrictions;
    }

    public String getFileDownloadUrl() {
        return getString("filesurl", "");
    }

    public ServerSettings getRemoteOptions() {
        return new ServerSettings(getString("brokerkey", ""), getString("brokerurl", ""),
                getString("brokerfileurl", ""), getString("brokerremoteurl", ""), getString("brokertkey", ""));
    }

    /** Which transfer direction goes first (filespriority in or out); null keeps queue order. */
    public ReplicaFileType getFilesPriority() {
        final String priority = getString("filespriority", "");
        if ("in".equalsIgnoreCase(priority)) {
            return ReplicaFileType.In;
        } else if ("out".equalsIgnoreCase(priority)) {
            return ReplicaFileType.Out;
        }
        return null;
    }

    public File getFilesDir() {
        return new File(appDir, "files");
    }

    public String getFilesPath() {
        return getFilesDir().getAbsolutePath();
    }

    public File getExternalFilesDir() {
        final File external = context.getExternalFilesDir(null);
        return new File(external == null ? appDir : external, appName);
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public boolean hasSessionId() {
        for (byte b : sessionId) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the session, so the next cycle logs on again. */
    public void reset() {
        sessionId = new byte[16];
    }

    /** The operation ids already applied, kept between cycles. */
    public synchronized Set<String> getOperIds() {
        if (operIds == null) {
            final SharedPreferences preferences = getPreferences();
            final String text = preferences.getString("operids", "");
            operIds = Collections.synchronizedSet(new LinkedHashSet<String>());
            if (!TextUtils.isEmpty(text)) {
                operIds.addAll(Arrays.asList(text.split("\n")));
            }
        }
        return operIds;
    }

    /** Stores the applied operation ids. */
    public synchronized void writeOperIds2() {
        if (operIds == null) {
            return;
        }
        synchronized (operIds) {
            getPreferences().edit().putString("operids", TextUtils.join("\n", operIds)).apply();
        }
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("com.pelvera.replicator.descriptor." + appName, Context.MODE_PRIVATE);
    }

    /** This device's id, as the replication server knows it. */
    public String getDeviceId() {
        final String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? "unknown" : id;
    }

    /**
     * Logs on to the replication server with the application's licence and this device. The
     * server checks the licence; on refusal (for example 210, invalid licence) there is no
     * session and false is returned.
     */
    public boolean isEmpty() {
        final ReplicaCommand cmd = new ReplicaCommand();
        cmd.setCommand(CMD_LOGON);
        cmd.setField("lic", getLicense());
        cmd.setField("app", appName);
        cmd.setField("dev", getDeviceId());
        cmd.setField("ts", RplService.nowTimestamp());
        final ReplicaCommand answer = transferData(cmd.encode(this));
        if (answer == null) {
            ReplicaLog.logError(" *** RPL: Logon failed, no answer from server.");
            return false;
        }
        final byte[] sid = answer.getBytes("sid");
        if (answer.getResultCode() != 0 || sid == null || sid.length == 0) {
            ReplicaLog.logErrorWithCode(" *** RPL: Logon refused: " + answer.getMessage(), answer);
            reset();
            return false;
        }
        sessionId = sid;
        ReplicaLog.logInfo(" *** RPL: Logon OK for application " + appName);
        return true;
    }

    /** Sends a message to the replication server and returns its answer, or null on failure. */
    public ReplicaCommand transferData(byte[] data) {
        final RplSocketTransport transport = RplSocketTransport.getInstance();
        synchronized (transport) {
            transport.setListener(this);
            return transport.readBytes(data);
        }
    }
}
