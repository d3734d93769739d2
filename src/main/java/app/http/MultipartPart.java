/*
 * Holds one multipart body part, as text or bytes, together with its headers, and turns it into a
 * value for scripts. getValue returns the text, or else the bytes as an Int8Array from
 * ScriptConverters. When file storage is on and a directory is set, it instead writes the bytes to
 * a file that resolveTargetFile names in that directory, and returns only that file's name.
 */
package app.http;

import headers.HeaderValue;

import app.script.ScriptConverters;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MultipartPart {

    public final File directory;
    public final Map headers;
    public final String text;
    public final byte[] bytes;
    public final boolean storeInFile;

    public MultipartPart(File dir, Object data, Map headers, boolean fileMultipart) {

        this.directory = dir;
        // Null and unsupported data both leave text empty and bytes zero-length rather than null,
        // so getValue can test both fields directly.
        if (data == null) {
            this.text = "";
            this.bytes = new byte[0];
        } else if (data instanceof CharSequence) {
            this.text = data.toString();
            this.bytes = new byte[0];
        } else if (data instanceof byte[]) {
            this.text = "";
            this.bytes = (byte[]) data;
        } else {
            this.text = "";
            this.bytes = new byte[0];
        }

        // A null header map becomes an empty HashMap, so resolveTargetFile falls back to a random
        // name.
        this.headers = headers == null ? new HashMap() : headers;
        this.storeInFile = fileMultipart;
    }

    public final File newTempFile() {

        // Random UUID plus .bin, so parts without a filename get distinct names in the directory.
        return new File(this.directory, UUID.randomUUID().toString() + ".bin");
    }

    public Object getValue() throws IOException {

        if (!this.storeInFile || this.directory == null) {
            if (!TextUtils.isEmpty(this.text)) {
                return this.text;
            } else if (this.bytes.length > 0) {
                return ScriptConverters.bytesToInt8Array(this.bytes);
            } else {
                return "";
            }
        } else {
            // Only bytes are written in file mode, so a text part yields an empty file. An
            // existing file with the same name is truncated and overwritten.
            File targetFile = this.resolveTargetFile();
            FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
            try {
                fileOutputStream.write(this.bytes);
            } finally {
                Utils.closeQuietly(fileOutputStream);
            }

            return targetFile.getName();
        }
    }

    public final File resolveTargetFile() {

        if (this.headers.isEmpty()) {
            return this.newTempFile();
        } else {
            // The lookup uses the exact key Content-Disposition, and its value is expected to be a
            // list of strings.
            List contentDisposition = (List) this.headers.get("Content-Disposition");
            if (contentDisposition != null && !contentDisposition.isEmpty()) {
                // Use the first non-empty "filename" parameter found in the headers
                for (String str : (List<String>) contentDisposition) {
                    // For form-data; name="f"; filename="dir/a.txt" this gives dir/a.txt, which is
                    // stored as a.txt.
                    String fileName = HeaderValue.parse(str).getParameter("filename");
                    if (!TextUtils.isEmpty(fileName)) {
                        // Keep only the last path segment so the file stays inside the directory
                        return new File(this.directory, new File(fileName).getName());
                    }
                }

                return this.newTempFile();
            } else {
                return this.newTempFile();
            }
        }
    }

    public Map getHeaders() {

        return this.headers;
    }

    public Object getValueOrEmpty() {

        try {
            return this.getValue();
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
