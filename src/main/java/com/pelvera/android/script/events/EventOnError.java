/*
 * Exposes a caught Throwable to scripts as plain strings: class name, message and full stack
 * trace, with the event name kept by the base class.
 */
package com.pelvera.android.script.events;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
@Keep
public final class EventOnError extends EventParamObject {
    @ScriptAllowed
    public String name, message, stackTrace;

    public EventOnError(IXoneApp app, IXoneObject obj, String name, Throwable t){
        super(app, obj, name);
        // This name field holds the exception's class name, for example
        // java.lang.IllegalStateException, not the event name passed to super.
        this.name = t.getClass().getName();
        this.message = t.getMessage();

        // A null message becomes "", so scripts always get a string.
        if (message == null)
            message = "";

        stackTrace = Utils.getStackTraceString(t);
    }

    @Override
    @ScriptAllowed
    public String toString(){
        // The stack trace is left out of this text.
        StringBuilder sb = new StringBuilder();

        sb.append("onError event object.");
        sb.append("\nName: ").append(name);
        sb.append("\nMessage: ").append(message);
        sb.append(super.toString());

        return sb.toString();
    }
}
