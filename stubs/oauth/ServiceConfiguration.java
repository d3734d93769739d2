// Stand-in for the sign-in library's service configuration: a provider's authorization, token,
// registration and end-session endpoints, given or read from its discovery document.
package oauth;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ServiceConfiguration {
    public final Uri authorizationEndpoint;
    public final Uri tokenEndpoint;
    public final Uri registrationEndpoint;
    public final Uri endSessionEndpoint;
    public final DiscoveryDocument discoveryDoc;

    public ServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint) {
        this(authorizationEndpoint, tokenEndpoint, null);
    }

    /**
     * No endpoint is checked here, whereas the library's constructor rejects a null authorization
     * or token endpoint.
     */
    public ServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint, Uri registrationEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.registrationEndpoint = registrationEndpoint;
        this.endSessionEndpoint = null;
        this.discoveryDoc = null;
    }

    public ServiceConfiguration(DiscoveryDocument discoveryDoc) {
        this.discoveryDoc = discoveryDoc;
        this.authorizationEndpoint = uri(discoveryDoc.get("authorization_endpoint"));
        this.tokenEndpoint = uri(discoveryDoc.get("token_endpoint"));
        this.registrationEndpoint = uri(discoveryDoc.get("registration_endpoint"));
        this.endSessionEndpoint = uri(discoveryDoc.get("end_session_endpoint"));
    }

    /** Reads the discovery document at the URL on a worker thread. */
    public static Future<ServiceConfiguration> fetch(final Uri discoveryUri) {
        // The library takes a callback instead, while here the caller gets a Future whose get
        // blocks and throws ExecutionException on a network or JSON failure or a missing required
        // field.
        return Executors.newSingleThreadExecutor().submit(new Callable<ServiceConfiguration>() {
            @Override
            public ServiceConfiguration call() throws Exception {
                final HttpURLConnection connection = (HttpURLConnection) new URL(discoveryUri.toString()).openConnection();
                try {
                    final InputStream input = connection.getInputStream();
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[4096];
                    int n;
                    while ((n = input.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    input.close();
                    return new ServiceConfiguration(new DiscoveryDocument(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))));
                } finally {
                    connection.disconnect();
                }
            }
        });
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            put(json, "authorizationEndpoint", authorizationEndpoint);
            put(json, "tokenEndpoint", tokenEndpoint);
            put(json, "registrationEndpoint", registrationEndpoint);
            put(json, "endSessionEndpoint", endSessionEndpoint);
            if (discoveryDoc != null) {
                json.put("discoveryDoc", discoveryDoc.docJson);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static void put(JSONObject json, String name, Uri value) throws JSONException {
        if (value != null) {
            json.put(name, value.toString());
        }
    }

    private static Uri uri(String value) {
        return value == null ? null : Uri.parse(value);
    }
}
