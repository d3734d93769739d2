package callbacks;

import com.android.xone.controls.views.XOneSlider;
import com.pelvera.interfaces.IXoneObject;

import tasks.AsyncTaskRunner;

/**
 * Writes the value a slider was moved to into the object's field, in the background. A failure
 * is shown by the slider.
 */
public final class ContentNodeLookup implements AsyncTaskRunner.AsyncCallback {
    public final XOneSlider view;
    public final IXoneObject dataObject;
    public final String propName;
    public final int value;

    public ContentNodeLookup(XOneSlider view, IXoneObject dataObject, String propName, int value) {
        this.view = view;
        this.dataObject = dataObject;
        this.propName = propName;
        this.value = value;
    }

    @Override
    public void doInBackground() {
        if (dataObject != null && propName != null && propName.length() > 0) {
            dataObject.put(propName, value);
        }
    }

    @Override
    public void onError(Exception e) {
        view.reportError(e);
    }
}
