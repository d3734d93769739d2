/*
 * Receives hotswap broadcast intents and routes each action to a handler that updates the
 * SetupActivity singleton: status text, current user, token and login results, and the state of
 * the download list. Every handler fetches SetupActivity.getInstance() again and does nothing when
 * it is null. The start and finish actions for app downloads switch the "downloading any app" flag
 * on the bound list rows through setDownloading. Exceptions from any handler, including
 * authorization errors, are passed to the activity's handleError.
 */
package com.pelvera.android.hotswap.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.hotswap.HotswapUtils;
import com.pelvera.android.hotswap.activities.SetupActivity;

import java.io.File;

import lombok.SneakyThrows;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenRequest;

import org.json.JSONObject;

import auth.ClientSecret;
import auth.TokenClient;

import adapters.DownloadAdapter;

import callbacks.AuthCallback;

import holders.DownloadViewHolder;

import util.JsonUtils;

@TargetApi(8)
public class SetupActivityMessagesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SetupActivity activity = SetupActivity.getInstance();

        if (activity == null) {
            return;
        }

        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            return;
        }

        try {
            switch (action) {
                case "com.pelvera.hotswap.intent.action.STATUS_CHANGE":
                    onStatusChange(extras);

                    break;

                case "com.pelvera.hotswap.intent.action.USER_CHANGED":
                    onUserChanged(extras);

                    break;

                case "com.pelvera.hotswap.intent.action.TOKEN_OBTAINED":
                    onTokenObtained();

                    break;

                case "com.pelvera.hotswap.intent.action.LOGGED_IN":
                    onLoggedIn(context, intent);

                    break;

                case "com.pelvera.hotswap.intent.action.LOGIN_CANCELLED":
                    onLoginCancelled(context, intent);

                    break;

                case "com.pelvera.hotswap.intent.action.APP_CHANGED":
                    onAppChanged(extras);

                    break;

                case "com.pelvera.hotswap.intent.action.APP_DOWNLOAD_STARTED":
                    onDownloadStarted(extras);

                    break;

                case "com.pelvera.hotswap.intent.action.APP_DOWNLOAD_FINISHED":
                    // Passing true here is inverted in setDownloading, so the visible rows are
                    // marked as no longer downloading.
                    setDownloading(true);

                    break;
            }

        } catch (Exception e) {
            // This also catches the checked AuthorizationException that parseAuthResponse throws
            // through @SneakyThrows.
            activity.handleError(e);
        }
    }

    public final void onTokenObtained() {
        SetupActivity activity = SetupActivity.getInstance();

        if (activity == null) {
            return;
        }

        activity.onTokenObtained();
    }

    /**
     * Needs an "app-root" File in the extras. "file" and "incomplete-download" (false when absent)
     * go to updateApp, and a returned position of -1 means no scroll.
     */
    public final void onAppChanged(Bundle extras) {
        SetupActivity activity = SetupActivity.getInstance();

        if (activity == null) {
            return;
        }

        if (extras == null) {
            return;
        }

        // A value that is not a File makes this cast throw; onReceive catches that and reports it.
        File downloaded = (File)extras.getSerializable("app-root");

        if (downloaded == null) {
            HotswapUtils.logMessage("Error, a new app added notification was received but no app name was specified. Cancelling notification.");

            return;
        }

        RecyclerView recyclerView = activity.getRecyclerView();
        DownloadAdapter downloadFragmentAdapter = activity.getDownloadAdapter();

        if ((recyclerView != null) && (downloadFragmentAdapter != null)) {
            File file = (File)extras.getSerializable("file");
            boolean incompleteDownload = extras.getBoolean("incomplete-download");

            int newItemPosition = downloadFragmentAdapter.updateApp(downloaded, file, incompleteDownload);

            if (newItemPosition != -1) {
                recyclerView.smoothScrollToPosition(newItemPosition);
            }
        }
    }

    /**
     * The activity is notified before its list is updated; after that, every bound row is marked
     * as downloading through setDownloading(false).
     */
    public final void onDownloadStarted(Bundle extras) {
        SetupActivity activity = SetupActivity.getInstance();

        if (activity == null) {
            return;
        }

        if (extras == null) {
            return;
        }

        File downloading = (File)extras.getSerializable("app-root");

        if (downloading == null) {
            HotswapUtils.logMessage("Error, a download started notification was received but no app name was specified. Cancelling notification.");

            return;
        }

        activity.notifyDownloadStarted();

        RecyclerView recyclerView = activity.getRecyclerView();
        DownloadAdapter downloadFragmentAdapter = activity.getDownloadAdapter();

        if ((recyclerView != null) && (downloadFragmentAdapter != null)) {
            int newItemPosition = downloadFragmentAdapter.markDownloadStarted(downloading);

            if (newItemPosition != -1) {
                recyclerView.smoothScrollToPosition(newItemPosition);
            }
        }

        setDownloading(false);
    }

    /**
     * parseAuthResponse throws on an error intent or a missing response. On success, a token
     * exchange request is issued with AuthCallback, and a login response with "logout-pending" set
     * to false is stored.
     */
    public final void onLoggedIn(Context context, Intent intent) {
        if (SetupActivity.getInstance() == null) {
            return;
        }

        if (intent == null) {
            return;
        }

        // The application context is given to TokenClient and AuthCallback instead of the
        // receiver's context.
        Context appContext = context.getApplicationContext();
        AuthorizationResponse response = parseAuthResponse(intent);
        ClientSecret clientSecret = new ClientSecret("CLIENT_SECRET_PLACEHOLDER");
        TokenRequest tokenRequest = response.createTokenExchangeRequest();

        TokenClient tokenClient = new TokenClient(appContext);

        tokenClient.performTokenRequest(tokenRequest, clientSecret, new AuthCallback(appContext));

        JSONObject loginResponse = new JSONObject();
        JsonUtils.put(loginResponse, "logout-pending", false);

        HotswapUtils.setLoginResponse(appContext, loginResponse);
    }

    @SneakyThrows
    public final AuthorizationResponse parseAuthResponse(Intent intent) {
        if (intent == null) {
            throw new IllegalStateException("Empty authorization intent");
        }

        AuthorizationException exception = AuthorizationException.fromIntent(intent);

        if (exception != null) {
            throw exception;
        }

        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);

        if (response == null) {
            throw new IllegalStateException("Empty authorization response object");
        }

        return response;
    }

    /**
     * When a logout is pending, the stored login response is {"logout-pending": true}; otherwise
     * null is stored.
     */
    public final void onLoginCancelled(Context context, Intent intent) {
        if (SetupActivity.getInstance() == null) {
            return;
        }

        if (intent == null) {
            return;
        }

        JSONObject loginResponse = null;

        if (HotswapUtils.isLogoutPending(context)) {
            loginResponse = new JSONObject();
            JsonUtils.put(loginResponse, "logout-pending", true);
        }

        HotswapUtils.setLoginResponse(context, loginResponse);
    }

    /**
     * The flag is inverted: false marks rows as "downloading any app", and true clears that mark.
     * Only rows with a bound view holder are updated, because off-screen positions return null and
     * are skipped.
     */
    public final void setDownloading(boolean downloading) {
        SetupActivity activity = SetupActivity.getInstance();

        if (activity == null) {
            return;
        }

        RecyclerView recyclerView = activity.getRecyclerView();
        DownloadAdapter downloadFragmentAdapter = activity.getDownloadAdapter();

        if ((recyclerView == null) || (downloadFragmentAdapter == null)) {
            return;
        }

        int items = downloadFragmentAdapter.getItemCount();

        for (int i = 0; i < items; i++) {
            DownloadViewHolder holder = (DownloadViewHolder)recyclerView.findViewHolderForAdapterPosition(i);

            if (holder != null) {
                holder.getAppView().setIsDownloadingAnyApp(!downloading);
            }
        }
    }

    /**
     * Acts on the runtime type of "status": a CharSequence becomes text, a Throwable is sent with
     * "data", an Integer is used as a resource id, any other non-null value goes through
     * toString(), and null is ignored.
     */
    public final void onStatusChange(Bundle extras) {
        SetupActivity activity = SetupActivity.getInstance();

        if (activity == null) {
            return;
        }

        if (extras == null) {
            return;
        }

        Object message = extras.get("status");
        Object data = extras.get("data");

        if (message instanceof CharSequence) {
            activity.setStatusMessage((CharSequence)message);

        } else if (message instanceof Throwable) {
            activity.setStatusError((Throwable)message, data);

        } else if (message instanceof Integer) {
            activity.setStatusResource((int)message);

        } else if (message != null) {
            activity.setStatusMessage(message.toString());
        }
    }

    public final void onUserChanged(Bundle extras) {
        SetupActivity activity = SetupActivity.getInstance();

        if (activity == null) {
            return;
        }

        if (extras == null) {
            return;
        }

        // A missing "user" extra reaches setUser as null.
        activity.setUser(extras.getString("user"));
    }
}
