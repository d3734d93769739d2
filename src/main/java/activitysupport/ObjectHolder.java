/*
 * Holds one IXoneObject fixed at construction; getObject returns the same reference typed as
 * Object.
 */
package activitysupport;

import com.pelvera.interfaces.IXoneObject;

public final class ObjectHolder
{
    public final IXoneObject object;

    public ObjectHolder(final IXoneObject object)
    {
        super();
        this.object=object;
    }

    public Object getObject()
    {
        return object;
    }
}
