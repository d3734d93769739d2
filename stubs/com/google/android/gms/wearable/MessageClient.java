// Stand-in for com.google.android.gms.wearable.MessageClient: sends messages to nodes and keeps listeners for incoming ones.
// No watch is paired here: the only node is this device's own (NodeClient.getLocalNode), and a message sent to it is
// handed to the listeners on the main thread; a message to any other node fails as not connected.
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageClient {

    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    /** Told of each message received. */
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private static final List<OnMessageReceivedListener> sListeners = new ArrayList<>();
    private static final AtomicInteger sNextRequestId = new AtomicInteger(1);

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

    public Task<Integer> sendMessage(String nodeId, final String path, byte[] data) {
        if (!NodeClient.LOCAL_NODE.getId().equals(nodeId)) {
            return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "Target node " + nodeId + " is not connected")));
        }
        final int requestId = sNextRequestId.getAndIncrement();
        final byte[] payload = data == null ? null : data.clone();
        final MessageEvent event = new MessageEvent() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return payload;
            }

            @Override
            public String getSourceNodeId() {
                return NodeClient.LOCAL_NODE.getId();
            }
        };
        new Handler(Looper.getMainLooper()).post(() -> {
            List<OnMessageReceivedListener> listeners;
            synchronized (sListeners) {
                listeners = new ArrayList<>(sListeners);
            }
            for (OnMessageReceivedListener listener : listeners) {
                listener.onMessageReceived(event);
            }
        });
        return Tasks.forResult(requestId);
    }
}
