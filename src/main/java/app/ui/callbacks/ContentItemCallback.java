/*
 * Handles a tap on a row of a content list. The background step marks the row at position as
 * selected in both the view and its adapter. The post-execute step then lets the view consume the
 * selection, opens an edit screen for the item, or just highlights the row. The list view is held
 * only through a weak reference, so each step first checks that it still exists, and does nothing
 * or only prints the error once it is gone.
 */
package app.ui.callbacks;

import app.data.XOneRecyclerListAdapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.PageContainerView;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import tasks.ActionCallbacks;
import tasks.AsyncTaskRunner;

import java.lang.ref.WeakReference;

public final class ContentItemCallback implements AsyncTaskRunner.AsyncCallback {
    @NonNull
    public final WeakReference viewRef;
    public final int position;
    @Nullable
    public final Object itemKey;

    public ContentItemCallback(@NonNull XOneContentRecyclerView view, @Nullable Object itemKey, int position) {
            this.viewRef = new WeakReference(view);
            this.itemKey = itemKey;
            this.position = position;
    }

    public final XOneContentRecyclerView getView() {
        return (XOneContentRecyclerView)viewRef.get();
    }

    @Override
    public void onError(Exception exception) {
        XOneContentRecyclerView view = getView();
        if (view == null) {
            exception.printStackTrace();
            return;
        }

        view.showError(exception);
    }

    @Override
    public void onPostExecute() {
        XOneContentRecyclerView view = getView();
        if (view == null) {
            return;
        }

        //
        // Notify application if needed.
        //
        if (view.onSelectItem(position, itemKey))
            return;

        //
        // Edit mask set -> open the edit screen.
        //
        if ((view.getMaskEdit() & 1) > 0 || (view.getMaskEdit() & 2) > 0) {
            // Either edit mask bit (value 1 or 2) opens the edit screen; a mask of 4 alone goes
            // straight to setRowSelected. The target collection is the owning object's contents
            // with the view's contents name.
            IXoneCollection c = getCollection(view.getDataObject(), view.getContentsName());

            if (c == null) {
                throw new NullPointerException("Cannot obtain target collection");
            }

            Intent intent = XoneBaseActivity.createActivityIntent(c);
            intent.putExtra("contentName", view.getContentsName());
            intent.putExtra("parentID",
                    ((PageContainerView)view.getParentView()).getBaseActivity().getPendingResult());
            intent.putExtra("saveandquit", true);
            intent.putExtra("maskedit", view.getMaskEdit());
            // An absent or empty key identifies the item by row position. A String key is sent as
            // "ID", and any other key is cast to Integer and sent as "index", so it must be an
            // Integer.
            if ((itemKey == null) || ((itemKey instanceof String) && (TextUtils.isEmpty((String) itemKey)))) {
                intent.putExtra("index", position);
            } else {
                if (itemKey instanceof String)
                    intent.putExtra("ID", (String) itemKey);
                else
                    intent.putExtra("index", (Integer) itemKey);
            }
            // Request code 503 tags this edit screen's result when it returns to the parent
            // activity.
            view.getParentActivity().startActivityForResult(intent, 503);
        } else
            view.setRowSelected(position, itemKey);
    }

    @Override
    public void doInBackground() {
        XOneContentRecyclerView view = getView();
        if (view == null) {
            return;
        }

        XOneRecyclerListAdapter listAdapter = view.getListAdapter();
        // Updates the selection index in both the view and the list adapter, then passes the
        // view's current selected view back to setSelectedView.
        view.setSelectedItemInternal(position);
        listAdapter.setSelectedIndex(position);
        View prevView = view.getSelectedView();
        view.setSelectedView(prevView);
    }

    public static IXoneCollection getCollection(IXoneObject dataObject, String contentName) {
        try {
            // Any exception from Contents is printed and turned into null, which onPostExecute
            // turns into a NullPointerException.
            return dataObject.Contents(contentName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void execute() {
        ActionCallbacks.execute(this);
    }
}
