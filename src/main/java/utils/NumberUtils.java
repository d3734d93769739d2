package utils;

public final class NumberUtils {
}
