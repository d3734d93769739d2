package exceptions;

/**
 * Reading appwizard.xml, the definition of the app, failed; LoadAppActivity shows it under a title of its own.
 */
public class AppWizardException extends RuntimeException {

    public AppWizardException(String message) {
        super(message);
    }

    /** Keeps the message of the cause. */
    public AppWizardException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
