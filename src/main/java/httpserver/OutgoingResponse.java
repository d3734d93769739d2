/*
 * Writes an HTTP/1.1 answer straight to the client's output stream. writeHead builds the status
 * line, the content type and length, a Connection: close line and then each header added through
 * getHeaders, and it marks the answer sent. sendHtml and sendFile each write a head and then a
 * body. end, called last, writes an empty 404 only when neither of them ran. Headers must be added
 * before a send call, because the head is written once, at the start of that call.
 */
package httpserver;

import httpclient.ResponseHeaders;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The hotswap server's answer to one request: an HTML page or a file, with the headers set
 * before it; the connection is closed after it.
 */
public final class OutgoingResponse {
    public final OutputStream output;
    public final ResponseHeaders headers = new ResponseHeaders();
    /**
     * This is set at the start of writeHead, so a head that then failed to write still counts as
     * sent, and end will not write a second one.
     */
    public boolean sent;

    public OutgoingResponse(OutputStream output) {
        this.output = output;
    }

    public ResponseHeaders getHeaders() {
        return headers;
    }

    public void sendHtml(String html) {
        // The text is encoded first so that Content-Length counts bytes, not chars: "é" is one
        // char but two UTF-8 bytes.
        final byte[] body = html.getBytes(StandardCharsets.UTF_8);
        try {
            writeHead(200, "OK", "text/html; charset=UTF-8", body.length);
            output.write(body);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendFile(File file) {
        try {
            // For a missing file, length() gives 0 and the head still goes out; opening the file
            // then throws, and that exception is caught and printed below.
            writeHead(200, "OK", "application/octet-stream", file.length());
            try (InputStream input = new FileInputStream(file)) {
                Utils.copyStream(input, output);
            }
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Answers 404 when the handler sent nothing. */
    public void end() {
        if (!sent) {
            try {
                writeHead(404, "Not Found", "text/plain", 0);
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeHead(int status, String reason, String contentType, long length) throws IOException {
        sent = true;
        final StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Connection: close\r\n");
        for (Map.Entry<String, String> header : headers.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // The head is written as ISO-8859-1, one byte per char, and ends with the blank line that
        // separates it from the body.
        output.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
