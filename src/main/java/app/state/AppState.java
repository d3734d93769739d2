/*
 * Three application states, declared in the order NotRunning, NotLoggedInYet, Running.
 */
package app.state;

public enum AppState {
    NotRunning,
    NotLoggedInYet,
    Running
}
