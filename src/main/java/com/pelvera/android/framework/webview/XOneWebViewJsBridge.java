/*
 * Bridges a web page's JavaScript to the app. Messages the page sends are parsed and delivered to
 * the data object's "onwebviewmessage" callback for the bound property, and blob data is handed to
 * the web view's download listener. The callback is looked up once, in the constructor.
 */
package com.pelvera.android.framework.webview;

import app.events.BindingList;

import app.script.ScriptConverters;

import app.voice.WebDownloadListener;

import app.data.KeyValue;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnWebViewMessage;
import com.pelvera.interfaces.IXoneObject;

import util.JsonUtils;
import utils.NumberUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XOneWebViewJsBridge {
    public final XoneBaseActivity activity;
    public final XOneWebView webView;
    public final BindingList eventCallback;
    public final IXoneObject dataObject;
    public final String propName;

    /**
     * Tries the formats in a fixed order: JSON object, then JSON array, then number, and otherwise
     * returns the text unchanged. For example, "{\"a\":1}" becomes a script object, "[1,2]" a
     * script array, "42" the Double 42.0, and "hi" stays a string.
     */
    public static Object parseMessageValue(String message) {
        if (message == null) {
            return null;
        }

        final JSONObject jsonObject = JsonUtils.parseJsonObject(message);
        if (jsonObject != null) {
            return ScriptConverters.jsonToScriptObject(jsonObject);
        }

        final JSONArray jsonArray = JsonUtils.parseJsonArray(message);
        if (jsonArray != null) {
            return ScriptConverters.jsonArrayToScript(jsonArray);
        }

        final Double number = NumberUtils.parseDouble(message, null);
        if (number != null) {
            return number;
        }

        return message;
    }

    public XOneWebViewJsBridge(XOneWebView webView, XoneBaseActivity activity, IXoneObject dataObject, String propName) {
        this.webView = webView;
        this.activity = activity;
        this.dataObject = dataObject;
        this.propName = propName;
        // Null when no handler is defined at construction; sendMessage then drops every message.
        this.eventCallback = dataObject.getEventCallback("onwebviewmessage", propName);
    }

    /**
     * Callable from page JavaScript. The parsed value is wrapped in an event passed under the key
     * "e". Running on the serial executor keeps handlers in the order the messages arrived.
     */
    @JavascriptInterface
    @Keep
    public void sendMessage(String message) {
        if (eventCallback == null) {
            return;
        }

        Object value = parseMessageValue(message);
        EventOnWebViewMessage event = new EventOnWebViewMessage(dataObject.getOwnerApp(), dataObject, propName, value);
        Object[] params = new Object[] { new KeyValue("e", event) };

        (new EventCallbackAsyncTask(activity, dataObject, activity.getHandler(), eventCallback, params, null, null)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Callable from page JavaScript. Empty data, a missing web view or a missing download listener
     * each make it return without doing anything.
     */
    @JavascriptInterface
    @Keep
    public void onDataBlobReceived(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }

        if (webView == null) {
            return;
        }
        WebDownloadListener downloadListener = webView.getDownloadListener();
        if (downloadListener == null) {
            return;
        }
        downloadListener.handleDataBlob(data);
    }
}
