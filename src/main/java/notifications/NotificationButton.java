/*
 * Buttons are made with Builder, whose values are copied into final fields at build time.
 * CacheRegistry reads the id, title, parameters and reply settings to build each notification
 * action. getTask gives the work a click runs on the data object.
 */
package notifications;

import com.pelvera.interfaces.IXoneObject;

import app.executor.NotificationExecuteTask;

/**
 * An action button of a notification that a script shows: its id and title, the node that a click
 * runs on the data object, and whether it takes a typed reply.
 */
public final class NotificationButton {
    /**
     * Boxed so that an unset id stays null; getId reports it as -1.
     */
    private final Integer id;
    private final String title;
    private final IXoneObject dataObject;
    private final String nodeName;
    private final boolean directReply;
    private final String directReplyLabel;
    private final String parameters;

    private NotificationButton(final Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.dataObject = builder.dataObject;
        this.nodeName = builder.nodeName;
        this.directReply = builder.directReply;
        this.directReplyLabel = builder.directReplyLabel;
        this.parameters = builder.parameters;
    }

    public int getId() {
        return id == null ? -1 : id;
    }

    public String getTitle() {
        return title;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getDirectReplyLabel() {
        return directReplyLabel;
    }

    public String getParameters() {
        return parameters;
    }

    /**
     * When this is true, CacheRegistry adds a reply box and sends the click to the reply receiver.
     */
    public boolean hasReply() {
        return directReply;
    }

    /**
     * Reads the same flag as hasReply.
     */
    public boolean isReplyEnabled() {
        return directReply;
    }

    /**
     * A new task for one click, or null when the button runs no node.
     */
    public NotificationExecuteTask getTask() {
        // Needs both a data object and a non-empty node name; if either is missing, this returns
        // null.
        if (dataObject == null || nodeName == null || nodeName.isEmpty()) {
            return null;
        }
        // Makes a fresh task on every call, passing getId() so that an unset id arrives as -1.
        return new NotificationExecuteTask(dataObject, nodeName, getId(), parameters);
    }

    /**
     * Each setter returns the builder for chaining; unset fields stay null, and directReply stays
     * false.
     */
    public static final class Builder {
        private Integer id;
        private String title;
        private IXoneObject dataObject;
        private String nodeName;
        private boolean directReply;
        private String directReplyLabel;
        private String parameters;

        public Builder setId(final Integer id) {
            this.id = id;
            return this;
        }

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public Builder setDataObject(final IXoneObject dataObject) {
            this.dataObject = dataObject;
            return this;
        }

        public Builder setNodeName(final String nodeName) {
            this.nodeName = nodeName;
            return this;
        }

        public Builder setDirectReply(final boolean directReply) {
            this.directReply = directReply;
            return this;
        }

        public Builder setDirectReplyLabel(final String directReplyLabel) {
            this.directReplyLabel = directReplyLabel;
            return this;
        }

        public Builder setParameters(final String parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * The builder can be reused: each build makes a new button from the builder's current
         * values.
         */
        public NotificationButton build() {
            return new NotificationButton(this);
        }
    }
}
