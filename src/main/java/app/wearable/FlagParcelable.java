/*
 * Carries one int flag across a parcel in SafeParcel form under field id 2; FlagParcelableCreator
 * reads that same id back.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class FlagParcelable extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {

    public static final Parcelable.Creator<FlagParcelable> CREATOR = new FlagParcelableCreator();

    public final int flag;

    public FlagParcelable(int flag) {this.flag = flag;}

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The position returned here must be handed to finishObjectHeader so it can write the
        // object's length.
        int a = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 2, flag);
        SafeParcelWriter.finishObjectHeader(out, a);
    }
}
