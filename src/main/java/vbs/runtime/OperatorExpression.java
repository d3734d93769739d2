package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Locale;

import activitysupport.ScriptRuntime2;
import activitysupport.SourceLocatedException;
import activitysupport.ValueProvider;

/**
 * An operator of an expression, on one operand (right is null: "-", "Not") or two: arithmetic
 * ("^", "*", "/", "\", "Mod", "+", "-"), concatenation ("&"), comparison ("=", "<>", "<", ">",
 * "<=", ">=", "Is") and logical or bitwise ("And", "Or", "Xor", "Eqv", "Imp"), as VBScript gives
 * them: Empty (null) is 0 in arithmetic and "" in text; "+" of two strings joins them; "/" always
 * gives a double, "\" and Mod work on the operands rounded to whole numbers; a comparison of a
 * number with a numeric string compares numbers, else texts; the logical operators work bit by bit
 * on numbers and give a boolean for booleans.
 */
public class OperatorExpression extends Expression {
    public final String operator;
    public final Expression left;
    public final Expression right;

    public OperatorExpression(String operator, Expression left, Expression right, int priority) {
        super(priority);
        this.operator = operator.toLowerCase(Locale.US);
        this.left = left;
        this.right = right;
    }

    @Override
    public Object evaluate(ScriptRuntime2 scriptRuntime, int mode) {
        Object a = valueOf(left.evaluate(scriptRuntime, 0));
        if (right == null) {
            if (operator.equals("not")) {
                return a instanceof Number ? narrow(~toLong(a)) : (Object) !toBoolean(a);
            }
            return negate(a);
        }
        Object b = valueOf(right.evaluate(scriptRuntime, 0));
        try {
            switch (operator) {
                case "&":
                    return toText(a) + toText(b);
                case "+":
                    if (a instanceof String && b instanceof String) {
                        return (String) a + b;
                    }
                    if (isWhole(a) && isWhole(b)) {
                        return narrow(toLong(a) + toLong(b));
                    }
                    return toDouble(a) + toDouble(b);
                case "-":
                    if (isWhole(a) && isWhole(b)) {
                        return narrow(toLong(a) - toLong(b));
                    }
                    return toDouble(a) - toDouble(b);
                case "*":
                    if (isWhole(a) && isWhole(b)) {
                        return narrow(toLong(a) * toLong(b));
                    }
                    return toDouble(a) * toDouble(b);
                case "/":
                    return divide(toDouble(a), toDouble(b));
                case "\\":
                    return narrow(Math.round(Math.rint(toDouble(a))) / divisor(b));
                case "mod":
                    return narrow(Math.round(Math.rint(toDouble(a))) % divisor(b));
                case "^":
                    return Math.pow(toDouble(a), toDouble(b));
                case "=":
                    return compare(a, b) == 0;
                case "<>":
                    return compare(a, b) != 0;
                case "<":
                    return compare(a, b) < 0;
                case ">":
                    return compare(a, b) > 0;
                case "<=":
                    return compare(a, b) <= 0;
                case ">=":
                    return compare(a, b) >= 0;
                case "is":
                    return a == b;
                case "and":
                    return logical(a, b, bitwise(a, b) ? toLong(a) & toLong(b) : 0, toBoolean(a) && toBoolean(b));
                case "or":
                    return logical(a, b, bitwise(a, b) ? toLong(a) | toLong(b) : 0, toBoolean(a) || toBoolean(b));
                case "xor":
                    return logical(a, b, bitwise(a, b) ? toLong(a) ^ toLong(b) : 0, toBoolean(a) ^ toBoolean(b));
                case "eqv":
                    return logical(a, b, bitwise(a, b) ? ~(toLong(a) ^ toLong(b)) : 0, toBoolean(a) == toBoolean(b));
                case "imp":
                    return logical(a, b, bitwise(a, b) ? ~toLong(a) | toLong(b) : 0, !toBoolean(a) || toBoolean(b));
                default:
                    throw new IllegalStateException("Unknown operator " + operator);
            }
        } catch (ArithmeticException ex) {
            String msg = scriptRuntime.evaluate("SYS_MSG_VBS_DIVISIONBYZERO", "VBS Runtime Error. Division by zero.");
            throw new SourceLocatedException(msg, -1, getPriority());
        } catch (NumberFormatException ex) {
            String msg = scriptRuntime.evaluate("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type mismatch: {0}");
            throw new SourceLocatedException(msg.replace("{0}", String.valueOf(ex.getMessage())), -1, getPriority());
        }
    }

    /** The value of an operand: what a runtime object with a value holds. */
    static Object valueOf(Object value) {
        if (value instanceof ResultHolder) {
            value = ((ResultHolder) value).getResult();
        }
        if (value instanceof IRuntimeObject && value instanceof ValueProvider) {
            value = ((ValueProvider) value).getValue();
        }
        return value;
    }

    static Object negate(Object a) {
        if (isWhole(a)) {
            return narrow(-toLong(a));
        }
        return -toDouble(a);
    }

    static Object divide(double a, double b) {
        if (b == 0) {
            throw new ArithmeticException("Division by zero");
        }
        return a / b;
    }

    static long divisor(Object b) {
        long value = Math.round(Math.rint(toDouble(b)));
        if (value == 0) {
            throw new ArithmeticException("Division by zero");
        }
        return value;
    }

    private static boolean bitwise(Object a, Object b) {
        return a instanceof Number || b instanceof Number;
    }

    static Object logical(Object a, Object b, long bits, boolean truth) {
        if (a instanceof Number || b instanceof Number) {
            return narrow(bits);
        }
        return truth;
    }

    /** Whole numbers (and Empty or booleans) keep integer arithmetic; anything else is a double. */
    static boolean isWhole(Object value) {
        return value == null || value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof Boolean;
    }

    static Object narrow(long value) {
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return (int) value;
        }
        return value;
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            // VBScript's True is -1.
            return (Boolean) value ? -1 : 0;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return Math.round(Math.rint(toDouble(value)));
    }

    static double toDouble(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? -1 : 0;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            throw new NumberFormatException("'' is not a number");
        }
        return Double.parseDouble(text);
    }

    static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true")) {
                return true;
            }
            if (text.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return toDouble(value) != 0;
    }

    static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "True" : "False";
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
        }
        return value.toString();
    }

    static boolean isNumeric(Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            return true;
        }
        if (value instanceof String) {
            try {
                toDouble(value);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return false;
    }

    /** Numbers (or a number and a numeric string) compare as numbers; anything else as text. */
    static int compare(Object a, Object b) {
        boolean numberA = a instanceof Number || a instanceof Boolean;
        boolean numberB = b instanceof Number || b instanceof Boolean;
        if ((numberA || a == null) && (numberB || b == null) || (numberA && isNumeric(b)) || (numberB && isNumeric(a))) {
            return Double.compare(toDouble(a), toDouble(b));
        }
        return toText(a).compareTo(toText(b));
    }
}
