/*
 * Pairs a text with an extras map in final fields, built directly or through Builder's chained
 * setters. Both the builder and the instance store the given map reference as is, so later changes
 * to that map show through.
 */
package app.bugreport;

import java.util.Map;

public final class MessageData {

    public static class Builder {

        public CharSequence text;
        public Map extras;

        public MessageData build() {
            return new MessageData(text, extras);
        }

        public Builder setExtras(Map value) {
            extras = value;

            return this;
        }

        public Builder setText(CharSequence value) {
            text = value;

            return this;
        }

    }

    public final CharSequence text;
    public final Map extras;

    public MessageData(CharSequence text, Map extras) {
        this.text = text;
        this.extras = extras;
    }

    public Map getExtras() {
        return extras;
    }

    public CharSequence getText() {
        return text;
    }

}
