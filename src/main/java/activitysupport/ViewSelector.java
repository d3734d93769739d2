/*
 * Marks views as activated, or as the selected view.
 */
package activitysupport;

import android.view.View;

public interface ViewSelector
{
    void setViewActivated(View view, boolean flag);

    void setSelectedView(View view);
}
