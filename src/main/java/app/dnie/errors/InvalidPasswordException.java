package app.dnie.errors;

/**
 * Thrown when the password is invalid.
 */
public final class InvalidPasswordException extends DnieException {
    /**
     * remaining is printed exactly as given, without a range check.
     */
    public InvalidPasswordException(int remaining) {
        super("Contraseña inválida. Reintentos restantes antes de que el DNIe se bloquee: " + remaining);
    }
}
