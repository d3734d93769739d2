/*
 * Exception whose message is a localized error string looked up through the given Context; it
 * wraps the cause and is neither recoverable nor loggable.
 */
package app.exception;

import android.content.Context;

import app.settings.StringIds;

public final class LocalizedException extends FrameworkException {

    public LocalizedException(Context context, Throwable throwable) {
        super(context.getString(StringIds.localizedError), throwable);
    }

    @Override
    public boolean isRecoverable() {
        return false;
    }

    @Override
    public boolean isLoggable() {
        return false;
    }

}
