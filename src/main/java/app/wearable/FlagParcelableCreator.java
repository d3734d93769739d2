package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import s3.b_2;

public final class FlagParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.C(parcel);
        int flags = 0;
        // Only field id 2 is kept. If it repeats, the last value wins; if it is absent, the flag
        // is 0.
        while (parcel.dataPosition() < end) {
            int header = b_2.t(parcel);
            if (b_2.l(header) != 2) {
                b_2.B(parcel, header);
            } else {
                flags = b_2.v(parcel, header);
            }
        }
        b_2.k(parcel, end);
        return new FlagParcelable(flags);
    }

    @Override
    public final Object[] newArray(int i) {
        return new FlagParcelable[i];
    }
}
