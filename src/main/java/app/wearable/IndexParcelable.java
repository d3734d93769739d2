package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import s3.c_2;

public final class IndexParcelable extends s3.a_2 {

    public static final Parcelable.Creator<IndexParcelable> CREATOR = new IndexParcelableCreator();

    public final int index;

    public IndexParcelable(int index) {this.index = index;}

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int a = c_2.a(out);
        // The value is written under field id 2, the only id IndexParcelableCreator reads.
        c_2.m(out, 2, index);
        c_2.b(out, a);
    }
}
