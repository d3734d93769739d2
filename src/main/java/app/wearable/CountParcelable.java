package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import s3.c_2;

public final class CountParcelable extends s3.a_2 {

    public static final Parcelable.Creator<CountParcelable> CREATOR = new CountParcelableCreator();

    public final int count;

    public CountParcelable(int count) {this.count = count;}

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int a = c_2.a(out);
        // The count is written under field id 2, the only id CountParcelableCreator reads.
        c_2.m(out, 2, count);
        c_2.b(out, a);
    }
}
