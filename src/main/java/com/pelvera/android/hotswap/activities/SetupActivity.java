package com.pelvera.android.hotswap.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.exception.FrameworkException;
import app.files.DownloadCompleteEvent;
import app.files.DownloadFinishedEvent;
import app.files.DownloadProgressEvent;
import app.files.FileAction;
import app.files.FolderReadyEvent;
import app.list.AppListAdapter;
import app.ui.ErrorDialogActivity;

import com.pelvera.android.framework.R;
import com.pelvera.android.hotswap.views.AppListViewItem;

import debug.protocol.OpenResult;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The hotswap setup screen: the apps installed on this device (a long tap offers to delete one),
 * the device's address for the hotswap server, the signed-in user and the status of the running
 * download. Only one instance exists at a time; other components reach it through getInstance
 * and the static post methods, which do nothing while it is not shown.
 */
public class SetupActivity extends ErrorDialogActivity {
    private static SetupActivity instance;

    public RecyclerView recyclerView;
    public AppListAdapter appListAdapter;
    public TextView statusView;
    public TextView userView;
    public String lastAddresses = "";
    public boolean inForeground;
    public boolean closing;
    public boolean downloading;

    public static SetupActivity getInstance() {
        return instance;
    }

    /** Opens the setup screen (or brings it to the front) from any context. */
    public static void launch(Context context) {
        final Intent intent = new Intent(context, SetupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void bringToFront(Context context) {
        launch(context);
    }

    /** True on a watch, where the app list uses its compact item layout. */
    public static boolean isWearDevice() {
        final int uiMode = Resources.getSystem().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_WATCH;
    }

    /** Shows a status message (a string resource) on the screen, if it is shown. */
    public static void postResourceStatus(int resourceId) {
        final SetupActivity activity = instance;
        if (activity != null) {
            activity.runOnUiThread(() -> activity.setStatusResource(resourceId));
        }
    }

    /** Shows an error, with the name of the file it concerns when there is one. */
    public static void postError(Throwable error, String fileName) {
        final SetupActivity activity = instance;
        if (activity != null) {
            activity.runOnUiThread(() -> activity.setStatusError(error, fileName));
        }
    }

    public static void showException(Throwable error, Object data) {
        final SetupActivity activity = instance;
        if (activity != null) {
            activity.runOnUiThread(() -> activity.showError(error));
        }
    }

    public static void showMessage(int resourceId) {
        postResourceStatus(resourceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.hotswap_setup);
        statusView = findViewById(R.id.hotswap_status);
        userView = findViewById(R.id.hotswap_user);
        recyclerView = findViewById(R.id.hotswap_app_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        appListAdapter = new AppListAdapter(this);
        recyclerView.setAdapter(appListAdapter);
        appListAdapter.scanApps();
        refreshStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    public void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    public void finish() {
        closing = true;
        super.finish();
    }

    @Override
    public void onDestroy() {
        closing = true;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public boolean isClosing() {
        return closing || isFinishing();
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Hands an app file event of a download to the screen, on the UI thread. */
    public void postToUi(FileAction event) {
        runOnUiThread(() -> onFileEvent(event));
    }

    public void onFileEvent(FileAction event) {
        if (event instanceof DownloadProgressEvent || event instanceof DownloadCompleteEvent) {
            downloading = true;
        } else if (event instanceof DownloadFinishedEvent || event instanceof FolderReadyEvent) {
            downloading = false;
            appListAdapter.scanApps();
        }
        // Each row refuses a tap while any download runs.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (recyclerView.getChildAt(i) instanceof AppListViewItem) {
                ((AppListViewItem) recyclerView.getChildAt(i)).setIsDownloadingAnyApp(downloading);
            }
        }
    }

    public void notifyDownloadStarted() {
        downloading = true;
    }

    public void setStatusMessage(CharSequence message) {
        statusView.setText(message);
    }

    public void setStatusResource(int resourceId) {
        statusView.setText(resourceId);
    }

    /** Shows the outcome of a step (a string resource) on the status line; a failure as an error. */
    public void showResult(int resourceId, OpenResult result) {
        runOnUiThread(() -> {
            if (result == OpenResult.Failure) {
                showError(new FrameworkException(getString(resourceId), null));
            } else {
                setStatusResource(resourceId);
            }
        });
    }

    public void setStatusError(Throwable error, Object data) {
        final String message = error.getMessage() == null ? error.toString() : error.getMessage();
        statusView.setText(data == null ? message : data + ": " + message);
    }

    public void setUser(String user) {
        userView.setText(user == null ? "" : user);
    }

    /** After sign-in the status shows the address again. */
    public void onTokenObtained() {
        refreshStatus();
    }

    /** Shows this device's addresses, which the hotswap server is reached at. */
    public void refreshStatus() {
        lastAddresses = currentAddresses();
        statusView.setText(TextUtils.isEmpty(lastAddresses) ? getText(R.string.hotswap_no_network) : lastAddresses);
    }

    /** True when the network's IPv4 addresses differ from those shown. */
    public boolean hasIpChanged(LinkProperties linkProperties) {
        final StringBuilder addresses = new StringBuilder();
        final List<String> shown = Arrays.asList(lastAddresses.split(", "));
        boolean changed = false;
        for (LinkAddress address : linkProperties.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                addresses.append(addresses.length() == 0 ? "" : ", ").append(address.getAddress().getHostAddress());
                changed |= !shown.contains(address.getAddress().getHostAddress());
            }
        }
        return changed || (addresses.length() == 0 && !lastAddresses.isEmpty());
    }

    public static String currentAddresses() {
        final StringBuilder addresses = new StringBuilder();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        addresses.append(addresses.length() == 0 ? "" : ", ").append(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addresses.toString();
    }

    /** Asks whether to delete the app at the list position. */
    public void showConfirmDialog(int position) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.hotswap_delete_app)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    try {
                        appListAdapter.deleteApp(position);
                    } catch (Exception e) {
                        showError(e);
                    }
                })
                .show();
    }
}
