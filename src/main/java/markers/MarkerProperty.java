package markers;

import android.text.TextUtils;

import activitysupport.XmlNode;

/**
 * A description field of a map collection (a prop with mapview-description="true"): the field whose
 * value is a line of its marker's description, and whether that value is also drawn as the
 * marker's label (marker-label="true").
 */
public final class MarkerProperty {
    public final String fieldName;
    public final boolean label;

    public MarkerProperty(XmlNode node) {
        this.fieldName = node.getAttribute("name");
        final String value = node.getAttribute("marker-label");
        this.label = !TextUtils.isEmpty(value) && Boolean.parseBoolean(value.trim());
    }

    public boolean isLabel() {
        return label;
    }

    public String getFieldName() {
        return fieldName;
    }
}
