package app.hotswap;

import activitysupport.AppContext;
import activitysupport.NetworkHelper;
import activitysupport.RequestClient;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import app.debugger.DebugBridge;
import app.download.DownloadAllFilesThread;
import app.response.BaseResponse;
import app.response.ExtrasResponse;
import app.response.StateResponse;
import app.webcommand.JsonCommand;

import com.pelvera.android.framework.mainEntry;

import debug.protocol.DebugAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the commands that reach the hotswap server (HotswapServer) from its WebSocket
 * client or from a setup push message, and opens the apps that the setup screen or a
 * notification names. A command is a JSON object whose "command" names it:
 * "DF" downloads the files of an app: the command is posted to its "url", whose answer lists the
 * files, and DownloadAllFilesThread fetches them from "urlDF" (mergeJson); "debug" goes to the
 * script debugger.
 */
public final class HotswapCommandHandler implements NetworkHelper {
    public final AppContext app;
    public DebugBridge debugHandler;
    public boolean debugMode;
    public int retryCount;
    public String userId;

    public HotswapCommandHandler(AppContext app) {
        this.app = app;
    }

    public DebugBridge getDebugHandler() {
        if (debugHandler == null) {
            debugHandler = new DebugBridge(app);
        }
        return debugHandler;
    }

    /** True while the hotswap server runs. */
    @Override
    public boolean isEnabled() {
        final RequestClient server = app.getServer();
        return server != null && server.isSecure();
    }

    /** The answer to a download command arrived: its files are fetched on their own thread. */
    @Override
    public void mergeJson(JSONObject request, JSONObject response) {
        new DownloadAllFilesThread(app, request, response).start();
    }

    /** "key=value" as a pair; text without "=" is the value of the default key. */
    @Override
    public Pair splitKeyValue(String input, String defaultKey) {
        final int separator = input.indexOf('=');
        if (separator < 0) {
            return new Pair(defaultKey, input);
        }
        return new Pair(input.substring(0, separator), input.substring(separator + 1));
    }

    @Override
    public JsonCommand createPayload(JSONObject existingConfig) {
        return new ExtrasResponse(existingConfig);
    }

    @Override
    public JsonCommand fetchConfig(JSONObject existingConfig) {
        return createPayload(existingConfig);
    }

    /** Carries out the command; the answer (null when it comes later) goes back to the client. */
    @Override
    public BaseResponse fetchSettings(JSONObject command) {
        try {
            final String name = command.getString("command");
            switch (name) {
                case "DF":
                    app.getServer().submit(command, command.getString("url"));
                    return null;
                case "debug":
                    final String action = command.getString("action");
                    return getDebugHandler().dispatch(command, DebugAction.valueOf(action.substring(0, 1).toUpperCase() + action.substring(1)));
                default:
                    throw new IllegalArgumentException("Unknown hotswap command " + name);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void reportFailure(Throwable throwable) {
        app.getServer().dispatch(new BaseResponse(throwable));
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Opens the app of that name, as from a notification of the server. */
    @Override
    public void dispatch(String appName) {
        final Intent intent = new Intent((Context) app, mainEntry.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appname", appName);
        ((Context) app).startActivity(intent);
    }

    /** Opens the app that the setup screen's list names under "appName". */
    @Override
    public void selectApp(JSONObject app) {
        final String appName = app.optString("appName");
        if (TextUtils.isEmpty(appName)) {
            throw new IllegalArgumentException("No app name to open");
        }
        dispatch(appName);
    }

    /** Tells the client the state of a command, e.g. "DF" "end" once an app's files are in. */
    @Override
    public void sendStatus(String code, String status) {
        app.getServer().dispatch(new StateResponse(new Pair(code, status)));
    }
}
