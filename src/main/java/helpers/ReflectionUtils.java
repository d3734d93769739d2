package helpers;

public final class ReflectionUtils {
}
