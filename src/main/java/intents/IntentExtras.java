package intents;

public final class IntentExtras {
}
