package appstate;

/**
 * How far the running app has come: not loaded, loaded with nobody logged in, or running for a
 * user.
 */
public enum AppState {
    NotRunning,
    NotLoggedInYet,
    Running
}
