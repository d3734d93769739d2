package app.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import com.pelvera.android.utils.Utils;

import async.AsyncTask2;
import exceptions.AppDataException;

import java.io.InputStream;

/**
 * Loads the current app in the background: its mappings, its menus (appwizard.xml) and its
 * database. Started by the loading screen, it closes that screen with RESULT_OK, or shows the
 * error there. Started by the launcher for a relaunch (recovery, a message, an NFC tag), it has no
 * screen and goes on to the login itself.
 */
public final class LoadAppTask implements AsyncTask2 {
    public final boolean fromLoadScreen;
    public final boolean executeOnRecovery;
    public final boolean executeOnMessage;
    public final Parcelable tag;
    public final Bundle intentInfo;
    public final Intent shareIntent;

    public LoadAppTask() {
        this.fromLoadScreen = true;
        this.executeOnRecovery = false;
        this.executeOnMessage = false;
        this.tag = null;
        this.intentInfo = null;
        this.shareIntent = null;
    }

    public LoadAppTask(boolean executeOnRecovery, boolean executeOnMessage, Parcelable tag, Bundle intentInfo, Intent shareIntent) {
        this.fromLoadScreen = false;
        this.executeOnRecovery = executeOnRecovery;
        this.executeOnMessage = executeOnMessage;
        this.tag = tag;
        this.intentInfo = intentInfo;
        this.shareIntent = shareIntent;
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("LoadAppTask");
        try {
            loadLicense();
            AppLoader.loadMappings();
            AppLoader.loadAppWizard();
            AppLoader.loadDatabase();
            // Set once the app is loaded: the launcher and the loading screen read it as "ready
            // for the login".
            xoneApp.getInstance().closing = true;
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Reads the app's license.ini into its data (the main connection string among it), as the
     * data provider does before the mappings; -1 and -2 from InitMasterData stop the load.
     */
    static void loadLicense() throws Exception {
        final xoneApp app = xoneApp.getInstance();
        final InputStream license = app.openAppFile(app, "license.ini");
        try {
            if (license == null || xoneApp.getAppData().InitMasterData(license) < 0) {
                throw new AppDataException("Error, cannot load license.ini");
            }
        } finally {
            Utils.closeQuietly(license);
        }
    }

    public void handleResult(Exception exception) {
        if (fromLoadScreen) {
            final LoadAppActivity loadActivity = LoadAppActivity.getInstance();
            if (loadActivity == null) {
                if (exception != null) {
                    exception.printStackTrace();
                }
                return;
            }
            if (exception != null) {
                loadActivity.showError(exception);
            } else {
                // A splash video still playing closes the screen when it ends.
                loadActivity.finishIfNotPlaying();
            }
            return;
        }
        final mainEntry entry = xoneApp.getInstance().getMainEntry();
        if (entry == null) {
            if (exception != null) {
                exception.printStackTrace();
            }
            return;
        }
        if (exception != null) {
            entry.showError(exception);
        } else {
            entry.doLoginProcess();
        }
    }

    @Override
    public void onPostExecute(Object obj) {
        handleResult((Exception) obj);
    }
}
