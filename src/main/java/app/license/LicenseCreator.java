/*
 * Rebuilds LicenseRestrictions through its Parcel constructor and allocates typed arrays for
 * Android parcel handling.
 */
package app.license;

import android.os.Parcel;
import android.os.Parcelable;

public final class LicenseCreator implements Parcelable.Creator<LicenseRestrictions> {
	@Override
	public LicenseRestrictions createFromParcel(Parcel in) {
		return new LicenseRestrictions(in);
	}

	@Override
	public LicenseRestrictions[] newArray(int size) {
		return new LicenseRestrictions[size];
	}
}
