/*
 * Callback that receives each ChangeEvent handed to it through onEvent.
 */
package activitysupport;

import app.webcommand.ChangeEvent;

public interface EventListener {
    void onEvent(ChangeEvent event);
}
