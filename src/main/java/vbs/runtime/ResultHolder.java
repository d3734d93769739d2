package vbs.runtime;

/**
 * A runtime value that holds the result of an evaluation.
 */
public interface ResultHolder {
    Object getResult();
}
