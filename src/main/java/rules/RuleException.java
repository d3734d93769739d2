package rules;

import exceptions.XoneException;

/** A validation rule of a data object failed, with the code and message that the rule gives. */
public class RuleException extends XoneException {

    public RuleException(int code, String message) {
        super(code, message);
    }
}
