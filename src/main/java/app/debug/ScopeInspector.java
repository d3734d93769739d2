/*
 * Builds the variable tree a debugger shows for a locals or globals scope, as ScopeValue nodes
 * read through DebugSession. The constructor resolves a dotted path from the starting object to a
 * root node; getChildren lists and caches a node's visible properties, filtered by scope, and adds
 * a synthetic "props" or "collections" group under wrapped IXoneObject or IXoneApp values. Group
 * nodes expand through getXOneProperties instead of normal property enumeration. toJson serializes
 * the root's children into a JSON object keyed by the root name.
 */
package app.debug;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public final class ScopeInspector {
    public static final String[] PROPERTY_GROUPS = {"props", "collections"};
    public static final String[] COLUMN_NAMES = {" Name", " Value"};
    public static final ScopeValue[] NO_CHILDREN = new ScopeValue[0];

    public final DebugSession interpreter;
    public final ScopeType scope;
    public final ScopeValue root;

    public ScopeInspector(DebugSession interpreter, Object thisObj, String scopePath, ScopeType scope) {
        this.interpreter = interpreter;
        // With no path, the root is the property named "this" read from thisObj.
        if (TextUtils.isEmpty(scopePath)) {
            this.scope = scope;
            root = new ScopeValue(thisObj, "this", 1, "", null);
        } else {
            this.scope = scope;
            String[] segments;
            // A leading dot (index 0) does not split, so ".a" stays one segment.
            if (scopePath.indexOf('.') > 0) {
                segments = TextUtils.split(scopePath, "\\.");
            } else {
                segments = new String[]{scopePath};
            }

            Object parent = thisObj;
            StringBuilder pathBuilder = new StringBuilder("");
            // Walks every segment except the last: for "a.b.c" the parent becomes thisObj.a.b, the
            // root key is "c" and its path is "a.b".
            for (int i = 0; i < segments.length - 1; ++i) {
                if (pathBuilder.length() > 0) {
                    pathBuilder.append(".");
                }
                pathBuilder.append(segments[i]);
                parent = interpreter.readProperty(parent, segments[i]);
            }

            root = new ScopeValue(parent, segments[segments.length - 1], 1, pathBuilder.toString(), null);
        }
    }

    public final ScopeValue[] getChildren(ScopeValue node) {
        // Children are cached on the node after the first call, including the shared empty array.
        if (node.children != null) {
            return node.children;
        }

        List children = new ArrayList();
        // Group nodes are answered by getXOneProperties and are not cached.
        if (isPropsGroup(node)) {
            return getXOneProperties(node);
        }

        Object holder = getValue(node);
        // A child's path is the parent's path plus the parent's display name: path "a.b" and name
        // "c" give "a.b.c"; with an empty path only the name is used.
        String parentPath = TextUtils.isEmpty(node.path) ? node.toString() : node.path + "." + node;
        Object[] keys = interpreter.describeValue(holder);
        if (keys != null && keys.length != 0) {
            Arrays.sort(keys, ScopeInspector::compareKeys);

            List hiddenKeys = new ArrayList();
            List excludedFunctionKeys = new ArrayList();
            List objectClasses = new ArrayList();

            // Globals hides a fixed list of built-in and host names, and hides values whose class
            // is in objectClasses except for appData, err and self; Locals applies only the class
            // filter. Any other scope throws.
            switch (scope) {
                case Globals:
                    Collections.addAll(excludedFunctionKeys, "appData", "err", "self");
                    Collections.addAll(objectClasses, "Arguments", "Function", "JavaObject", "JavaPackage");
                    Collections.addAll(hiddenKeys, "Infinity", "JSON", "Math", "NaN", "Namespace", "QName", "StopIteration", "XML", "XMLList", "undefined", "BarcodeGenerator", "codeScanner", "systemSettings", "Bundle", "console", "efiDiagItv", "GeoTabKeyless", "IloqManager", "Loomis", "ml", "MobbSign", "PinpadPayment", "QRGenerator", "RTCClient", "serial", "SerialPort", "SystemDebug", "TensorFlow", "VeridasManager", "XOneOCR", "XOnePDF", "XOnePrinter", "XOneSigner", "XOneTwitter");
                    break;
                case Locals:
                    Collections.addAll(objectClasses, "Arguments", "Function", "JavaObject", "JavaPackage");
                    break;
                default:
                    throw new IllegalArgumentException("Unknown scope type " + scope);
            }

            for (int i = 0; i != keys.length; ++i) {
                String keyName = StringUtils.asString(keys[i]);
                // Double-underscore keys are skipped in both scopes.
                if (!keyName.startsWith("__") && !hiddenKeys.contains(keyName)) {
                    Object value = interpreter.readProperty(holder, keys[i]);
                    if (!(value instanceof Scriptable) || !objectClasses.contains(((Scriptable) value).getClassName()) || excludedFunctionKeys.contains(keyName)) {
                        // Kind 1 marks a wrapped Java object, 0 any other value; toJson writes it
                        // as "t".
                        int kind = value instanceof NativeJavaObject ? 1 : 0;
                        // The child keeps the parent's value as holder and its own key, so its
                        // value is read later through getValue.
                        children.add(new ScopeValue(holder, keys[i], kind, parentPath, null));
                    }
                }
            }

            // The group node, if any, comes after the sorted properties.
            if (holder instanceof NativeJavaObject) {
                addGroupNode((NativeJavaObject) holder, children, parentPath);
            }
        } else {
            return node.children = NO_CHILDREN;
        }

        return node.children = (ScopeValue[]) children.toArray(new ScopeValue[0]);
    }

    public final void addGroupNode(Scriptable scriptable, List children, String parentPath) {
        if (scriptable.getClassName() != "JavaObject") {
            return;
        }

        NativeJavaObject wrapper = (NativeJavaObject) scriptable;
        if (wrapper.unwrap() instanceof IXoneObject) {
            // The group node's known value is an empty string, so toJson writes "" for it instead
            // of reading a property named "props" or "collections"; its holder stays the wrapper
            // so isPropsGroup can recognize it.
            children.add(new ScopeValue(scriptable, PROPERTY_GROUPS[0], 1, parentPath, ""));
        } else if (wrapper.unwrap() instanceof IXoneApp) {
            children.add(new ScopeValue(scriptable, PROPERTY_GROUPS[1], 1, parentPath, ""));
        }
    }

    /**
     * Lists the owner collection's properties of a wrapped IXoneObject for a node named "props";
     * any other node, a "collections" group included, gets an empty array.
     */
    public final ScopeValue[] getXOneProperties(ScopeValue node) {
        if (!(node.holder instanceof NativeJavaObject)) {
            return new ScopeValue[0];
        }

        NativeJavaObject scriptable = (NativeJavaObject) node.holder;
        if (scriptable.getClassName() != "JavaObject") {
            return new ScopeValue[0];
        }

        Object javaObject = ((NativeJavaObject) node.holder).unwrap();
        if (!(javaObject instanceof IXoneObject)) {
            return new ScopeValue[0];
        }

        if (!TextUtils.equals(node.toString(), PROPERTY_GROUPS[0])) {
            return new ScopeValue[0];
        }

        IXoneObject xoneObject = (IXoneObject) javaObject;
        try {
            // Each entry carries its value, read with GetPropertyValue, so toJson uses it directly
            // when it is non-null.
            int propertyCount = xoneObject.getOwnerCollection().getPropertyCount();
            ScopeValue[] props = new ScopeValue[propertyCount];
            for (int i = 0; i < propertyCount; ++i) {
                String propertyName = xoneObject.getOwnerCollection().PropertyName(i);
                props[i] = new ScopeValue(node.holder, propertyName, 0, node.path + "." + node, xoneObject.GetPropertyValue(propertyName));
            }
            return props;
        } catch (Exception e) {
            e.printStackTrace();
            return new ScopeValue[0];
        }
    }

    /**
     * Failed reads yield the string "undefined" instead of throwing.
     */
    public final Object getValue(ScopeValue node) {
        try {
            return interpreter.readProperty(node.holder, node.key);
        } catch (Exception e) {
            return "undefined";
        }
    }

    /**
     * Same ordering as PropertyDumper.compareKeys: strings case-insensitively, before integers in
     * ascending order.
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

    /**
     * True when the holder wraps an IXoneObject and the node is named "props", or wraps an
     * IXoneApp and is named "collections", which is how addGroupNode builds group nodes.
     */
    public final boolean isPropsGroup(ScopeValue node) {
        if (!(node.holder instanceof NativeJavaObject)) {
            return false;
        }
        if (((NativeJavaObject) node.holder).getClassName() != "JavaObject") {
            return false;
        }

        Object javaObject = ((NativeJavaObject) node.holder).unwrap();
        if (javaObject instanceof IXoneObject) {
            return TextUtils.equals(node.toString(), PROPERTY_GROUPS[0]);
        }
        if (javaObject instanceof IXoneApp) {
            return TextUtils.equals(node.toString(), PROPERTY_GROUPS[1]);
        }

        return false;
    }

    public JSONObject toJson() throws JSONException {
        // Returns null when there is no session to read values through.
        if (interpreter == null) {
            return null;
        }

        JSONArray data = new JSONArray();
        ScopeValue[] children = getChildren(root);
        for (ScopeValue child : children) {
            if (child == null) {
                continue;
            }

            // Known values (group nodes, XOne properties) are written as they are; others are read
            // now and formatted by the session.
            if (child.value != null) {
                JSONObject item = new JSONObject();
                item.put("n", child.toString());
                item.put("v", child.value);
                item.put("t", child.type);
                item.put("p", child.path);
                data.put(item);
            } else {
                JSONObject item = new JSONObject();
                item.put("n", child.toString());
                Object value = getValue(child);
                item.put("v", interpreter.formatValue(value));
                item.put("t", child.type);
                item.put("p", child.path);
                data.put(item);
            }
        }

        // The result maps the root key to the list, e.g. {"this": [{"n": ..., "v": ..., "t": ...,
        // "p": ...}]}.
        return new JSONObject().put(root.key.toString(), data);
    }

    public enum ScopeType {
        Locals,
        Globals;

        /**
         * Returns a new array on each call.
         */
        public static ScopeType[] all() {
            return new ScopeType[]{Locals, Globals};
        }

        /**
         * Case-insensitive: "Globals" and "GLOBALS" both give Globals; any other text throws.
         */
        public static ScopeType parse(String value) {
            String normalized = value.toLowerCase();
            switch (normalized) {
                case "globals":
                    return Globals;
                case "locals":
                    return Locals;
            }
            throw new IllegalArgumentException("Unknown scope type " + normalized);
        }
    }
}
