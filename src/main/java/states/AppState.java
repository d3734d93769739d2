package states;

/**
 * Where the app stands for a client of the data provider: not loaded, loaded without a user
 * logged in, or running with a user.
 */
public enum AppState {
    NotRunning,
    NotLoggedInYet,
    Running
}
