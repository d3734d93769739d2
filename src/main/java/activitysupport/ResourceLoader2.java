/*
 * Reads a named file as a stream or as text, each call taking the same isXoneFsFile flag.
 */
package activitysupport;

import java.io.InputStream;

public interface ResourceLoader2 {
    InputStream openAsset(String fileName, boolean isXoneFsFile);

    String loadText(String fileName, boolean isXoneFsFile);
}
