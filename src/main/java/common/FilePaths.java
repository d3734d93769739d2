package common;

public final class FilePaths {
}
