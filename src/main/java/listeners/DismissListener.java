package listeners;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.interfaces.IXoneObject;

/**
 * Runs the ondismiss="..." node of a frame, against the frame's object, when the frame is
 * swiped away.
 */
public final class DismissListener implements SwipeDismissBehavior.OnDismissListener {
    public final String nodeName;

    public DismissListener(String nodeName) {
        this.nodeName = nodeName;
    }

    @Override
    public void onDismiss(View view) {
        if (view instanceof EditFramePage) {
            IXoneObject dataObject = ((EditFramePage) view).getDataObject();
            if (dataObject != null)
                dataObject.ExecuteNode(nodeName);
        }
    }

    @Override
    public void onDragStateChanged(int state) {
    }
}
