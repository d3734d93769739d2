package actions;

/**
 * How data objects follow their changes on screen: Auto and FullAuto keep the views bound to the
 * object's changes; FullAuto also runs with no screen to refresh.
 */
public enum AutoMode {
    Auto,
    FullAuto
}
