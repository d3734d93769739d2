package util;

/**
 * Readies the runtime before platform classes that apps do not normally see (such as a vendor's
 * settings classes) are looked up by reflection. Such classes are looked up by plain reflection
 * here, so there is nothing to ready; the call stays so that a runtime that does need it has one
 * place for it.
 */
public final class EnvironmentHelper {

    private EnvironmentHelper() {
    }

    public static void prepare() {
    }
}
