package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import s3.b_2;

public final class StringTripleCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int p = b_2.C(parcel);
        String col2 = null;
        String col3 = null;
        String col4 = null;
        // Ids 2, 3 and 4 fill StringTriple's three arguments in that order. An absent id leaves
        // its value null, and a repeated id keeps the last value read.
        while (parcel.dataPosition() < p) {
            int index = b_2.t(parcel);
            switch (b_2.l(index)) {
                case 2:
                    col2 = b_2.f(parcel, index);
                    break;
                case 3:
                    col3 = b_2.f(parcel, index);
                    break;
                case 4:
                    col4 = b_2.f(parcel, index);
                    break;
                default:
                    b_2.B(parcel, index);
            }
        }
        b_2.k(parcel, p);
        return new StringTriple(col2, col3, col4);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringTriple[size];
    }

}
