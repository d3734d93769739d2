package dialogs;

public final class DialogFactory {
}
