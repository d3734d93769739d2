package download;

/**
 * Told how a tile download goes: the tile count at the start, progress, and the end.
 */
public interface TileDownloadCallback {

    void onStarted(int totalPoints);

    void onProgress(int total, int downloaded, int cached, int errors);

    void onCompleted(int validPoints);
}
