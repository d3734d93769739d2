/*
 * Defines two priority levels; allValues returns a new array holding them in declaration order,
 * low then high.
 */
package debug.protocol;

public enum CloudStudioPriority
{
    CloudStudioLowPriority, CloudStudioHighPriority;

    private CloudStudioPriority()
    {
    }

    public static CloudStudioPriority[] allValues()
    {
        return (new CloudStudioPriority[] {
            CloudStudioLowPriority, CloudStudioHighPriority
        });
    }
}
