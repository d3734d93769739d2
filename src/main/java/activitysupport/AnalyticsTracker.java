/*
 * Logs named events with Bundle parameters; setEnabled switches logging on or off.
 */
package activitysupport;

import android.os.Bundle;

public interface AnalyticsTracker
{
    void setEnabled(boolean enabled);

    void logEvent(final String strEvent, final Bundle args);
}
