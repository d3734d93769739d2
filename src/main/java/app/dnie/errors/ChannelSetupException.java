package app.dnie.errors;

/**
 * Thrown when the secure channel with the card cannot be established.
 */
public final class ChannelSetupException extends DnieException {
    /**
     * Fixed message that asks the user to check the CAN number.
     */
    public ChannelSetupException() {
        super("Error al montar el canal seguro. Verifique el número CAN");
    }
}
