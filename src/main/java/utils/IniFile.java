package utils;

public final class IniFile {
}
