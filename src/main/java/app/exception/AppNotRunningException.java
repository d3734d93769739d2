/*
 * Signals an operation attempted while the application is not running.
 */
package app.exception;

public final class AppNotRunningException extends FrameworkException {

    public AppNotRunningException() {
        super("Application is not running, cannot perform operation");
    }

}
