package promisecore;

/**
 * Takes the value a promise settled with and gives the value passed on down its chain.
 */
public interface ValueHandler {

    Object handle(Object value);
}
