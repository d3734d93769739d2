/*
 * Makes blocking XML-RPC calls over HttpURLConnection. call builds the whole request in memory
 * with buildRequest, posts it, checks the HTTP status, and passes the body to parseResponse.
 * parseResponse stops at the first value element and decodes it recursively through readValue,
 * readStruct and readArray. writeValue is the outgoing mirror of that decoding. buildRequest and
 * parseResponse are static and stateless; the instance holds only its two final fields.
 */
package app.xmlrpc;

import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import xml.soap.XmlPullParserImpl;
import xml.soap.XmlSerializerImpl;

/**
 * An XML-RPC server at a URL. Calls send a methodCall and read the methodResponse. Values map as:
 * int/i4/i8 to Integer/Long, boolean to Boolean, double to Double, string to String,
 * dateTime.iso8601 to Date, base64 to byte[], struct to a HashMap and array to an Object[]; a Java
 * Map, List or array is sent as a struct or an array. The certificates folder is where the
 * framework keeps the server certificates it has accepted.
 */
public class RpcTarget {
    /**
     * Parsed again on every call, so a malformed URL surfaces as an RpcException through
     * MalformedURLException.
     */
    private final String url;
    private final File certificates;

    public RpcTarget(String url, File certificates) {
        this.url = url;
        this.certificates = certificates;
    }

    /**
     * Blocks for up to 30 s to connect and 60 s per read. Android refuses network access on the
     * main thread, so callers must run this elsewhere.
     */
    public Object call(String methodName, Object[] params) throws RpcException {
        HttpURLConnection connection = null;
        try {
            // Serialising first means a parameter that cannot be written fails before any
            // connection is opened.
            byte[] request = buildRequest(methodName, params);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            // Any status other than 200 is thrown with the status as its fault code; a 500, for
            // example, gives getFaultCode() 500, the same kind of number a server fault carries.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new RpcException(status, "HTTP error " + status + " calling " + methodName);
            }
            try (InputStream in = connection.getInputStream()) {
                return parseResponse(in);
            }
        } catch (IOException | XmlPullParserException ex) {
            // Only I/O and parse errors are wrapped here, with fault code 0. RpcExceptions thrown
            // above and by parseResponse pass through unchanged.
            throw new RpcException("XML-RPC call " + methodName + " failed: " + ex.getMessage(), ex);
        } finally {
            // Runs on success and on every failure, so the connection is released in all cases.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static byte[] buildRequest(String methodName, Object[] params) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlSerializer serializer = new XmlSerializerImpl();
        serializer.setOutput(bos, "UTF-8");
        serializer.startDocument("UTF-8", null);
        serializer.startTag(null, "methodCall");
        serializer.startTag(null, "methodName").text(methodName).endTag(null, "methodName");
        serializer.startTag(null, "params");
        // A null params array still yields an empty params element.
        if (params != null) {
            for (Object param : params) {
                serializer.startTag(null, "param");
                writeValue(serializer, param);
                serializer.endTag(null, "param");
            }
        }
        serializer.endTag(null, "params");
        serializer.endTag(null, "methodCall");
        serializer.endDocument();
        return bos.toByteArray();
    }

    private static SimpleDateFormat dateFormat() {
        // A new format on each use because SimpleDateFormat is not thread-safe. Times are written
        // without an offset in the device's zone and parsed back in that zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format;
    }

