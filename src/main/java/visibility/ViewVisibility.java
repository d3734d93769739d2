package visibility;

import com.pelvera.interfaces.IXoneObject;

import layout.LayoutNode;

/**
 * Whether a property's view is hidden for a data object.
 */
public final class ViewVisibility {

    private ViewVisibility() {
    }

    /**
     * Evaluates the layout node's "visible" attribute for the object. Without a node the view is
     * shown.
     */
    public static boolean isHidden(IXoneObject dataObject, LayoutNode layoutNode, String propName) throws InterruptedException {
        if (layoutNode == null) {
            return false;
        }
        layoutNode.evaluate(dataObject);
        return layoutNode.isHidden();
    }
}
