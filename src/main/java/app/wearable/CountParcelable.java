/*
 * Carries one int count across a parcel in SafeParcel form, written under field id 2, which
 * CountParcelableCreator reads back.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class CountParcelable extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {

    public static final Parcelable.Creator<CountParcelable> CREATOR = new CountParcelableCreator();

    public final int count;

    public CountParcelable(int count) {this.count = count;}

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // beginObjectHeader returns the header position that finishObjectHeader needs in order to
        // record the object's total length.
        int a = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 2, count);
        SafeParcelWriter.finishObjectHeader(out, a);
    }
}
