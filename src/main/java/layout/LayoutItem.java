package layout;

import activitysupport.XmlNode;
import config.ConfigSource;

/**
 * The element that a layout node stands for.
 */
public class LayoutItem extends ConfigSource {
    public LayoutItem(String name, String type, XmlNode node) {
        super(name, type, node);
    }

    /** The element's visibility condition (its "visible" attribute) parsed, or null when it has none. */
    public activitysupport.TreeModel getModel() {
        return parseCondition(getAttribute("visible"));
    }

    /** The element's lock condition (its "locked" attribute) parsed, or null when it has none. */
    public activitysupport.TreeModel getAltModel() {
        return parseCondition(getAttribute("locked"));
    }

    private static activitysupport.TreeModel parseCondition(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        app.data.ExpressionEvaluator condition = new app.data.ExpressionEvaluator(null);
        return condition.parse(text) == -1 ? null : condition;
    }
}
