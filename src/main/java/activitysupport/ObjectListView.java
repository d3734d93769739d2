/*
 * Contract for a list screen bound to data objects, adding filtering, selection, record paging,
 * scrolling, intent handling and error display to view selection and script calls from its parent
 * interfaces.
 */
package activitysupport;

import android.content.Intent;
import android.view.View;

import com.pelvera.interfaces.IXoneObject;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface ObjectListView extends ViewSelector, ScriptInvoker {
    String getFilter();
    void refreshView();

    List getListPropData();

    <T extends View> T getFooterView();

    String getSelectedProperty();

    IXoneObject getSelectedObject();

    boolean getRecordsEof();

    void setRecordsEof(boolean recordsEof);

    int getLastIndexObjectView();

    void setLastIndexObjectView(int index);

    /**
     * Declares the checked exceptions of waiting on a Future (interrupt, failure, timeout), so
     * callers must handle all three.
     */
    void getMoreRecords() throws InterruptedException, ExecutionException, TimeoutException;

    void setRowVisible(int mode, boolean refresh);

    void reset();

    void scrollToPosition(int position);

    /**
     * scrollToPosition and scrollToIndex are declared separately, each taking an int.
     */
    void scrollToIndex(int index);

    void handleIntent(Intent intent);

    void showError(Throwable caught);

    boolean getIsListViewRefreshing();

    void setIsListViewRefreshing(boolean isListViewRefreshing);

    String getCellBackgroundImage();


    /** Moves a list that follows a date to that date and time; lists without one ignore it. */
    default void setDateTime(String dateValue, String timeValue, boolean refresh) {
    }
}
