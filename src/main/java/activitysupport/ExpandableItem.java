/*
 * A view, per XoneBaseView, that reports whether it is collapsed, expanded or unspecified, and
 * lists its children.
 */
package activitysupport;

import java.util.List;

public interface ExpandableItem extends XoneBaseView {
    
    enum ExpansionState
    {
        COLLAPSED,
        EXPANDED, 
        UNSPECIFIED;
        
        /**
         * Builds a new array in declaration order on every call, so callers may change it freely.
         */
        public static ExpansionState[] getAll()
        {
            return new ExpansionState[] {
                    COLLAPSED, EXPANDED, UNSPECIFIED
            };
        }
    }
    
    ExpansionState getState();
    List getChildren();
}
