package dnie;

import reader.DnieReadData;

/**
 * Told how a reading of the ID card goes: progress, the data read, or the error that ended it.
 */
public interface DnieCallback {
    void onDnieRead(DnieReadData data);

    void onDnieReadError(Exception e);

    void onProgressUpdated(int progress, String message);
}
