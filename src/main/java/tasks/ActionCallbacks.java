package tasks;

public final class ActionCallbacks {
}
