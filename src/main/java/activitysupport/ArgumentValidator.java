/*
 * Reports whether an argument array passes a check that may fail with NoSuchAlgorithmException.
 */
package activitysupport;

import java.security.NoSuchAlgorithmException;

public interface ArgumentValidator {
    boolean validate(Object[] args) throws NoSuchAlgorithmException;
}
