package helpers;

import android.content.Context;
import android.content.Intent;

/**
 * Intents for system screens that may be missing on a device.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * An intent for the action, or null when no activity on the device handles it.
     */
    public static Intent getResolvableIntent(final Context context, final String action) {
        final Intent intent = new Intent(action);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }
}
