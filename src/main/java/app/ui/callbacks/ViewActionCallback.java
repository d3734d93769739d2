/*
 * Handles an action on an item inside a page container. If the activity's selected view is the
 * text input, the background step dispatches an event for the current property with that input's
 * text. The post-execute step opens a fragment dialog named by the tag of the item's parent view.
 * Each step first fetches the base activity and stops quietly if the page has none.
 */
package app.ui.callbacks;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.PageContainerView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import activitysupport.ErrorReporter;

import tasks.ActionCallbacks;
import tasks.AsyncTaskRunner;

import java.text.ParseException;

public final class ViewActionCallback implements AsyncTaskRunner.AsyncCallback {
    @NonNull
    public final PageContainerView contentView;
    @NonNull
    public final View itemView;

    public ViewActionCallback(@NonNull PageContainerView contentView, @NonNull View itemView) {
        this.contentView = contentView;
        this.itemView = itemView;
    }

    @Override
    public void onError(@NonNull Exception exception) {
        final XoneBaseActivity baseActivity = contentView.getBaseActivity();
        if (baseActivity == null) {
            return;
        }

        // Errors go to ErrorReporter with an empty message and the app data, through the
        // activity's handler.
        ErrorReporter.report(baseActivity.getHandler(), "", exception, xoneApp.getAppData());
    }

    @Override
    public void onPostExecute() {
        final XoneBaseActivity baseActivity = contentView.getBaseActivity();
        if (baseActivity == null) {
            return;
        }

        View selectedView = Utils.findViewByIdRecursive(itemView, ResIds.selectableView);
        // If the item holds no selectable view, no dialog opens.
        if (selectedView == null) {
            return;
        }

        PageContainerView.hideSoftInput(itemView);
        // The parent's tag must be a String; it is both the window title and the dialog name. The
        // scroll position is saved before the dialog opens, and focus is cleared afterwards.
        final String dialogName = (String)((View)itemView.getParent()).getTag();
        baseActivity.setTitle(dialogName);
        baseActivity.setSelectedView(selectedView);
        baseActivity.setScroll(contentView.getScrollX(), contentView.getScrollY());
        baseActivity.showFragmentDialog(dialogName, contentView.getDataObject());
        PageContainerView.clearCurrentFocus(contentView);
    }

    @Override
    public void doInBackground() throws InterruptedException, ParseException {
        final XoneBaseActivity baseActivity = contentView.getBaseActivity();
        if (baseActivity == null) {
            return;
        }

        final View selectedView = baseActivity.getSelectedView();
        if (selectedView == null) {
            return;
        }

        // Only a text input selection triggers the event, and its text is the event's single
        // argument.
        if (selectedView.getId() != ResIds.textInput) {
            return;
        }
        final String propertyName = ((EditText)selectedView).getText().toString();
        baseActivity.dispatchEvent(baseActivity.getDataObject(), baseActivity.getCurrentPropertyName(), new Object[]{propertyName}, false, false);
    }

    @Override
    public void execute() {
        ActionCallbacks.execute(this);
    }
}
