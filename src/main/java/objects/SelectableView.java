package objects;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * The data object of a user (an object of a collection whose progid names the user type): the
 * application's logged-on user is one.
 */
public class SelectableView extends XoneDataObject {

    public SelectableView(XoneDataCollection collection) {
        super(collection);
    }
}
