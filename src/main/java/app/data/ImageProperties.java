package app.data;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;

import conditions.ConditionEvaluator;

import java.io.File;

/**
 * Image source, display sizes, margins, cache timeout and disabled-state visibility for one field.
 */
public final class ImageProperties extends BaseStyle {

    public String width;
    public String height;

    public String galleryWidth;
    public String galleryHeight;
    public double leftMargin;
    public double rightMargin;
    public double topMargin;
    public double bottomMargin;
    public boolean disabledVisible;
    public String filePath;
    public long cacheTimeout;

    /**
     * A mode i of 2 reads "grid-" prefixed attributes; any other mode reads unprefixed ones.
     */
    public ImageProperties(IXoneObject ixoneobject, String s, int i) {
        super(ixoneobject, s, i);
        String s1;
        String s2;
        s1 = "";
        s2 = "grid-";
        if(i != 2) {
            s2 = s1;
        }

        String s3;

        // "src" takes precedence over "path".
        s3 = getObjectFieldWithPrefix(ixoneobject, s, "src", s2);
        if(TextUtils.isEmpty(s3))
            s3 = getObjectFieldWithPrefix(ixoneobject, s, "path", s2);

        if( ! TextUtils.isEmpty(s3)) {
            String s4 = Utils.D0(ixoneobject.getOwnerApp().getApplicationName(), ixoneobject.getOwnerApp().getAppPath(), s3);
            File file1 = new File(s4);
            // An existing file gives its absolute path. A directory gets the field's own value
            // appended as a file name. If the location is neither, filePath stays null.
            if(file1.isFile()) {
                filePath = file1.getAbsolutePath();
            } else if (file1.isDirectory()) {
                filePath = s4 + "/" + getRawStringField(ixoneobject, s);
            }
        }
        else {
            // With no src or path, the field's raw value is the path.
            filePath = getRawStringField(ixoneobject, s);
        }

        // A missing or unparseable cache timeout becomes -1.
        cacheTimeout = NumberUtils.parseLongOrDefault(getObjectFieldWithPrefix(ixoneobject, s, "cache-timeout", s2), -1L);
        if( ! TextUtils.isEmpty(filePath))
            filePath = filePath.trim();

        width = getObjectFieldWithPrefix(ixoneobject, s, "width", s2);
        height = getObjectFieldWithPrefix(ixoneobject, s, "height", s2);

        // Gallery sizes fall back to the regular width and height.
        galleryWidth = AttributeUtils.getStringOrDefault(getObjectFieldWithPrefix(ixoneobject, s, "width", "gallery-"), width);
        galleryHeight = AttributeUtils.getStringOrDefault(getObjectFieldWithPrefix(ixoneobject, s, "height", "gallery-"), height);

        // Margins always use unprefixed attributes, even in mode 2, and default to 0.0.
        leftMargin = Utils.p1(getObjectFieldOrEmpty(ixoneobject, s, "lmargin"), 0.0D);
        rightMargin = Utils.p1(getObjectFieldOrEmpty(ixoneobject, s, "rmargin"), 0.0D);
        topMargin = Utils.p1(getObjectFieldOrEmpty(ixoneobject, s, "tmargin"), 0.0D);
        bottomMargin = Utils.p1(getObjectFieldOrEmpty(ixoneobject, s, "bmargin"), 0.0D);

        String s5;
        s5 = getObjectFieldFlag(ixoneobject, s, "disablevisible", true);
        // Visible when disabled only if the condition is non-empty and evaluates to true for this
        // object.
        if( ! TextUtils.isEmpty(s5) && ConditionEvaluator.evaluate(ixoneobject, s5))
            disabledVisible = true;
        else
            disabledVisible = false;
    }

    /**
     * Collection-level variant. A directory is kept as the path itself, no src or path gives "",
     * and disabledVisible is always false.
     */
    public ImageProperties(IXoneCollection ixonecollection, String s, int i) {
        super(ixonecollection, s, i);
        String s1 = "";
        if(i == 2) {
            s1 = "grid-";
        }

        String s2;
        String s3;
        s2 = getCollectionFieldWithPrefix(ixonecollection, s, "src", s1);
        if(TextUtils.isEmpty(s2))
            s2 = getCollectionFieldWithPrefix(ixonecollection, s, "path", s1);

        if( ! TextUtils.isEmpty(s2)) {
            s3 = Utils.D0(ixonecollection.getOwnerApp().getApplicationName(), ixonecollection.getOwnerApp().getAppPath(), s2);
            File file = new File(s3);
            if(file.isFile())
                filePath = file.getAbsolutePath();
            else
            if(file.isDirectory()) {
                filePath = s3;
            }
        } else {
            filePath = "";
        }

        cacheTimeout = NumberUtils.parseLongOrDefault(getCollectionFieldWithPrefix(ixonecollection, s, "cache-timeout", s1), -1L);
        if( ! TextUtils.isEmpty(filePath))
            filePath = filePath.trim();

        width = getCollectionFieldWithPrefix(ixonecollection, s, "width", s1);
        height = getCollectionFieldWithPrefix(ixonecollection, s, "height", s1);

        galleryWidth = AttributeUtils.getStringOrDefault(getCollectionFieldWithPrefix(ixonecollection, s, "width", "gallery-"), width);
        galleryHeight = AttributeUtils.getStringOrDefault(getCollectionFieldWithPrefix(ixonecollection, s, "height", "gallery-"), height);

        leftMargin = Utils.p1(ixonecollection.FieldPropertyValue(s, "lmargin"), 0.0D);
        rightMargin = Utils.p1(ixonecollection.FieldPropertyValue(s, "rmargin"), 0.0D);
        topMargin = Utils.p1(ixonecollection.FieldPropertyValue(s, "tmargin"), 0.0D);
        bottomMargin = Utils.p1(ixonecollection.FieldPropertyValue(s, "bmargin"), 0.0D);

        disabledVisible = false;
    }
}
