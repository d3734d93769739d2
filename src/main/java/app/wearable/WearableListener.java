/*
 * Binder interface for pushed events: data changes, messages, peer connection changes, capability
 * updates, entity updates, channel events and incoming requests. WearableListenerStub turns
 * incoming transactions into these calls, and WearableListenerProxy wraps a remote binder under
 * the same descriptor.
 */
package app.wearable;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

public interface WearableListener extends IInterface {
    void onDataChanged(DataHolder dataHolder);

    void onMessageReceived(MessageParcelable message);

    void onConnectedNodes(List nodes);

    void onPeerConnected(PeerParcelable peer);

    void onPeerDisconnected(PeerParcelable peer);

    void onCapabilityUpdated(CapabilityUpdateParcelable capabilityUpdate);

    void onEntityUpdated(EntityUpdateParcelable entityUpdateParcelable);

    void onEntityUpdate(EntityUpdateData data);

    void onChannelEvent(ChannelEventParcelable channelEvent);

    /**
     * The callback may be null when the sender wrote no binder for it.
     */
    void onRequestReceived(MessageParcelable request, RpcResponseCallback callback);

}
