/*
 * Collects how one image field is shown: where its file lives, how long it may be cached, its size
 * and gallery size, its margins and whether it stays visible when disabled. One constructor reads
 * from a data object and the other from a collection's field definitions. Both prefer the src
 * attribute over path and resolve it against the owner application's name and path before checking
 * the file system.
 */
package app.data;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;

import conditions.ConditionEvaluator;

import java.io.File;

public final class ImageProperties extends BaseStyle {

    public String width;
    public String height;

    /**
     * Falls back to width when gallery-width is empty; galleryHeight likewise falls back to
     * height.
     */
    public String galleryWidth;
    public String galleryHeight;
    /**
     * Margins are parsed as doubles, default to 0.0, and are always read without the grid prefix.
     */
    public double leftMargin;
    public double rightMargin;
    public double topMargin;
    public double bottomMargin;
    public boolean disabledVisible;
    public String filePath;
    /**
     * -1 when cache-timeout yields no number.
     */
    public long cacheTimeout;

    /**
     * A layoutMode of 2 reads "grid-" prefixed attributes; any other mode reads unprefixed ones.
     */
    public ImageProperties(IXoneObject dataObject, String propertyName, int layoutMode) {
        super(dataObject, propertyName, layoutMode);
        String prefix;
        // The prefix starts as "grid-" and is cleared for any mode other than 2.
        prefix = "grid-";
        if(layoutMode != 2) {
            prefix = "";
        }

        String source;

        source = getObjectFieldWithPrefix(dataObject, propertyName, "src", prefix);
        if(TextUtils.isEmpty(source))
            source = getObjectFieldWithPrefix(dataObject, propertyName, "path", prefix);

        // An existing file gives its absolute path. A directory gives the resolved path plus "/"
        // and the field's own value, so directory "img" with value "a.png" yields the resolved img
        // path followed by "/a.png". A path that is neither a file nor a directory leaves filePath
        // null. With no src or path at all, the field's own value becomes the file path.
        if( ! TextUtils.isEmpty(source)) {
            String resolvedPath = Utils.getPathSafe(dataObject.getOwnerApp().getApplicationName(), dataObject.getOwnerApp().getAppPath(), source);
            File file = new File(resolvedPath);
            if(file.isFile()) {
                filePath = file.getAbsolutePath();
            } else if (file.isDirectory()) {
                filePath = resolvedPath + "/" + getRawStringField(dataObject, propertyName);
            }
        }
        else {
            filePath = getRawStringField(dataObject, propertyName);
        }

        cacheTimeout = NumberUtils.parseLongOrDefault(getObjectFieldWithPrefix(dataObject, propertyName, "cache-timeout", prefix), -1L);
        if( ! TextUtils.isEmpty(filePath))
            filePath = filePath.trim();

        width = getObjectFieldWithPrefix(dataObject, propertyName, "width", prefix);
        height = getObjectFieldWithPrefix(dataObject, propertyName, "height", prefix);

        galleryWidth = AttributeUtils.getStringOrDefault(getObjectFieldWithPrefix(dataObject, propertyName, "width", "gallery-"), width);
        galleryHeight = AttributeUtils.getStringOrDefault(getObjectFieldWithPrefix(dataObject, propertyName, "height", "gallery-"), height);

        leftMargin = Utils.parseDoubleOrDefault(getObjectFieldOrEmpty(dataObject, propertyName, "lmargin"), 0.0D);
        rightMargin = Utils.parseDoubleOrDefault(getObjectFieldOrEmpty(dataObject, propertyName, "rmargin"), 0.0D);
        topMargin = Utils.parseDoubleOrDefault(getObjectFieldOrEmpty(dataObject, propertyName, "tmargin"), 0.0D);
        bottomMargin = Utils.parseDoubleOrDefault(getObjectFieldOrEmpty(dataObject, propertyName, "bmargin"), 0.0D);

        String disabledVisibleCondition;
        // disabledVisible is true only when the disablevisible condition is non-empty and
        // evaluates true against this object.
        disabledVisibleCondition = getObjectFieldFlag(dataObject, propertyName, "disablevisible", true);
        if( ! TextUtils.isEmpty(disabledVisibleCondition) && ConditionEvaluator.evaluate(dataObject, disabledVisibleCondition))
            disabledVisible = true;
        else
            disabledVisible = false;
    }

    /**
     * Differs from the object constructor in four ways. A directory yields the resolved path
     * itself, with no file name appended. No source yields an empty filePath. Margins come
     * straight from FieldPropertyValue. disabledVisible is always false.
     */
    public ImageProperties(IXoneCollection collection, String propertyName, int layoutMode) {
        super(collection, propertyName, layoutMode);
        String prefix = "";
        if(layoutMode == 2) {
            prefix = "grid-";
        }

        String source;
        String resolvedPath;
        source = getCollectionFieldWithPrefix(collection, propertyName, "src", prefix);
        if(TextUtils.isEmpty(source))
            source = getCollectionFieldWithPrefix(collection, propertyName, "path", prefix);

        if( ! TextUtils.isEmpty(source)) {
            resolvedPath = Utils.getPathSafe(collection.getOwnerApp().getApplicationName(), collection.getOwnerApp().getAppPath(), source);
            File file = new File(resolvedPath);
            if(file.isFile())
                filePath = file.getAbsolutePath();
            else
            if(file.isDirectory()) {
                filePath = resolvedPath;
            }
        } else {
            filePath = "";
        }

        cacheTimeout = NumberUtils.parseLongOrDefault(getCollectionFieldWithPrefix(collection, propertyName, "cache-timeout", prefix), -1L);
        if( ! TextUtils.isEmpty(filePath))
            filePath = filePath.trim();

        width = getCollectionFieldWithPrefix(collection, propertyName, "width", prefix);
        height = getCollectionFieldWithPrefix(collection, propertyName, "height", prefix);

        galleryWidth = AttributeUtils.getStringOrDefault(getCollectionFieldWithPrefix(collection, propertyName, "width", "gallery-"), width);
        galleryHeight = AttributeUtils.getStringOrDefault(getCollectionFieldWithPrefix(collection, propertyName, "height", "gallery-"), height);

        leftMargin = Utils.parseDoubleOrDefault(collection.FieldPropertyValue(propertyName, "lmargin"), 0.0D);
        rightMargin = Utils.parseDoubleOrDefault(collection.FieldPropertyValue(propertyName, "rmargin"), 0.0D);
        topMargin = Utils.parseDoubleOrDefault(collection.FieldPropertyValue(propertyName, "tmargin"), 0.0D);
        bottomMargin = Utils.parseDoubleOrDefault(collection.FieldPropertyValue(propertyName, "bmargin"), 0.0D);

        disabledVisible = false;
    }
}
