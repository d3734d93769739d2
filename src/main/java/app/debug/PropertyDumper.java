/*
 * Serializes an object's properties into a byte stream as NUL-separated name and value fields,
 * using DebugSession to enumerate and read them. Top-level properties are written in sorted order,
 * each followed at once by its own properties one level down, marked with a dash-arrow prefix;
 * nesting stops there. Property reads that fail become the string "undefined".
 */
package app.debug;

import utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public abstract class PropertyDumper {
    public static void dumpProperties(ByteArrayOutputStream out, DebugSession dbg, Object value, int depth) {
        Object[] ids = dbg.describeValue(value);
        // Depth 0 lists the object's properties and depth 1 their properties; the depth-2 call
        // made for each of those returns here, after describeValue has already been called.
        if (ids == null || ids.length == 0 || depth > 1) {
            return;
        }

        Arrays.sort(ids, PropertyDumper::compareKeys);
        try {
            for (int i = 0; i != ids.length; ++i) {
                // The value is read before the double-underscore check, so skipped keys are still
                // read.
                Object propertyValue = getPropertyValue(dbg, value, ids[i]);
                // Double-underscore keys are hidden only at the top level; nested ones are
                // written.
                if (StringUtils.asString(ids[i]).startsWith("__") && depth == 0) {
                    continue;
                }

                if (depth > 0) {
                    // Depth 1 gives the prefix "->".
                    StringUtils.writeTo(StringUtils.repeat('-', depth) + ">", out, null);
                }

                StringUtils.writeTo(ids[i], out, null);
                // A zero byte ends each name and each value, so a reader splits the stream on NUL.
                out.write(0);

                if (propertyValue == null) {
                    StringUtils.writeTo("undefined", out, null);
                } else {
                    StringUtils.writeTo(propertyValue, out, null);
                }

                out.write(0);
                dumpProperties(out, dbg, propertyValue, depth + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from readProperty becomes the string "undefined", which is then written like a
     * real value.
     */
    public static Object getPropertyValue(DebugSession dbg, Object holder, Object key) {
        try {
            return dbg.readProperty(holder, key);
        } catch (Exception e) {
            return "undefined";
        }
    }

    /**
     * Orders string keys before integer keys, strings case-insensitively and integers ascending:
     * {"b", 2, "A", 1} sorts to {"A", "b", 1, 2}. Keys of other types are cast and throw
     * ClassCastException.
     */
    public static int compareKeys(Object o1, Object o2) {
        if (o1 instanceof String) {
            if (o2 instanceof Integer) {
                return -1;
            }

            return ((String) o1).compareToIgnoreCase((String) o2);
        }

        if (o2 instanceof String) {
            return 1;
        }

        return ((Integer) o1).intValue() - ((Integer) o2).intValue();
    }
}
