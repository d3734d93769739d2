/*
 * Client-side proxy for the IWearableService binder. Each method gets a fresh request parcel from
 * I, writes the WearableCallback first and then its arguments in a fixed order, and sends it with
 * B under a numeric transaction code. The methods return void; the callback travels with each
 * request.
 */
package app.wearable;

import W3.c_2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.wearable.MessageOptions;

public final class WearableServiceProxy extends W3.a_2 implements IInterface {
    public WearableServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.wearable.internal.IWearableService");
    }

    public final void sendMessage(
            WearableCallback wearableCallback, String nodeId, String path, byte[] data
    ) {
        // The service reads these values in this order for code 12, so reordering any write would
        // misread every later field.
        Parcel parcel = I();
        c_2.c(parcel, wearableCallback);
        parcel.writeString(nodeId);
        parcel.writeString(path);
        parcel.writeByteArray(data);
        B(12, parcel);
    }

    public final void sendMessageWithOptions(
            WearableCallback wearableCallback, String nodeId, String path, byte[] data, MessageOptions options
    ) {
        Parcel parcel = I();
        c_2.c(parcel, wearableCallback);
        parcel.writeString(nodeId);
        parcel.writeString(path);
        parcel.writeByteArray(data);
        // Writes the same four values as sendMessage and then the options object, sent under code
        // 59 instead of 12.
        c_2.b(parcel, options);
        B(59, parcel);
    }

    public final void addCapabilityListener(WearableCallback wearableCallback, String s, int i) {
        Parcel parcel = I();
        c_2.c(parcel, wearableCallback);
        parcel.writeString(s);
        parcel.writeInt(i);
        B(42, parcel);
    }

    public final void requestLocalNode(WearableCallback wearableCallback, int i) {
        Parcel parcel = I();
        c_2.c(parcel, wearableCallback);
        parcel.writeInt(i);
        B(43, parcel);
    }

    public final void putDataItem(WearableCallback wearableCallback, PutDataRequest req) {
        Parcel parcel = I();
        c_2.c(parcel, wearableCallback);
        // putDataItem (code 16) and getDataItem (code 17) share one layout, callback then request
        // object, and differ only in code.
        c_2.b(parcel, req);
        B(16, parcel);
    }

    public final void getDataItem(WearableCallback wearableCallback, GetDataRequest req) {
        Parcel parcel = I();
        c_2.c(parcel, wearableCallback);
        c_2.b(parcel, req);
        B(17, parcel);
    }
}
