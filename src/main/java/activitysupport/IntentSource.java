/*
 * Gives out the Intent that an object targets, through a single getter.
 */
package activitysupport;

import android.content.Intent;

public interface IntentSource {
    Intent getTargetIntent();
}
