/*
 * Sends a request byte array to replica hosts listed in the settings and returns the decoded reply
 * as EncodedData. readBytes walks the host list over TCP through connectSocket, starting at the
 * index saved in the settings' replica state. When it meets an http: or https: entry, or no TCP
 * host connects, it hands the same bytes to sendHttp, which walks the list through
 * openHttpConnection and POSTs them. An empty reply moves on to the next host, a non-empty one is
 * decoded and its host index saved as the replica state, and a failure resets that state to 0.
 * setListener must run before readBytes, since both transfer paths read settings without a null
 * check.
 */
package app.rpl;

import app.license.AppDescriptor;
import app.license.ReplicaLog;

import android.net.TrafficStats;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.common.HttpStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import ws.rpc.EncryptedFileStore;

import data.EncodedData;

public final class RplSocketTransport implements EncryptedFileStore {

    /**
     * Supplies the host list, the port, the connect timeout, the replica state index and the
     * context used for error reporting; it stays null until setListener runs.
     */
    public AppDescriptor settings;

    /**
     * Created lazily by getInstance on first use.
     */
    public static RplSocketTransport instance = null;

    /**
     * Tags traffic from the calling thread with a fixed TrafficStats tag; it is called just before
     * each connect attempt, and failures are only printed.
     */
    public static void enableTrafficStats() {
        try {
            TrafficStats.setThreadStatsTag(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static RplSocketTransport getInstance() {
        if (instance == null) {
            instance = new RplSocketTransport();
        }
        return instance;
    }

    @Override
    public void setListener(AppDescriptor listener) {
        settings = listener;
    }

    @Override
    public EncodedData readBytes(byte[] bytes) {
        EncodedData encodedData = null;
        Socket socket = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            ReplicaLog.logDebug(" *** RPL: Initiating data transfer (TCP).");
            // Starts at the host index saved after the last successful transfer, so the host that
            // worked last time is tried first.
            AtomicInteger nextHost = new AtomicInteger(settings.getReplicaState());
            encodedData = new EncodedData();

            // Each pass connects to the next reachable host; an empty reply closes that socket and
            // advances the index, so connectSocket resumes after it.
            for (boolean next = true; next; ) {
                socket = connectSocket(nextHost);

                if (null == socket) {
                    // No TCP host left, fall back to the HTTP transport
                    encodedData = sendHttp(bytes);
                    return encodedData;
                } else {
                    output = socket.getOutputStream();
                    input = socket.getInputStream();

                    output.write(bytes, 0, bytes.length);

                    // When isSupportBes is true, readResponse stops at the first chunk shorter
                    // than 2048 bytes without waiting for the peer to close; otherwise the whole
                    // stream is read until end of stream.
                    ByteArrayOutputStream baos =
                            settings.isSupportBes() ? readResponse(input) : readStream(input);

                    try {
                        if (baos.size() > 0) {
                            try {
                                // The index is saved before decoding; if decoding throws, the
                                // state is reset to 0 and null is returned, and no further host is
                                // tried.
                                settings.setReplicaState(nextHost.get());
                                encodedData.loadFromStream(baos, true, settings);
                            } catch (Exception ex) {
                                encodedData = null;
                                settings.setReplicaState(0);

                                ReplicaLog.updateWidgetWithError(settings.getContext(), ex);
                                ReplicaLog.logThrowable(ex);
                            }
                            next = false;
                        } else {
                            Utils.closeStreams(output, input);
                            Utils.closeSocket(socket);
                            // Example: with hosts [a, b] and an empty reply from a, the index goes
                            // from 0 to 1 and b is tried on the next pass.
                            nextHost.incrementAndGet();
                        }
                    } finally {
                        Utils.closeQuietly(baos);
                    }
                }
            }
            ReplicaLog.logDebug(" *** RPL: Data transfer OK.");
        } catch (Exception ex) {
            // An I/O failure on the connected host ends the whole call with null, resetting the
            // stored index to 0, rather than trying the next host.
            encodedData = null;
            settings.setReplicaState(0);
            ReplicaLog.updateWidgetWithError(settings.getContext(), ex);
            ReplicaLog.logThrowable(ex);
        } finally {
            // Also runs on the early return to sendHttp, closing whatever the last pass left open.
            Utils.closeStreams(output, input);
            Utils.closeSocket(socket);
        }
        return encodedData;
    }

    /**
     * Copies the stream into memory in 2048-byte reads until read returns -1, so it blocks until
     * the peer closes the stream or a read timeout throws.
     */
    public final ByteArrayOutputStream readStream(final InputStream stream) throws IOException {
        int len;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        for (; ; ) {
            if (-1 == (len = stream.read(buf))) {
                break;
            }
            baos.write(buf, 0, len);
        }
        return baos;
    }

    // Reads until a chunk shorter than the buffer arrives; a connection reset on the first read is tolerated
    public final ByteArrayOutputStream readResponse(final InputStream stream) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buf = new byte[2048];
        int len = 0;
        try {
            // The first read is handled apart so that an IOException whose message contains
            // ECONNRESET counts as an empty reply, leaving len at 0.
            len = stream.read(buf);
            if (len > 0) {
                baos.write(buf, 0, len);
            }
        } catch (IOException ex) {
            final String msg = ex.getMessage();
            if (TextUtils.isEmpty(msg) || !msg.contains("ECONNRESET")) {
                throw ex;
            }
        }
        // Example: a first read of 700 bytes ends the reply, while exactly 2048 bytes means more
        // may follow; a first read of 0 or -1 returns an empty buffer.
        if (isLastChunk(len)) {
            return baos;
        }

        int chunk;
        // Later reads let every IOException propagate; a reply whose length is an exact multiple
        // of 2048 ends only when the peer closes the stream.
        for (; ; ) {
            if (-1 == (chunk = stream.read(buf))) {
                break;
            }

            baos.write(buf, 0, chunk);

            if (isLastChunk(chunk)) {
                break;
            }
        }

        return baos;
    }

    /**
     * True for any size below the 2048-byte buffer, including 0 and -1.
     */
    public final boolean isLastChunk(int sz) {
        return sz < 2048;
    }

    /**
     * Returns the first socket that connects, trying entries from the index in nextHost onward and
     * recording the winner's index there; entries are used as host names, getColumnCount as the
     * port and getRowCount as seconds of connect timeout.
     */
    public final Socket connectSocket(AtomicInteger nextHost) {
        Socket socket = null;
        String[] urls = settings.getColumnNames();
        int start = nextHost.get();
        // An index at or past the end means no TCP host remains, which makes readBytes fall back
        // to HTTP.
        if (start >= urls.length) {
            return null;
        }
        for (int i = start; i < urls.length; i++) {
            try {
                // An http(s) address is served by the HTTP transport
                if (urls[i].startsWith("http:") || urls[i].startsWith("https:")) {
                    // The index is left on the http entry, but sendHttp starts from the stored
                    // replica state, not from this counter.
                    nextHost.set(i);
                    return null;
                }

                socket = new Socket();
                enableTrafficStats();
                // Reads block for at most 60 seconds; the connect timeout is separate and in
                // milliseconds, e.g. 15 from getRowCount gives 15000 ms.
                socket.setSoTimeout(60000);
                socket.connect(new InetSocketAddress(urls[i], settings.getColumnCount()), settings.getRowCount() * 1000);

                ReplicaLog.logDebug(" *** RPL: Hostname " + urls[i] + " connected.");
                nextHost.set(i);
                break;
            } catch (Exception ex) {
                ReplicaLog.updateWidgetWithError(settings.getContext(), ex);
                ReplicaLog.logException("Error: Hostname: " + urls[i], ex);
                // A failed host is logged and skipped, and the loop goes on with the next entry.
                Utils.closeSocket(socket);
                socket = null;
            }
        }

        // When every host failed, nextHost is reset to 0.
        nextHost.set(null == socket ? 0 : nextHost.get());

        return socket;
    }

    /**
     * Returns a connection for the first http: or https: entry at or after nextHost, with the
     * status path appended; non-HTTP entries are skipped without logging, and openConnection does
     * not yet contact the server, so connection errors surface later in sendHttp.
     */
    public final HttpURLConnection openHttpConnection(String[] urls, AtomicInteger nextHost) {
        HttpURLConnection conn = null;
        int start = nextHost.get();

        if (start >= urls.length) {
            return null;
        }

        for (int i = start; i < urls.length; i++) {
            try {
                if (urls[i].startsWith("http:") || urls[i].startsWith("https:")) {
                    URL url = new URL(urls[i] + "/rsproxy/get_status.aspx");
                    if (null != (conn = (HttpURLConnection) url.openConnection())) {
                        nextHost.set(i);
                        break;
                    }
                }
            } catch (Exception ex) {
                ReplicaLog.updateWidgetWithError(settings.getContext(), ex);
                ReplicaLog.logException("Error: Hostname " + urls[i], ex);
            }
        }

        // Reset to 0 when no HTTP entry is found.
        nextHost.set(null == conn ? 0 : nextHost.get());

        return conn;
    }

    /**
     * POSTs the bytes to the chosen HTTP host and decodes the body as readBytes does; a host
     * returning an empty body is skipped by advancing the index.
     */
    public final EncodedData sendHttp(byte[] bytes) {
        EncodedData encodedData = null;
        HttpURLConnection conn = null;
        OutputStream output = null;
        InputStream input = null;
        String[] urls = settings.getColumnNames();
        try {
            ReplicaLog.logDebug(" *** RPL: Initiating data transfer.");
            AtomicInteger nextHost = new AtomicInteger(settings.getReplicaState());
            encodedData = new EncodedData();
            for (boolean next = true; next; ) {
                conn = openHttpConnection(urls, nextHost);
                if (null == conn) {
                    // No HTTP entry remains, so null is returned without resetting the stored
                    // state.
                    return null;
                }
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                Utils.setUserAgent(settings.getContext(), conn);
                conn.setRequestProperty("Content-Language", "es");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setDefaultUseCaches(false);
                conn.setConnectTimeout(60000);
                // content-length is set from the array size; the body is written in one call and
                // flushed before the status is read.
                conn.setRequestProperty("content-length", String.valueOf(bytes.length));
                conn.setRequestProperty("content-type", "binary/rcmd");
                output = conn.getOutputStream();
                final DataOutputStream stream = new DataOutputStream(output);

                stream.write(bytes, 0, bytes.length);
                stream.flush();

                // Any status other than 200 throws, which ends the call in the outer catch with
                // null and state 0 instead of trying the next host.
                int respcode = conn.getResponseCode();
                if (respcode != 200) {
                    final String respmsg = HttpStatus.getDescription(respcode);
                    throw new IOException("Connection error, server returned HTTP status code " + respcode + " " + respmsg);
                }

                input = conn.getInputStream();

                ByteArrayOutputStream baos = readStream(input);
                try {
                    if (baos.size() > 0) {
                        try {
                            settings.setReplicaState(nextHost.get());
                            encodedData.loadFromStream(baos, true, settings);
                        } catch (Exception ex) {
                            encodedData = null;
                            settings.setReplicaState(0);

                            ReplicaLog.updateWidgetWithError(settings.getContext(), ex);
                            ReplicaLog.logThrowable(ex);
                        }
                        next = false;
                    } else {
                        // The finally below closes this connection before the next pass opens
                        // another.
                        nextHost.incrementAndGet();
                    }
                } finally {
                    Utils.closeQuietly(baos);
                    Utils.closeStreams(input, output);
                    conn.disconnect();
                }
            }
            ReplicaLog.logDebug(" *** RPL: Data transfer OK.");
        } catch (Exception ex) {
            encodedData = null;
            settings.setReplicaState(0);
            ReplicaLog.updateWidgetWithError(settings.getContext(), ex);
            ReplicaLog.logThrowable(ex);
        } finally {
            // Repeats the closes for the exception path, where the inner finally may not have run.
            Utils.closeStreams(output, input);
            Utils.disconnectQuietly(conn);
        }

        return encodedData;
    }

    @Override
    public boolean exists(File file) {
        // Always false for this transport; only the WebSocket transport implements file fetching.
        return false;
    }
}
