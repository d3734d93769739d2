package app.http;

import android.net.Uri;

/**
 * A POST request.
 */
public class PostRequest extends HttpRequest {
    public PostRequest(Uri uri) {
        super(uri);
        this.method = "POST";
    }
}
