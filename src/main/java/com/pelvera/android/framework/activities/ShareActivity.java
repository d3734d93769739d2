/*
 * Forwards content shared into the app to the loaded application data. onCreate either relaunches
 * the app with the share intent attached, when no app data is loaded yet, or schedules
 * dispatchShareData on the UI-thread scheduler. In both cases it finishes itself straight away.
 * dispatchShareData copies any shared stream into the app files folder and passes it, together
 * with the shared text, to the company object's "ondatashare" node.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import threading.UiThreadRunner;

import intents.IntentExtras;
import helpers.UriFileCopier;

import java.io.File;
import java.util.concurrent.TimeUnit;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;

public final class ShareActivity extends Activity {

    public static void handleShareIntent(@NonNull final Intent shareIntent) {
        dispatchShareData(shareIntent);
    }

    /**
     * Returns without doing anything when no app data or no company object is loaded. Any
     * exception is shown through the main activity when it is an ErrorReporter; otherwise the
     * stack trace is printed.
     */
    public static void dispatchShareData(Intent shareIntent) {
        @NonNull final xoneApp appContext = xoneApp.getInstance();

        try {
            IXoneApp appData = xoneApp.getAppData();

            if (appData == null) {
                return;
            }

            IXoneObject company =  appData.getCompany();

            if (company == null) {
                return;
            }

            // A missing text extra becomes "", so the node always receives a non-null string as
            // its first argument.
            final String sharedData = IntentExtras.getString(shareIntent, Intent.EXTRA_TEXT, "");
            final Uri imageUri = (Uri) IntentExtras.getParcelable(shareIntent, Intent.EXTRA_STREAM);
            final String externalFileDirPath = appContext.getFilesPath();

            // The stream is copied into the files path with the "share_" prefix before the node
            // runs, and the node receives the copier's result as its second argument.
            company.ExecuteNode("ondatashare", new Object[] { sharedData, UriFileCopier.copyToFolder(appContext, imageUri, new File(externalFileDirPath), true,  "share_")});
        }
        catch (Exception ex) {
            final Activity mainActivity = appContext.getMainActivity();

            if (mainActivity instanceof ErrorReporter) {
                ((ErrorReporter) mainActivity).showError(ex);
            }
            else {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            @Nullable final Intent intent = getIntent();

            if (intent == null) {
                return;
            }

            @Nullable final IXoneApp appData = xoneApp.getAppData();

            //No app data loaded: relaunch the app and pass the share intent along
            if (appData == null) {
                AppContext appContext = xoneApp.getInstance();
                PackageManager packageManager = appContext.getPackageManager();
                String packageName = appContext.getPackageName();
                Intent i = packageManager.getLaunchIntentForPackage(packageName);

                if (i == null) {
                    return;
                }

                // The relaunched app receives the original share intent under "shareIntent",
                // together with the recovery and message flags.
                i.putExtra("executeOnRecovery", true);
                i.putExtra("executeOnMessage", false);
                i.putExtra("shareIntent", intent);
                appContext.startActivity(i);

            } else {
                // A zero delay still goes through the scheduler, so the handler runs after this
                // activity has finished.
                UiThreadRunner.getScheduler().schedule(() -> handleShareIntent(intent), 0, TimeUnit.MILLISECONDS);
            }
        } finally {
            // Runs on every path, including the early returns, so this activity never stays on
            // screen.
            finish();
        }
    }
}
