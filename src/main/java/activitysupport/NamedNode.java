/*
 * A read-only node with a name, a position, a count, attributes and flag tests.
 */
package activitysupport;

import java.util.Map;

public interface NamedNode {
    public String getName();

    public int getIndex();

    public int getCount();

    public Map getAttributes();

    public boolean hasFlag(int flag);
}
