/*
 * Carries one int index across a parcel in SafeParcel form under field id 2, the id
 * IndexParcelableCreator looks for when reading.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IndexParcelable extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {

    public static final Parcelable.Creator<IndexParcelable> CREATOR = new IndexParcelableCreator();

    public final int index;

    public IndexParcelable(int index) {this.index = index;}

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // finishObjectHeader uses this returned header position to fill in the object's length
        // once field 2 is written.
        int a = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 2, index);
        SafeParcelWriter.finishObjectHeader(out, a);
    }
}
