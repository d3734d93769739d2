package promisecore;

/**
 * The work a promise was made from. It is given the promise's resolve and reject handlers and
 * settles the promise by calling one of them.
 */
public interface PromiseSource {

    void start(ValueHandler resolve, ValueHandler reject);
}
