package replicaerrors;

/**
 * Thrown while registering an application whose license.ini turns replication off.
 */
public class DisabledReplicaException extends RuntimeException {
    public DisabledReplicaException(String message) {
        super(message);
    }
}
