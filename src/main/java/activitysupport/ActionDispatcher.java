/*
 * Contract for routing either an event raised by a sender, or an ActionDefinition applied to an
 * object and collection, to whatever handles it.
 */
package activitysupport;

import com.pelvera.interfaces.IXoneObject;

import actions.ActionDefinition;

public interface ActionDispatcher {
    void dispatchEvent(IXoneObject sender, String actionId, String data, final String extra);

    void dispatchAction(final ActionDefinition action,
                        final IXoneObject baseObject, final String strCollectionName, String strData);
}
