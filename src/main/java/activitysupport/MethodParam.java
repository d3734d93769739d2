package activitysupport;

/**
 * A formal parameter of a script method, with the type code that the data object converts an
 * argument to before the call (2 and 3 long, 5 double; any other code passes the value unchanged).
 */
public interface MethodParam {
    int getType();
}
