package callbacks;

/**
 * A step callback run on the UI thread, for instance once per item copied.
 */
public interface ClickHandler {
    void handle();
}
