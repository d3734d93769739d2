package exceptions;

import android.content.Context;

import com.pelvera.android.framework.xoneApp;

/**
 * No installed app can handle an intent that a screen wanted to start (a camera, a file picker).
 * The message is the string resource given, in the device language.
 */
public class ActivityLaunchException extends RuntimeException {
    private final int messageId;

    public ActivityLaunchException(int messageId) {
        super(resolve(messageId));
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    private static String resolve(int messageId) {
        final Context context = xoneApp.getContext();
        return context == null ? "Activity not found" : context.getString(messageId);
    }
}
