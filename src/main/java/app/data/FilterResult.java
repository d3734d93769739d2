package app.data;

/**
 * The outcome of a validation rule or filter of a data object: whether the value passes, the
 * message to show when it does not, and a corrected value that the rule proposes (a check digit,
 * a normalised code).
 */
public class FilterResult {
    private boolean valid;
    private String message;
    private Object value;
    private boolean completed;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean getResult() {
        return valid;
    }

    public void setResult(boolean result) {
        this.valid = result;
    }

    public boolean booleanValue() {
        return valid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getCorrectedValue() {
        return value;
    }

    /** Marks the result as final: the combined rules that made it have all run. */
    public void complete() {
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }
}
