package promisecore;

/**
 * State of one script promise.
 */
public enum PromiseState {
    PENDING,
    FULFILLED,
    REJECTED
}
