package activitysupport;

/**
 * A named text with its style flags (app.data.TextState); the application hands its debug
 * context out under this type.
 */
public interface TextStateHolder {
}
