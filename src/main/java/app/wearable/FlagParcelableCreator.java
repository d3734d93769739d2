/*
 * Rebuilds a FlagParcelable from a SafeParcel by scanning field headers until the object's end and
 * keeping only field 2.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FlagParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int flags = 0;
        // Any other field id is skipped; a missing field 2 leaves the flag at 0, and a repeated
        // field 2 keeps the last value read.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                flags = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Confirms reading stopped exactly at the end offset from the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FlagParcelable(flags);
    }

    @Override
    public final Object[] newArray(int i) {
        return new FlagParcelable[i];
    }
}
