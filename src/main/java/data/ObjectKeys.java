package data;

/**
 * Keys that name one object of a collection, as "collection:field=value", for queues that must
 * hold each object once.
 */
public final class ObjectKeys {
    private ObjectKeys() {
    }

    public static String makeKey(String collectionName, String fieldName, String value) {
        return collectionName + ":" + fieldName + "=" + value;
    }
}
