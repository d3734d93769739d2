/*
 * Exception that carries a numeric code and a description, both handed to XoneException.
 */
package app.data;

import exceptions.XoneException;

public class CodedException extends XoneException {

    public CodedException(int code, String description) {
        super(code, description);
    }
}