    private static void writeValue(XmlSerializer serializer, Object value) throws IOException {
        serializer.startTag(null, "value");
        if (value == null) {
            // Null goes out as an empty string, which convert reads back as "", not null.
            serializer.startTag(null, "string").endTag(null, "string");
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            serializer.startTag(null, "int").text(value.toString()).endTag(null, "int");
        } else if (value instanceof Long) {
            serializer.startTag(null, "i8").text(value.toString()).endTag(null, "i8");
        } else if (value instanceof Number) {
            // Any other Number goes out in its toString form; for example, 1.5f is sent as 1.5.
            serializer.startTag(null, "double").text(value.toString()).endTag(null, "double");
        } else if (value instanceof Boolean) {
            // Booleans go out as 1 or 0; convert accepts both those digits and true.
            serializer.startTag(null, "boolean").text((Boolean) value ? "1" : "0").endTag(null, "boolean");
        } else if (value instanceof Date) {
            serializer.startTag(null, "dateTime.iso8601").text(dateFormat().format((Date) value)).endTag(null, "dateTime.iso8601");
        } else if (value instanceof java.util.Calendar) {
            serializer.startTag(null, "dateTime.iso8601").text(dateFormat().format(((java.util.Calendar) value).getTime())).endTag(null, "dateTime.iso8601");
        } else if (value instanceof byte[]) {
            // NO_WRAP keeps the Base64 text free of line breaks inside the element.
            serializer.startTag(null, "base64").text(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)).endTag(null, "base64");
        } else if (value instanceof Map) {
            serializer.startTag(null, "struct");
            // Members go out in the map's iteration order. Keys pass through String.valueOf, so a
            // null key becomes the name "null".
            for (Object entry : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                serializer.startTag(null, "member");
                serializer.startTag(null, "name").text(String.valueOf(e.getKey())).endTag(null, "name");
                writeValue(serializer, e.getValue());
                serializer.endTag(null, "member");
            }
            serializer.endTag(null, "struct");
        } else if (value instanceof List || value instanceof Object[]) {
            List list = value instanceof List ? (List) value : java.util.Arrays.asList((Object[]) value);
            serializer.startTag(null, "array").startTag(null, "data");
            for (Object item : list) {
                writeValue(serializer, item);
            }
            serializer.endTag(null, "data").endTag(null, "array");
        } else {
            serializer.startTag(null, "string").text(value.toString()).endTag(null, "string");
        }
        serializer.endTag(null, "value");
    }

    /**
     * The value of a methodResponse; a fault is thrown as RpcException.
     */
    public static Object parseResponse(InputStream in) throws IOException, XmlPullParserException, RpcException {
        XmlPullParser parser = new XmlPullParserImpl();
        // A null encoding lets the parser take the encoding from the document itself.
        parser.setInput(in, null);
        boolean fault = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if ("fault".equals(parser.getName())) {
                    // The value that follows a fault element is the fault struct, not a result.
                    fault = true;
                } else if ("value".equals(parser.getName())) {
                    Object value = readValue(parser);
                    if (fault) {
                        // A fault that is not a struct gives code 0 and the message "null".
                        Map map = value instanceof Map ? (Map) value : new HashMap();
                        Object code = map.get("faultCode");
                        throw new RpcException(code instanceof Number ? ((Number) code).intValue() : 0,
                                String.valueOf(map.get("faultString")));
                    }
                    return value;
                }
            }
            event = parser.next();
        }
        // A response with no value element, such as one with empty params, returns null.
        return null;
    }

    /**
     * Reads from a value start tag to its end tag.
     */
    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        Object result = null;
        StringBuilder text = new StringBuilder();
        boolean typed = false;
        int event = parser.next();
        // Reads until the matching end tag. Nested values are consumed by readStruct and
        // readArray, so the first value end tag seen here belongs to this value.
        while (!(event == XmlPullParser.END_TAG && "value".equals(parser.getName()))) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                // Once a type tag is seen, loose text around it is ignored. A value with no type
                // tag is a string: <value>abc</value> gives "abc", while
                // <value><int>7</int></value> gives 7.
                typed = true;
                String type = parser.getName();
                if ("struct".equals(type)) {
                    result = readStruct(parser);
                } else if ("array".equals(type)) {
                    result = readArray(parser);
                } else {
                    // nextText leaves the parser on the type's end tag, so the next() below moves
                    // past it.
                    String content = parser.nextText();
                    result = convert(type, content);
                }
            }
            event = parser.next();
        }
        return typed ? result : text.toString();
    }

    private static Object convert(String type, String content) {
        // Only the typed conversions use the trimmed text; the default branch returns content
        // untrimmed, so spaces in strings survive.
        String trimmed = content.trim();
        try {
            switch (type) {
                case "int":
                case "i4":
                    return Integer.valueOf(trimmed);
                case "i8":
                    return Long.valueOf(trimmed);
                case "boolean":
                    // Any text other than 1 or a case-insensitive true is false.
                    return "1".equals(trimmed) || "true".equalsIgnoreCase(trimmed);
                case "double":
                    return Double.valueOf(trimmed);
                case "dateTime.iso8601":
                    return dateFormat().parse(trimmed);
                case "base64":
                    return Base64.decode(trimmed, Base64.DEFAULT);
                case "nil":
                    return null;
                default:
                    return content;
            }
        } catch (NumberFormatException | ParseException ex) {
            return content;
        }
    }

    private static Map<String, Object> readStruct(XmlPullParser parser) throws IOException, XmlPullParserException {
        // A HashMap, so member order is lost and a repeated name keeps only the last value. A
        // value that comes before any name is stored under the null key.
        Map<String, Object> map = new HashMap<>();
        String name = null;
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && "struct".equals(parser.getName()))) {
            if (event == XmlPullParser.START_TAG) {
                if ("name".equals(parser.getName())) {
                    name = parser.nextText();
                } else if ("value".equals(parser.getName())) {
                    map.put(name, readValue(parser));
                }
            }
            event = parser.next();
        }
        return map;
    }

    private static Object[] readArray(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<Object> list = new ArrayList<>();
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && "array".equals(parser.getName()))) {
            if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                list.add(readValue(parser));
            }
            event = parser.next();
        }
        // Arrays come back as Object[], and writeValue accepts the same shape for outgoing arrays.
        return list.toArray();
    }
}
