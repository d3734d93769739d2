package transfer;

/**
 * Told when a download ends: the error (null on success), the server's answer (null when none
 * came) and the downloaded file.
 */
public interface DownloadListener {
    /** Told when the server has answered and the body starts to arrive. */
    default void onStart(DownloadResponse response) {
    }

    void onCompleted(Exception e, DownloadResponse response, Object value);

    default void onProgress(DownloadResponse response, long bytesReceived, long bytesTotal) {
    }
}
