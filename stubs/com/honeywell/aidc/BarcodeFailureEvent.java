// Stand-in for com.honeywell.aidc.BarcodeFailureEvent: a scan that decoded nothing.
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeFailureEvent extends EventObject {
    public BarcodeFailureEvent(Object source) {
        super(source);
    }
}
