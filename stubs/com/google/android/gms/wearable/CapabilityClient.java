// Stand-in for com.google.android.gms.wearable.CapabilityClient: finds the remote nodes that offer a capability; no watch is paired here, so none do.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;

public class CapabilityClient {

    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    CapabilityClient(Context context) {
    }

    public Task<CapabilityInfo> getCapability(final String capability, int nodeFilter) {
        return Tasks.forResult((CapabilityInfo) new CapabilityInfo() {
            @Override
            public String getName() {
                return capability;
            }

            @Override
            public Set<Node> getNodes() {
                return Collections.emptySet();
            }
        });
    }
}
