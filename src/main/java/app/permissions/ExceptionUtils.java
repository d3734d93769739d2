package app.permissions;

/**
 * Lets checked exceptions propagate without being wrapped or declared.
 */
public abstract class ExceptionUtils {
    /**
     * Never returns. The return type lets callers write "throw unwrap(e)" so the compiler sees the
     * branch end.
     */
    public static RuntimeException unwrap(Throwable throwable) {
        if (throwable instanceof RuntimeException){
            throw (RuntimeException) throwable;
        }
        // This only hides checked exceptions from the compiler. At runtime it works
        // like any other exception
        sneakyThrow(throwable);
        // Dead code
        throw new AssertionError("Dead code!");
    }

    public static void sneakyThrow(Throwable exceptionObject) {
        try {
            throw exceptionObject;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is erased, so the checked exception escapes undeclared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable exceptionToThrow) throws T {
        throw (T) exceptionToThrow;
    }
}
