package engine;

import exceptions.XoneException;

/** A collection of the app's mappings could not be loaded (its file is missing or unreadable). */
public class CollectionLoadException extends XoneException {
    private final String collectionName;

    public CollectionLoadException(int code, String message, String collectionName) {
        super(code, message);
        this.collectionName = collectionName;
    }

    public String getCollectionName() {
        return collectionName;
    }
}
