// Stand-in for com.honeywell.aidc.TriggerStateChangeEvent: the scan trigger was pressed or let go.
package com.honeywell.aidc;

import java.util.EventObject;

public class TriggerStateChangeEvent extends EventObject {

    private final boolean mState;

    public TriggerStateChangeEvent(Object source, boolean state) {
        super(source);
        mState = state;
    }

    public boolean getState() {
        return mState;
    }
}
