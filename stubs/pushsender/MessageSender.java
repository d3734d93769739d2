package pushsender;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push server library's sender: posts the message as JSON (registration_ids,
 * data, priority) with "Authorization: key=..." to the message's address when it is an http(s)
 * URL, else to the push service's send endpoint, and reads one result per token from the
 * answer's "results". send() tries again, up to the given retries, while sending fails.
 */
public final class MessageSender {
    private static final String SEND_ENDPOINT = "https://fcm.googleapis.com/fcm/send";

    private final String apiKey;

    public MessageSender(String apiKey) {
        this.apiKey = apiKey;
    }

    public SendResult send(Message2 message, List<String> tokens, int retries) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                return sendNoRetry(message, tokens);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    public SendResult sendNoRetry(Message2 message, List<String> tokens) throws IOException {
        final String to = message.getTo();
        final String address = to != null && (to.startsWith("http://") || to.startsWith("https://")) ? to : SEND_ENDPOINT;
        try {
            final JSONObject body = new JSONObject();
            body.put("registration_ids", new JSONArray(tokens));
            final JSONObject data = new JSONObject();
            for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
            body.put("data", data);
            if (message.getPriority() != null) {
                body.put("priority", message.getPriority());
            }

            final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "key=" + apiKey);
                final OutputStream output = connection.getOutputStream();
                try {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    output.close();
                }
                final int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Push server answered HTTP " + status);
                }
                final JSONArray results = new JSONObject(read(connection.getInputStream())).optJSONArray("results");
                final List<SendResultItem> items = new ArrayList<SendResultItem>();
                for (int i = 0; results != null && i < results.length(); i++) {
                    final JSONObject result = results.getJSONObject(i);
                    items.add(new SendResultItem(result.optString("message_id", null), result.optString("error", null)));
                }
                return new SendResult(items);
            } finally {
                connection.disconnect();
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static String read(InputStream input) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }
}
