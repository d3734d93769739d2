package collections;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

/**
 * What the contents views read from the contents field and its collection together: an
 * attribute set on the field wins over the same attribute of the collection; and the macros of
 * the contents definition, set on the collection before it loads.
 */
public final class CollectionHelper {
    private CollectionHelper() {
    }

    /** The field's attribute when it has a value, else the collection's attribute of that name. */
    public static String getAttribute(String propName, String attribute, IXoneObject dataObject, IXoneCollection collection) {
        String value = dataObject == null ? null : dataObject.FieldPropertyValue(propName, attribute);
        if (TextUtils.isEmpty(value) && collection != null)
            value = collection.CollPropertyValue(attribute);
        return value;
    }

    public static String getMergedPropertyValue(String propName, String attribute, IXoneObject dataObject, IXoneCollection collection) {
        return getAttribute(propName, attribute, dataObject, collection);
    }

    public static String resolveProperty(String propName, String attribute, IXoneObject dataObject, IXoneCollection collection) {
        return getAttribute(propName, attribute, dataObject, collection);
    }

    /**
     * Sets each macro "NAME=source" on the collection. The source is a field of the object,
     * whose value the macro takes, or else a literal value.
     */
    public static void applyMacros(IXoneObject dataObject, IXoneCollection collection, String[] macros) {
        if (collection == null || macros == null)
            return;
        for (String macro : macros) {
            if (TextUtils.isEmpty(macro) || macro.trim().isEmpty())
                continue;
            int eq = macro.indexOf('=');
            if (eq <= 0)
                throw new IllegalArgumentException("Invalid macro \"" + macro + "\": NAME=value expected");
            String name = macro.substring(0, eq).trim();
            String source = macro.substring(eq + 1).trim();
            Object value = source;
            if (dataObject != null && dataObject.FieldExists(source))
                value = dataObject.get(source);
            collection.setMacro(name, value == null ? "" : String.valueOf(value));
        }
    }

    public static void validateMacros(IXoneObject dataObject, IXoneCollection collection, String[] macros) {
        applyMacros(dataObject, collection, macros);
    }

    public static void prepareLayout(IXoneObject dataObject, IXoneCollection collection, String[] macros) {
        applyMacros(dataObject, collection, macros);
    }
}
