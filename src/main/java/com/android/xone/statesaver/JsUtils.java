/*
 * Turns a map into a flat run of XML elements and back. writeMapXml writes one element per entry:
 * a string keeps its value as element text, numbers and booleans keep it in a value attribute, and
 * null keeps neither. Any other value goes to the XmlValueHandler, and the call fails if the
 * handler cannot write it. readMapXml walks parser events from the current one and decodes each
 * start tag into the map until the named end tag. Each built-in reader consumes its element's end
 * tag, so the walk resumes after it.
 */
package com.android.xone.statesaver;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a bundle's map as XML and reads it back: one tag per value, named by its type (string,
 * int, long, double, boolean, null), with the key in the "name" attribute; other values go
 * through the XmlValueHandler.
 */
public final class JsUtils {
    private JsUtils() {
    }

    public static void writeMapXml(Map<String, ?> map, XmlSerializer out, XmlValueHandler handler)
            throws IOException, XmlPullParserException {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            writeValueXml(entry.getValue(), entry.getKey(), out, handler);
        }
    }

    private static void writeValueXml(Object value, String name, XmlSerializer out, XmlValueHandler handler)
            throws IOException, XmlPullParserException {
        final String tag;
        // Null and String return early because they have no value attribute.
        if (value == null) {
            out.startTag(null, "null");
            out.attribute(null, "name", name);
            out.endTag(null, "null");
            return;
        } else if (value instanceof String) {
            out.startTag(null, "string");
            out.attribute(null, "name", name);
            out.text((String) value);
            out.endTag(null, "string");
            return;
        } else if (value instanceof Integer) {
            tag = "int";
        } else if (value instanceof Long) {
            tag = "long";
        } else if (value instanceof Double) {
            tag = "double";
        } else if (value instanceof Boolean) {
            tag = "boolean";
        } else {
            // The handler returns false for kinds it cannot write; the exception then names the
            // key and the value's class.
            if (!handler.writeValue(value, name, out)) {
                throw new IllegalArgumentException("Cannot write value of key " + name + ": " + value.getClass().getName());
            }
            return;
        }
        out.startTag(null, tag);
        out.attribute(null, "name", name);
        // toString gives the text parsed back on read, so Integer 42 becomes value="42" and Double
        // 1.5 becomes value="1.5".
        out.attribute(null, "value", value.toString());
        out.endTag(null, tag);
    }

    /**
     * Reads values until the end tag endTag; name[0] gets the "name" attribute of the last value
     * read.
     */
    public static Map<String, ?> readMapXml(XmlPullParser in, String endTag, String[] name, XmlValueHandler handler)
            throws IOException, XmlPullParserException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        final Map<String, Object> map = new HashMap<>();
        // Starts from the parser's current event, so a start tag the parser already stands on is
        // read as a value.
        int event = in.getEventType();
        do {
            if (event == XmlPullParser.START_TAG) {
                final String key = in.getAttributeValue(null, "name");
                name[0] = key;
                // A repeated key replaces the earlier value in the map.
                map.put(key, readValueXml(in, handler));
            } else if (event == XmlPullParser.END_TAG && endTag.equals(in.getName())) {
                return map;
            }
            event = in.next();
        } while (event != XmlPullParser.END_DOCUMENT);
        // Reached when END_DOCUMENT comes before the end tag.
        throw new XmlPullParserException("Document ended before " + endTag + " end tag");
    }

    private static Object readValueXml(XmlPullParser in, XmlValueHandler handler)
            throws IOException, XmlPullParserException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        final String tag = in.getName();
        // Read before the parser moves, while it still stands on the start tag; it is null for
        // string and null tags.
        final String value = in.getAttributeValue(null, "value");
        switch (tag) {
            case "null":
                skipToEnd(in, tag);
                return null;
            case "string":
                final StringBuilder text = new StringBuilder();
                int event;
                // Collects text up to the first end tag, so <string name="k">ab</string> gives
                // "ab" and an empty element gives "".
                while ((event = in.next()) != XmlPullParser.END_TAG) {
                    if (event == XmlPullParser.TEXT) {
                        text.append(in.getText());
                    }
                }
                return text.toString();
            case "int":
                skipToEnd(in, tag);
                // A missing value attribute makes parseInt throw NumberFormatException.
                return Integer.parseInt(value);
            case "long":
                skipToEnd(in, tag);
                return Long.parseLong(value);
            case "double":
                skipToEnd(in, tag);
                return Double.parseDouble(value);
            case "boolean":
                skipToEnd(in, tag);
                // Anything except a case-insensitive "true", including a missing attribute, reads
                // as false.
                return Boolean.parseBoolean(value);
            default:
                // Tags other than the six built-in ones are left to the handler.
                return handler.readValue(in, tag);
        }
    }

    /**
     * Moves to the end tag of this name; if the document ends first, it returns without error.
     */
    private static void skipToEnd(XmlPullParser in, String tag) throws IOException, XmlPullParserException {
        int event;
        while ((event = in.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && tag.equals(in.getName())) {
                return;
            }
        }
    }
}
