package com.pelvera.interfaces;

import java.util.List;

/**
 * Told once an event's scripts have all run, with the result of each script in run order.
 */
public interface OnEventFinishedCallback {
    void onEventFinished(List<Object> results);
}
