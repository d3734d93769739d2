/*
 * Listens for a download and passes its outcome to a RequestClient.ErrorCallback through
 * HotswapServer.dispatchCallback. Start and progress events use the interface defaults.
 */
package app.callback;

import transfer.DownloadListener;
import transfer.DownloadResponse;

import activitysupport.RequestClient;

import org.json.JSONObject;

public final class RequestCallback implements DownloadListener {

    public final RequestClient.ErrorCallback listener;

    public RequestCallback(RequestClient.ErrorCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onProgress(DownloadResponse response, long i, long j) {
        DownloadListener.super.onProgress(response, i, j);
    }

    @Override
    public void onStart(DownloadResponse response) {
        DownloadListener.super.onStart(response);
    }

    @Override
    public final void onCompleted(Exception ex, DownloadResponse downloadResponse, Object callbackData) {

        // The cast throws ClassCastException unless callbackData is a JSONObject or null.
        HotswapServer.dispatchCallback(listener, ex, downloadResponse, (JSONObject) callbackData);
    }
}
