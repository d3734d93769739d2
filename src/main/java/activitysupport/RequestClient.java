/*
 * Client for requests: it reports queue and activity state, finds free ports, starts and stops,
 * and sends JSON events, uploads and requests whose results come back as Futures or through
 * callbacks. start, stop and the with-handler methods return a RequestClient, so calls can be
 * chained.
 */
package activitysupport;

import android.net.Uri;

import app.webcommand.JsonCommand;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

public interface RequestClient {

    boolean isBusy();

    int getQueueSize();

    int getActiveCount();

    boolean isSecure();

    int findFreePort(int defaultPort);

    boolean isPortFree(int port);

    RequestClient stop();

    RequestClient start();


    NetworkHelper getImplementation();



    Future submit(JSONObject eventLog, String eventName);

    Future upload(List chunks, Uri endpoint, File payload, File responseFile, long totalSize) throws IOException;

    void sendRequest(String url, JSONObject outcallData, ErrorCallback errorCallback);


    RequestClient withSuccessHandler(JsonCommand onSuccess);

    RequestClient withErrorHandler(JsonCommand onError);

    /**
     * Receives both the exception and the JSON response of a failed request.
     */
    interface ErrorCallback {
        void onError(Exception ex, JSONObject jsonResponse);
    }

    /** Sends a reply to the connected client. */
    void dispatch(app.response.BaseResponse response);
}
