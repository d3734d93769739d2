package xone.runtime.events;

import com.pelvera.annotations.ScriptAllowed;

/**
 * Handed to the app's registerPush scripts once the push service gives this device its token.
 */
@ScriptAllowed
public final class EventOnPushRegistered {
    @ScriptAllowed
    public String pushToken;

    @ScriptAllowed
    @Override
    public String toString() {
        return "onPushRegistered event object.\npushToken: " + this.pushToken;
    }
}
