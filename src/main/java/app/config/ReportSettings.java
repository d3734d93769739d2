package app.config;

import android.os.Bundle;

import util.BundleUtils;

/**
 * Settings related to reports
 */
public final class ReportSettings
{

    /**
     * Application name string
     */
    public String appName;

    /**
     * Indicates all debug info should be sent
     */
    public final boolean sendAllDebugInfo;

    /**
     * Indicates app log should be sent
     */
    public final boolean sendLog;

    /**
     * Indicates app database should be sent
     */
    public final boolean sendDatabase;

    /**
     * Indicates replica files database should be sent
     */
    public final boolean sendReplicaFilesDatabase;

    /**
     * Indicates should delete app scheme id file during clean up process
     */
    public final boolean deleteAppSchemeIdFile;

    /**
     * Every value is read from the Bundle once, with "" or false supplied as defaults. The flags
     * are final, so later changes to the Bundle do not reach this object.
     */
    public ReportSettings(Bundle reportSettingsBundle) {

        // Unlike the flags, appName is not final and can be replaced later through setAppName.
        appName = BundleUtils.getString(reportSettingsBundle, "app_name", "");

        sendAllDebugInfo = BundleUtils.getBoolean(reportSettingsBundle, "send_all_debug_info", false);

        sendLog = BundleUtils.getBoolean(reportSettingsBundle, "send_log", false);

        sendDatabase = BundleUtils.getBoolean(reportSettingsBundle, "send_database", false);

        sendReplicaFilesDatabase = BundleUtils.getBoolean(reportSettingsBundle, "send_replica_files_database", false);

        deleteAppSchemeIdFile = BundleUtils.getBoolean(reportSettingsBundle, "delete_app_scheme_id_file", false);
    }

    /**
     * Getter method
     * Returns the name of the app
     */
    public String getAppName() {

        return this.appName;
    }

    /**
     * Getter method
     * Indicates if application scheme identifier file should be deleted during clean up process
     */
    public boolean getDeleteAppSchemeIdFile() {

        return this.deleteAppSchemeIdFile;
    }

    /**
     * Getter method
     * Indicates if all debug info should be sent
     */
    public boolean getSendAllDebugInfo() {

        return this.sendAllDebugInfo;
    }

    /**
     * Getter method
     * Indicates if app database should be sent
     */
    public boolean getSendDatabase() {

        return this.sendDatabase;
    }

    /**
     * Getter method
     * Indicates if app log should be sent
     */
    public boolean getSendLog() {

        return this.sendLog;
    }

    /**
     * Getter method
     * Indicates if replica files database should be sent
     */
    public boolean getSendReplicaFilesDatabase() {

        return this.sendReplicaFilesDatabase;
    }

    /**
     * Setter method
     * Sets the name of the app
     */
    public void setAppName(String appName) {

        // No check is made here, so null is stored as given.
        this.appName = appName;
    }
}
