package utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Recognizes the operators of filter and formula expressions.
 */
public final class StringChecks {
    private static final Set<String> OPERATORS = new HashSet<>(Arrays.asList(
            "+", "-", "*", "/", "<=", ">=", "<", ">", "=", "!=", "<>", "and", "or", "&"));

    private StringChecks() {
    }

    /**
     * True for an arithmetic, comparison, logical or concatenation operator; "and" and "or" in any
     * case.
     */
    public static boolean isOperator(String text) {
        return text != null && OPERATORS.contains(text.trim().toLowerCase(Locale.US));
    }

    /**
     * The keywords of an expression are its operators.
     */
    public static boolean isKeyword(String text) {
        return isOperator(text);
    }
}
