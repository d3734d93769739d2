package replicaruntime;

/**
 * Whether secure provisioning lets the replicator run: locked, unlocked, or unlocked for the one
 * cycle that secure provisioning itself started.
 */
public enum ProvisioningState {
    LOCKED,
    UNLOCKED,
    UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING
}
