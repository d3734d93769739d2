/*
 * Supplies a raw, untyped List of entries, so callers must cast each element.
 */
package activitysupport;

import java.util.List;

public interface EntryProvider {
    List getEntries();
}
