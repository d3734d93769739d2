/*
 * Reads a StringTriple from a SafeParcel: string fields 2, 3 and 4 become the three constructor
 * arguments in that order, and any other field id is skipped.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringTripleCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int p = SafeParcelReader.validateObjectHeader(parcel);
        String col2 = null;
        String col3 = null;
        String col4 = null;
        // Runs until the read position reaches the end given by the object header; a field that
        // never appears leaves its string null, and a repeated id overwrites the earlier value.
        while (parcel.dataPosition() < p) {
            int index = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(index)) {
                case 2:
                    col2 = SafeParcelReader.createString(parcel, index);
                    break;
                case 3:
                    col3 = SafeParcelReader.createString(parcel, index);
                    break;
                case 4:
                    col4 = SafeParcelReader.createString(parcel, index);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, index);
            }
        }
        // Confirms reading stopped exactly at that end offset before the triple is built.
        SafeParcelReader.ensureAtEnd(parcel, p);
        return new StringTriple(col2, col3, col4);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringTriple[size];
    }

}
