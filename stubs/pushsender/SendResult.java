package pushsender;

import java.util.List;

/**
 * Stand-in for the push server library's multicast result: one item per device token, in order.
 */
public final class SendResult {
    private final List<SendResultItem> results;

    public SendResult(List<SendResultItem> results) {
        this.results = results;
    }

    public List<SendResultItem> getResults() {
        return results;
    }
}
