package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import s3.c_2;

public final class FlagParcelable extends s3.a_2 {

    public static final Parcelable.Creator<FlagParcelable> CREATOR = new FlagParcelableCreator();

    public final int flag;

    public FlagParcelable(int flag) {this.flag = flag;}

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int a = c_2.a(out);
        // The flag is written under field id 2, the only id FlagParcelableCreator reads.
        c_2.m(out, 2, flag);
        c_2.b(out, a);
    }
}
