package db;

/**
 * A failed database operation with its numeric code, a short title and a detail text (queueing
 * an operation for replication, a SQL syntax error, reading or writing a record table).
 */
public class DbOperationException extends RuntimeException {
    private final int code;
    private final String title;

    public DbOperationException(int code, String title, String detail) {
        super(detail);
        this.code = code;
        this.title = title;
    }

    public DbOperationException(Throwable cause, int code, String detail) {
        super(detail, cause);
        this.code = code;
        this.title = detail;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }
}
