package util;

public final class BundleUtils {
}
