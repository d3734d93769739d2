/*
 * Receiving side of the IWearableListener binder: B maps each transaction code to one
 * WearableListener method, unparcelling the argument through c_2.a with the matching CREATOR, and
 * subclasses supply the handlers. Handled codes return true; any other code, including 10, 11 and
 * 12, returns false.
 */
package app.wearable;

import W3.b_2;
import W3.c_2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;

public abstract class WearableListenerStub extends b_2 implements WearableListener {
    public WearableListenerStub() {
        super("com.google.android.gms.wearable.internal.IWearableListener");
    }

    @Override
    public final boolean B(int what, Parcel data, Parcel parcel, int flags) {
        // Each code must match the sender's numbering; swapping two entries would hand a method
        // the wrong payload and CREATOR.
        switch (what) {
            case 1:
                onDataChanged((DataHolder) c_2.a(data, DataHolder.CREATOR));
                break;
            case 2:
                onMessageReceived((MessageParcelable) c_2.a(data, MessageParcelable.CREATOR));
                break;
            case 3:
                onPeerDisconnected((PeerParcelable) c_2.a(data, PeerParcelable.CREATOR));
                break;
            case 4:
                onPeerConnected((PeerParcelable) c_2.a(data, PeerParcelable.CREATOR));
                break;
            case 5:
                // Code 5 carries a typed list of PeerParcelable built directly with
                // createTypedArrayList instead of c_2.a.
                onConnectedNodes(data.createTypedArrayList(PeerParcelable.CREATOR));
                break;
            case 6:
                onCapabilityUpdated((CapabilityUpdateParcelable) c_2.a(data, CapabilityUpdateParcelable.CREATOR));
                break;
            case 7:
                onChannelEvent((ChannelEventParcelable) c_2.a(data, ChannelEventParcelable.CREATOR));
                break;
            case 9:
                onEntityUpdated((EntityUpdateParcelable) c_2.a(data, EntityUpdateParcelable.CREATOR));
                break;
            case 8:
                onEntityUpdate((EntityUpdateData) c_2.a(data, EntityUpdateData.CREATOR));
                break;
            case 13:
                MessageParcelable message = (MessageParcelable) c_2.a(data, MessageParcelable.CREATOR);
                // Code 13 reads the message before the binder, so the sender must write them in
                // that same order.
                IBinder iBinder = data.readStrongBinder();
                RpcResponseCallback callback;
                if (iBinder == null) {
                    callback = null;
                } else {
                    // queryLocalInterface returns the existing object when the binder lives in
                    // this process, so it is used directly; otherwise the binder is wrapped in a
                    // new RpcResponseCallback.
                    IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.wearable.internal.IRpcResponseCallback");
                    if (iInterface instanceof RpcResponseCallback) {
                        callback = (RpcResponseCallback) iInterface;
                    } else {
                        callback = new RpcResponseCallback(iBinder);
                    }
                }
                onRequestReceived(message, callback);
                break;
            default:
                return false;
        }
        return true;
    }
}
