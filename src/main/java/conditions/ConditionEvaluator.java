/*
 * Decides a display condition for an object: a blank condition is false and a bare true or false
 * is read directly. Otherwise the text gets two substitution passes, ##FLD_name## macros first and
 * then bare identifiers that the object has as fields, each replaced by a literal of the field's
 * value. The result goes to ExpressionEvaluator, and NumberUtils.toBoolean turns its answer into a
 * boolean with false as the fallback.
 */
package conditions;

import android.text.TextUtils;

import app.data.ExpressionEvaluator;

import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates a display condition of an object, such as disablevisible="##FLD_STATUS##=1" or
 * "STATUS = 1 and TOTAL > 0". Field references (##FLD_name## or a bare field name of the object)
 * are replaced by the object's values before the expression is evaluated.
 */
public final class ConditionEvaluator {
    private static final Pattern FIELD_MACRO = Pattern.compile("##FLD_([^#]+)##");
    /**
     * Quoted strings, single with '' as an escaped quote or double, are matched as whole tokens so
     * that words inside them, including literals the macro pass inserted, are never taken as field
     * names.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|\\b[A-Za-z_%][\\w%]*\\b");

    private ConditionEvaluator() {
    }

    public static boolean evaluate(IXoneObject obj, String condition) {
        if (TextUtils.isEmpty(condition) || condition.trim().isEmpty()) {
            return false;
        }
        String text = condition.trim();
        // Boolean.parseBoolean ignores case, so "TRUE" gives true as well.
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text);
        }
        if (obj != null) {
            Matcher macro = FIELD_MACRO.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (macro.find()) {
                // quoteReplacement stops a '$' or '\' in a field value from being read as a group
                // reference by appendReplacement.
                macro.appendReplacement(sb, Matcher.quoteReplacement(literal(obj.get(macro.group(1)))));
            }
            macro.appendTail(sb);
            text = sb.toString();

            Matcher names = IDENTIFIER.matcher(text);
            sb = new StringBuffer();
            while (names.find()) {
                String word = names.group();
                String replacement = word;
                char first = word.charAt(0);
                // Quoted tokens and the operators and/or pass through unchanged, even when the
                // object has a field named "and" or "or".
                if (first != '\'' && first != '"' && !word.equalsIgnoreCase("and") && !word.equalsIgnoreCase("or")
                        && obj.FieldExists(word)) {
                    replacement = literal(obj.get(word));
                }
                names.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            names.appendTail(sb);
            text = sb.toString();
        }
        Object result = new ExpressionEvaluator(null).parseAndEvaluate(text);
        return NumberUtils.toBoolean(result, false);
    }

    /**
     * null becomes '', a Boolean becomes 1 or 0, and a Number stays bare; anything else is
     * single-quoted with inner quotes doubled, so O'Hara becomes 'O''Hara'.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "''";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
