package pushsender;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the push server library's message (data pairs, priority and the address it is
 * sent to), built with MessageBuilder.
 */
public final class Message2 {
    private final Map<String, String> data;
    private final String to;
    private final String priority;

    private Message2(MessageBuilder builder) {
        this.data = new LinkedHashMap<String, String>(builder.data);
        this.to = builder.to;
        this.priority = builder.priority;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getTo() {
        return to;
    }

    public String getPriority() {
        return priority;
    }

    public static final class MessageBuilder {
        private final Map<String, String> data = new LinkedHashMap<String, String>();
        private String to;
        private String priority;

        public MessageBuilder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public MessageBuilder setTo(String to) {
            this.to = to;
            return this;
        }

        public MessageBuilder setPriority(String priority) {
            this.priority = priority;
            return this;
        }

        public Message2 build() {
            return new Message2(this);
        }
    }
}
