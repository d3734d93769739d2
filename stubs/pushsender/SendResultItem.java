package pushsender;

/**
 * Stand-in for the push server library's result for one device token: the message id, or the
 * error that the server gave.
 */
public final class SendResultItem {
    private final String messageId;
    private final String error;

    public SendResultItem(String messageId, String error) {
        this.messageId = messageId;
        this.error = error;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getError() {
        return error;
    }
}
