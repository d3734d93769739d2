/*
 * Presents an Android Bundle to scripts as a Rhino object, and to the other runtime through the
 * IRuntimeObject calls. Script reads check the bundle first, and writes store the value with a put
 * method chosen by its type. Calling the object builds a new wrapper. Both constructors end in
 * initProperties, which records a lowercased type entry for each key present then. Invoke and
 * GetTypeInfo ignore case, while get and put use the exact key. toString and getDefaultValue
 * render the bundle as JSON.
 */
package com.pelvera.android.javascript;

import app.script.ScriptConverters;

import vbs.runtime.PropertyRuntimeObject;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import util.JsonUtils;
import utils.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
public class ScriptBundleWrapper extends BaseFunction implements IRuntimeObject {
    /**
     * Never null, because both constructors substitute an empty Bundle.
     */
    public final Bundle bundle;

    /**
     * Maps each lowercased key to a FunctionInfoBuilder, filled by initProperties from the keys
     * present at construction.
     */
    public final Map typeInfos = new Hashtable();

    public ScriptBundleWrapper(Bundle args) {
        if (args == null) {
            this.bundle = new Bundle();
        } else {
            this.bundle = args;
        }

        initProperties();
    }

    /**
     * Shares the other wrapper's Bundle rather than copying it, so writes through either wrapper
     * show in both.
     */
    public ScriptBundleWrapper(ScriptBundleWrapper args) {
        if (args != null && args.getBundle() != null) {
            this.bundle = args.getBundle();
        } else {
            this.bundle = new Bundle();
        }

        initProperties();
    }

    @Override
    public String getClassName() {
        return "Bundle";
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        PropertyRuntimeObject oRuntimeObject = new PropertyRuntimeObject(name, this, null, GetTypeInfo(name));
        oRuntimeObject.setArgs(args);
        return oRuntimeObject;
    }

    /**
     * Lookup is by lowercased name, so "UserId" and "userid" find the same entry; unknown names
     * give null.
     */
    @Override
    public NamedNode GetTypeInfo(String funcName) {
        funcName = funcName.toLowerCase(Locale.US);
        NamedNode info = null;

        if (typeInfos.containsKey(funcName)) {
            info = (NamedNode)typeInfos.get(funcName);
        }

        return info;
    }

    /**
     * Mode 1 stores args[0] and mode 2 reads a value, both matching the name without regard to
     * case; any other mode throws.
     */
    @Override
    public Object Invoke(String funcName, int mode, Object[] args) {
        String lowerName = funcName.toLowerCase(Locale.US);
        switch (mode) {
            // Property put
            case 1:
                String actualPropName = null;
                Object value = args[0];

                // When several keys differ only in case, the last one iterated is used; with no
                // match the name is used as given.
                for (String key : bundle.keySet()) {
                    if (key.toLowerCase(Locale.US).compareTo(lowerName) == 0) {
                        actualPropName = key;
                    }
                }

                if (TextUtils.isEmpty(actualPropName)) {
                    actualPropName = funcName;
                }

                // Only String and Integer values are written here; values of other types leave the
                // bundle unchanged.
                if (value instanceof String) {
                    bundle.putString(actualPropName, (String) args[0]);
                } else if (value instanceof Integer) {
                    bundle.putInt(actualPropName, (Integer) args[0]);
                }
                break;

            // Property get
            case 2:
                if (bundle == null) {
                    return null;
                }

                String keyName = null;
                // Returns the value of the first key that matches without regard to case, or null
                // when none does.
                for (String key : bundle.keySet()) {
                    if (key.toLowerCase(Locale.US).compareTo(lowerName) == 0) {
                        if (bundle.containsKey(key)) {
                            keyName = key;
                            return bundle.get(keyName);
                        }
                    }
                }

                return null;

            default:
                throw new UnsupportedOperationException(funcName + "(): Unsupported invoke type " + mode);
        }

        return null;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Exact-case bundle keys shadow Rhino properties such as registered functions; other names
     * fall back to the normal lookup.
     */
    @Override
    public Object get(String name, Scriptable start) {
        if (bundle != null && bundle.containsKey(name)) {
            return bundle.get(name);
        }

        return super.get(name, start);
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    @Override
    public String getName() {
        return "Bundle";
    }

    /**
     * Returns null for an empty or all-null array.
     */
    public final Object firstNonNull(NativeArray array) {
        Object result = null;
        for (Object x : array) {
            if (x != null) {
                return x;
            }
        }

        return result;
    }

    public final void initProperties() {
        FunctionInfoBuilder functionInfo = null;
        // Keys added to the bundle later get no type entry.
        for (String key : bundle.keySet()) {
            functionInfo = new FunctionInfoBuilder(key.toLowerCase(Locale.US), Modes.MODE_MULTI);
            typeInfos.put(functionInfo.getName(), functionInfo);
        }

        XOneJavascript.addFunctions(this);
    }

    /**
     * Calling the object from a script acts as a factory. A Bundle argument is wrapped, a wrapper
     * argument shares its Bundle, and anything else, including no argument, yields an empty
     * bundle.
     */
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof Bundle) {
            return new ScriptBundleWrapper((Bundle) args[0]);
        } else if (args != null && args.length > 0 && args[0] instanceof ScriptBundleWrapper) {
            return new ScriptBundleWrapper((ScriptBundleWrapper) args[0]);
        }

        return new ScriptBundleWrapper((Bundle) null);
    }

