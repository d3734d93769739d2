// Stand-in for com.google.android.gms.wearable.NodeClient: the nodes of the wearable network; here only this device's own node.
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class NodeClient {

    static final Node LOCAL_NODE = new Node() {
        @Override
        public String getId() {
            return "local";
        }

        @Override
        public String getDisplayName() {
            return Build.MODEL;
        }

        @Override
        public boolean isNearby() {
            return true;
        }
    };

    NodeClient(Context context) {
    }

    public Task<Node> getLocalNode() {
        return Tasks.forResult(LOCAL_NODE);
    }
}
