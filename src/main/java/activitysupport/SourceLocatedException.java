package activitysupport;

/**
 * Exception that carries the line and column of the source it refers to.
 */
public final class SourceLocatedException extends RuntimeException
{
    public final int line;
    public final int column;

    /**
     * message must not be null, because toString() is called on it.
     */
    public SourceLocatedException(final CharSequence message, final int line, final int column)
    {
        super(message.toString());

        this.line = line;
        this.column = column;
    }

    public SourceLocatedException(final Throwable ex, final CharSequence message, final int line, final int column)
    {
        super(message.toString(), ex);

        this.line = line;
        this.column = column;
    }

    /**
     * Only line has a getter; column is read through its public field.
     */
    public int getLine()
    {
        return line;
    }
}
