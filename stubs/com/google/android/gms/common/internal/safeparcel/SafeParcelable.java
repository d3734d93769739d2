// Stand-in for com.google.android.gms.common.internal.safeparcel.SafeParcelable: a Parcelable written in the field-id format of SafeParcelWriter.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
}
