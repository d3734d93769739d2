/*
 * Contract for a framework view: its text, visibility and editability, size and padding, name,
 * tag, index and type, links to its layout definition and data object, and lookup of a child or
 * parent by id.
 */
package activitysupport;

import com.pelvera.interfaces.IXoneObject;

import actions.ActionDefinition;

public interface XoneBaseView {
    String getText();
    void setText(String text);
    void setVisible(boolean visibility);
    String getName();
    boolean isShown();
    PropertyDescriptor findChildView(String id);
    ActionDefinition getLayout();
    String getTag();
    int getIndex();
    String getType();
    void setEditable(boolean editable);
    boolean isEditable();
    int getWidth();
    int getHeight();
    int getPadding();
    String getValue();
    PropertyDescriptor findParentView(String id);
    IXoneObject getDataObject();

    /**
     * The three defaults are aliases that forward to getLayout, getTag and findChildView, so
     * implementers only need to write those.
     */
    default ActionDefinition getActionDefinition() {
        return getLayout();
    }

    default String getTagName() {
        return getTag();
    }

    default PropertyDescriptor getPropertyDescriptor(String id) {
        return findChildView(id);
    }
}
