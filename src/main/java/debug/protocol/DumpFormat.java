/*
 * Three dump formats; allValues returns them in a new array, in declaration order.
 */
package debug.protocol;

public enum DumpFormat
{
    All, Xml, Xne;

    private DumpFormat()
    {
    }

    public static DumpFormat[] allValues()
    {
        return (new DumpFormat[] {
            All, Xml, Xne
        });
    }
}
