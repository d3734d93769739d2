package helpers;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Base64 text of files, for fields that embed their picture instead of naming its file.
 */
public final class Base64Utils {

    private Base64Utils() {
    }

    /** The file's bytes as Base64 text, on one line. */
    public static String encodeFile(File file) throws IOException {
        return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
    }
}
