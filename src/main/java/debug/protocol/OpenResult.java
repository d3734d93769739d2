/*
 * Three open outcomes; allValues returns a new array of them in declaration order.
 */
package debug.protocol;

public enum OpenResult
{
    Success, Failure, OpenOnPhone;

    private OpenResult()
    {
    }

    public static OpenResult[] allValues()
    {
        return (new OpenResult[] {
            Success, Failure, OpenOnPhone
        });
    }
}
