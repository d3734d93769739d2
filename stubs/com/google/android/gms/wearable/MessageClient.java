// Stand-in for com.google.android.gms.wearable.MessageClient: sends messages to nodes and keeps listeners for incoming ones; no node is connected here, so sending fails.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class MessageClient {

    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    /** Told of each message received. */
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private static final List<OnMessageReceivedListener> sListeners = new ArrayList<>();

    MessageClient(Context context) {
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        synchronized (sListeners) {
            return Tasks.forResult(sListeners.remove(listener));
        }
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "Target node " + nodeId + " is not connected")));
    }
}
