package data;

/**
 * The direction of a file queued for replication: In for files that come from the server, Out
 * for files that this device sends. getValue is what the files queue stores in its REPLICATYPE
 * column.
 */
public enum ReplicaFileType {
    In(0),
    Out(1);

    private final int value;

    ReplicaFileType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
