/*
 * Listens for a download and, when it completes, hands the owner, the stored JSON, the error and
 * the response to HotswapServer.forwardResponse. Start and progress events fall through to the
 * interface defaults.
 */
package app.callback;

import transfer.DownloadListener;
import transfer.DownloadResponse;

import org.json.JSONObject;

public final class JsonCallback implements DownloadListener {

    public final HotswapServer owner;
    public final JSONObject json;

    public JsonCallback(HotswapServer owner, JSONObject json) {

        this.owner = owner;
        this.json = json;
    }

    @Override
    public void onProgress(DownloadResponse response, long fileSize, long offset) {
        DownloadListener.super.onProgress(response, fileSize, offset);
    }

    @Override
    public void onStart(DownloadResponse response) {
        DownloadListener.super.onStart(response);
    }

    @Override
    public final void onCompleted(Exception ex, DownloadResponse response, Object callbackData) {

        // callbackData must be a JSONObject or null, or the cast throws ClassCastException.
        HotswapServer.forwardResponse(owner, json, ex, response, (JSONObject) callbackData);
    }
}
