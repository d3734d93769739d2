package activitysupport;

import android.content.Intent;
import android.os.Bundle;

/**
 * Starts activities for a result and notifies registered listeners.
 */
public interface ActivityLauncher
{
    void addActivityResultListener(final ActivityResultListener mListeners);

    void removeActivityResultListener(final ActivityResultListener mListeners);

    void startActivityForResult(final Intent intent, final int requestCode);

    void startActivityForResult(final Intent intent, final int requestCode,final Bundle args);
}
