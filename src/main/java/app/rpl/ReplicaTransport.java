/*
 * A single shared instance that moves replica messages and files for the replication code.
 * setListener must be called before readBytes or exists, since both read the stored settings.
 * readBytes passes each message to the socket transport's HTTP path. exists fetches the named file
 * from the broker into the given local File and waits for the download to finish, so it blocks the
 * calling thread.
 */
package app.rpl;

import android.net.Uri;
import android.text.TextUtils;

import app.files.ServerSettings;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.license.AppDescriptor;
import app.license.ReplicaLog;

import data.EncodedData;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import transfer.DownloadListener;
import transfer.DownloadResponse;
import ws.rpc.EncryptedFileStore;

/**
 * The HTTP file broker: files are fetched from the broker's file address with the broker key,
 * and replica messages go through the HTTP path of the TCP transport.
 */
public final class ReplicaTransport implements EncryptedFileStore {
    public static ReplicaTransport instance;

    public AppDescriptor settings;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ReplicaTransport getInstance() {
        if (instance == null) {
            instance = new ReplicaTransport();
        }
        return instance;
    }

    @Override
    public void setListener(AppDescriptor settings) {
        this.settings = settings;
    }

    @Override
    public EncodedData readBytes(byte[] bytes) {
        final RplSocketTransport transport = RplSocketTransport.getInstance();
        // The socket transport is also a shared instance, so these settings are applied to it
        // again on every call.
        transport.setListener(settings);
        return transport.sendHttp(bytes);
    }

    /** Downloads the file from the broker; true when the broker answered 2xx and the file is there. */
    @Override
    public boolean exists(File file) {
        final ServerSettings broker = settings.getRemoteOptions();
        // The broker's mapped file address wins over the app's file download address; with
        // neither, no request is made and the result is false.
        final String base = TextUtils.isEmpty(broker.getMappedFileUrl()) ? settings.getFileDownloadUrl() : broker.getMappedFileUrl();
        if (TextUtils.isEmpty(base)) {
            return false;
        }
        // Only the file's name is sent, without its directory, along with the license, e.g.
        // ?file=data.db&license=....
        final Uri uri = Uri.parse(base).buildUpon()
                .appendQueryParameter("file", file.getName())
                .appendQueryParameter("license", settings.getLicense())
                .build();
        // The download callback fills this reference, and the waiting thread reads it after get
        // returns.
        final AtomicReference<DownloadResponse> answer = new AtomicReference<DownloadResponse>();
        try {
            HttpClient.getInstance().downloadFile(new HttpRequest(uri).setHeader("X-Broker-Key", broker.getKey()), file,
                    new DownloadListener() {
                        @Override
                        public void onCompleted(Exception e, DownloadResponse response, Object value) {
                            answer.set(response);
                        }
                    }).get();
        } catch (Exception e) {
            // Any failure while starting or waiting for the download is logged and reported as
            // false.
            ReplicaLog.logException(" *** RPLFILE: Broker download failed", e);
            return false;
        }
        final DownloadResponse response = answer.get();
        // A null response, a status outside 200 to 299, or a download that left no file all give
        // false; the callback's exception argument is not checked.
        return response != null && response.getStatusCode() >= 200 && response.getStatusCode() < 300 && file.exists();
    }
}
