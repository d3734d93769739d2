package data;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's machine-learning data: the JSON document app_ml.json that XoneApplication reads from
 * the app folder (loadMessages), kept with the path of the app that it came from.
 */
public class ExpressionCache {
    private final JSONObject data;
    private final String appPath;

    public ExpressionCache(InputStream in, String appPath) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.copyStream(in, out);
        this.data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        this.appPath = appPath;
    }

    public JSONObject getData() {
        return data;
    }

    public String getAppPath() {
        return appPath;
    }
}
