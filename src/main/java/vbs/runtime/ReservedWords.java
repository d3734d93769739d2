package vbs.runtime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The reserved words of VBScript, which cannot name a variable.
 */
public final class ReservedWords {
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList(
            "and", "as", "boolean", "byref", "byte", "byval", "call", "case", "class", "const",
            "currency", "debug", "dim", "do", "double", "each", "else", "elseif", "empty", "end",
            "endif", "enum", "eqv", "erase", "error", "event", "exit", "explicit", "false", "for",
            "function", "get", "goto", "if", "imp", "implements", "in", "integer", "is", "let",
            "like", "long", "loop", "lset", "me", "mod", "new", "next", "not", "nothing", "null",
            "on", "option", "optional", "or", "paramarray", "preserve", "private", "property",
            "public", "raiseevent", "redim", "rem", "resume", "rset", "select", "set", "shared",
            "single", "static", "stop", "sub", "then", "to", "true", "type", "typeof", "until",
            "variant", "wend", "while", "with", "xor"));

    private ReservedWords() {
    }

    public static boolean isReserved(String name) {
        return name != null && WORDS.contains(name.trim().toLowerCase(Locale.US));
    }
}
