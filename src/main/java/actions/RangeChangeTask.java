package actions;

import com.pelvera.interfaces.IXoneObject;

import app.slider.RangeSliderView;
import tasks.AsyncTaskRunner;

/**
 * Writes the range a slider was released on to the object's "from" and "to" fields, in the
 * background; a field whose name is empty is not written. A failure is shown by the slider's
 * screen.
 */
public final class RangeChangeTask implements AsyncTaskRunner.AsyncCallback {
    public final RangeSliderView view;
    public final IXoneObject dataObject;
    public final String fromKey;
    public final String toKey;
    public final float from;
    public final float to;

    public RangeChangeTask(RangeSliderView view, IXoneObject dataObject, String fromKey, String toKey, float from, float to) {
        this.view = view;
        this.dataObject = dataObject;
        this.fromKey = fromKey;
        this.toKey = toKey;
        this.from = from;
        this.to = to;
    }

    @Override
    public void doInBackground() {
        if (fromKey != null && fromKey.length() > 0)
            dataObject.put(fromKey, from);
        if (toKey != null && toKey.length() > 0)
            dataObject.put(toKey, to);
    }

    @Override
    public void onError(Exception e) {
        view.reportError(e);
    }
}
