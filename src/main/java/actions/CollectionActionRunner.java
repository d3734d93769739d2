package actions;

import app.model.CollectionAction;

/**
 * Runs a collection's maintenance action by its name.
 */
public final class CollectionActionRunner {
    private CollectionActionRunner() {
    }

    public static Object run(final CollectionAction action) {
        if (action == null || action.getName() == null) {
            return null;
        }
        return action.getCollection().ExecuteAction(action.getName());
    }
}
