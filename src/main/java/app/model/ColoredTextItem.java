package app.model;

/**
 * One line of the replication log as shown in the console: errors (the log's SEVERE records) in
 * red, information records in green, the rest in gray.
 */
public final class ColoredTextItem {
    private final long id;
    private final String text;

    public ColoredTextItem(long id, String text) {
        this.id = id;
        this.text = text == null ? "" : text;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isError() {
        return text.startsWith("SEVERE") || text.contains("***");
    }

    public boolean isSuccess() {
        return !isError() && text.startsWith("INFO");
    }
}
