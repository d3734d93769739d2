// Stand-in for com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable: the base of safe parcelables, which describe no special contents.
package com.google.android.gms.common.internal.safeparcel;

public abstract class AbstractSafeParcelable implements SafeParcelable {

    @Override
    public final int describeContents() {
        return 0;
    }
}
