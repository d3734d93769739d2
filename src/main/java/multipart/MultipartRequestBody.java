/*
 * Parts are kept in order as name and value pairs; the value is text for a field or a File for a
 * file. writeTo streams each part after a boundary line and ends with the closing boundary. The
 * content type must come from the same instance, because it carries this instance's boundary.
 */
package multipart;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data body: text fields and files, written in the order they were added.
 */
public class MultipartRequestBody {
    /**
     * Each body gets its own random boundary, with the UUID's dashes removed, so the boundary is
     * unlikely to appear inside any part's content.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final List<Object[]> parts = new ArrayList<Object[]>();

    public void addField(String name, String value) {
        parts.add(new Object[]{name, value});
    }

    public void addFile(String name, File file) {
        parts.add(new Object[]{name, file});
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeTo(OutputStream output) throws IOException {
        for (Object[] part : parts) {
            final String name = (String) part[0];
            final StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
            if (part[1] instanceof File) {
                final File file = (File) part[1];
                head.append("Content-Disposition: form-data; name=\"").append(name)
                        .append("\"; filename=\"").append(file.getName()).append("\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n\r\n");
                output.write(head.toString().getBytes(StandardCharsets.UTF_8));
                try (InputStream input = new FileInputStream(file)) {
                    Utils.copyStream(input, output);
                }
            } else {
                head.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                        .append(part[1] == null ? "" : part[1].toString());
                output.write(head.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Ends each part's content. For example, field a=1 becomes "--" plus the boundary, the
            // disposition line, a blank line, then "1" and this CRLF.
            output.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
