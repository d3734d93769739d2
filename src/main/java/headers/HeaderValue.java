package headers;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An HTTP header value with parameters, as `form-data; name="file"; filename="a.txt"`: the value
 * before the first ';' and the name=value parameters after it (quotes removed, names ignore case).
 */
public final class HeaderValue {
    public final String value;
    public final Map<String, String> parameters = new LinkedHashMap<String, String>();

    private HeaderValue(String value) {
        this.value = value;
    }

    public static HeaderValue parse(String header) {
        final String[] parts = header.split(";");
        final HeaderValue result = new HeaderValue(parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            final int equals = parts[i].indexOf('=');
            if (equals < 0) {
                continue;
            }
            String parameter = parts[i].substring(equals + 1).trim();
            if (parameter.length() >= 2 && parameter.startsWith("\"") && parameter.endsWith("\"")) {
                parameter = parameter.substring(1, parameter.length() - 1);
            }
            result.parameters.put(parts[i].substring(0, equals).trim().toLowerCase(Locale.US), parameter);
        }
        return result;
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase(Locale.US));
    }
}
