/*
 * Receives one activity result; getRequestCode names the request it answers.
 */
package activitysupport;

import android.content.Intent;

public interface ActivityResultListener
{
    void onActivityResult(int intResult, Intent intent);

    int getRequestCode();
}