    @Override
    public Object getDefaultValue(Class typeHint) {
        return toString();
    }

    /**
     * String is tested before CharSequence so plain strings go through putString. Rhino functions
     * and Methods stay script properties so they remain callable. Any other value is stored with
     * putSerializable, whose cast throws ClassCastException for values that are not Serializable.
     */
    @Override
    public void put(String name, Scriptable start, Object value) {
        if (value instanceof String) {
            bundle.putString(name, (String) value);
        } else if (value instanceof CharSequence) {
            bundle.putCharSequence(name, (CharSequence) value);
        } else if (value instanceof Double) {
            bundle.putDouble(name, (double) value);
        } else if (value instanceof Float) {
            bundle.putFloat(name, ((float) value));
        } else if (value instanceof Integer) {
            bundle.putInt(name, (int) value);
        } else if (value instanceof Long) {
            bundle.putLong(name, (long) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(name, (boolean) value);
        } else if (value instanceof ScriptBundleWrapper) {
            bundle.putBundle(name, ((ScriptBundleWrapper) value).getBundle());
        } else if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            // An empty array has no element to give a type, so it is stored as an empty String
            // array.
            if (array.isEmpty()) {
                bundle.putStringArray(name, new String[]{});
                return;
            }

            // The first non-null element picks the array type: [null, 3] with an Integer 3 gives
            // putIntArray. An all-null array, or one whose first non-null element matches no
            // branch, stores nothing.
            Object arrItem = null;
            for (int i = 0; i < array.size(); i++) {
                arrItem = array.get(i);
                if (arrItem != null) break;
            }

            if (arrItem instanceof CharSequence) {
                bundle.putStringArray(name, (String[]) ScriptConverters.toTypedArray(array, String[].class));
            } else if (arrItem instanceof Double) {
                bundle.putDoubleArray(name, ScriptConverters.toDoubleArray(array));
            } else if (arrItem instanceof Float) {
                bundle.putFloatArray(name, ScriptConverters.toFloatArray(array));
            } else if (arrItem instanceof Integer) {
                bundle.putIntArray(name, ScriptConverters.toIntArray(array));
            } else if (arrItem instanceof Boolean) {
                bundle.putBooleanArray(name, ScriptConverters.toBooleanArray(array));
            } else if (arrItem instanceof Bundle) {
                bundle.putParcelableArray(name, ScriptConverters.toBundleArray(array));
            } else if (arrItem instanceof ScriptBundleWrapper) {
                bundle.putParcelableArray(name, ScriptConverters.toBundleArray(array));
            }
        } else if (value instanceof BaseFunctionJavaMethodWrapper || value instanceof Method) {
            super.put(name, start, value);
        } else {
            if (bundle != null) {
                bundle.putSerializable(name, (Serializable) value);
            } else {
                super.put(name, start, value);
            }
        }
    }

    /**
     * Stores a script array under a string key as a typed ArrayList and returns this so calls can
     * be chained.
     */
    @ScriptAllowed
    public ScriptBundleWrapper putArrayList(Object... args) {
        Utils.checkArgCount("PutArrayList", args, 2);
        final String key = StringUtils.asString(args[0], null);
        Object value = args[1];

        // A null or empty key and a null value are rejected before anything is written.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("PutArrayList" + "(): Key cannot be null");
        }

        if (value == null) {
            throw new IllegalArgumentException("PutArrayList" + "(): Value cannot be null");
        }

        if (value instanceof NativeArray) {
            final NativeArray array = (NativeArray) value;
            final Object first = firstNonNull(array);
            // An empty or all-null array becomes a String list. String is checked before
            // CharSequence, and Parcelable before ScriptBundleWrapper, so raw Bundle elements take
            // the Parcelable branch while wrappers are unwrapped into their Bundles. Other element
            // types store nothing.
            if (first == null || first instanceof String) {
                ArrayList<String> objects = ScriptConverters.toList(array, String.class);
                bundle.putStringArrayList(key, objects);
            } else if (first instanceof CharSequence) {
                ArrayList<CharSequence> objects = ScriptConverters.toList(array, CharSequence.class);
                bundle.putCharSequenceArrayList(key, objects);
            } else if (first instanceof Integer) {
                ArrayList<Integer> objects = ScriptConverters.toList(array, Integer.class);
                bundle.putIntegerArrayList(key, objects);
            } else if (first instanceof Parcelable) {
                ArrayList<Parcelable> objects = ScriptConverters.toList(array, Parcelable.class);
                bundle.putParcelableArrayList(key, objects);
            } else if (first instanceof ScriptBundleWrapper) {
                ArrayList<ScriptBundleWrapper> wrappers = ScriptConverters.toList(array, ScriptBundleWrapper.class);

                ArrayList<Bundle> bundles = new ArrayList<Bundle>(wrappers.size());
                for (ScriptBundleWrapper wrapper : wrappers) {
                    bundles.add(wrapper.getBundle());
                }

                bundle.putParcelableArrayList(key, bundles);
            }
        } else {
            throw new IllegalArgumentException("PutArrayList(): Unknown value of type " + value.getClass().getSimpleName());
        }

        return this;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        // The JSON comes from JsonUtils.bundleToJson, and getDefaultValue returns this text, so
        // string conversion in scripts yields the JSON.
        if (bundle == null) {
            return new JSONObject().toString();
        }

        return JsonUtils.bundleToJson(bundle).toString();
    }
}
