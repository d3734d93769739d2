package core;

import com.pelvera.interfaces.IXoneObject;

/**
 * A field view that reloads itself when the value of its property changes.
 */
public interface ExtendedXoneView {
    void onFieldChanged(IXoneObject dataObject, String propName);
}
