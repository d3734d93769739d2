/*
 * Lets callers start activities for a result, optionally with an options Bundle, and register
 * listeners that receive those results.
 */
package activitysupport;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityLauncher
{
    void addActivityResultListener(final ActivityResultListener listener);

    void removeActivityResultListener(final ActivityResultListener listener);

    void startActivityForResult(final Intent intent, final int requestCode);

    void startActivityForResult(final Intent intent, final int requestCode,final Bundle args);
}
