/*
 * Framework exception without a message that keeps the default recoverable and loggable flags.
 */
package app.exception;

public final class UnspecifiedException extends FrameworkException {

}
