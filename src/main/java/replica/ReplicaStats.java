package replica;

/**
 * One reading of the replication console: records waiting in the queue, and what was sent and
 * received, as the console shows them.
 */
public final class ReplicaStats {
    private final String queueCount;
    private final String tx;
    private final String rx;

    public ReplicaStats(final String queueCount, final String tx, final String rx) {
        this.queueCount = queueCount;
        this.tx = tx;
        this.rx = rx;
    }

    public String getQueueCount() {
        return queueCount;
    }

    public String getTx() {
        return tx;
    }

    public String getRx() {
        return rx;
    }
}
