package util;

public final class JsonUtils {
}
