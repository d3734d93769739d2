/*
 * Holds the transfer restrictions read from license.ini in a given directory and carries them
 * between components as a Parcelable. The constructor sets permissive defaults: everything allowed
 * and no hour or weekday lists. loadLicense overwrites each value whose Restriction entry in the
 * ini file is present and non-empty. Writing to and reading from a Parcel must keep the same field
 * order.
 */
package app.license;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import errors.ExceptionWrapper;
import utils.IniFile;
import util.JsonUtils;

public final class LicenseRestrictions implements Parcelable {
	public final static LicenseCreator CREATOR = new LicenseCreator();

	public final File licenseFile;
	public boolean dataAllowed;
	public boolean filesAllowed;
	public String[] allowedHours;
	public String[] allowedWeekdays;

	/**
	 * Builds the key from the name, so AllowedHours becomes RestrictionAllowedHours, and returns
	 * the ini value stored under it.
	 */
	public final String readRestriction(IniFile ini, String name) {
		String section = String.format("Restriction%s", name);
		String restriction = ini.getValue(section);

		return restriction;
	}

	public LicenseRestrictions(final String baseDir) {
		this.licenseFile = new File(baseDir, "license.ini");

		this.dataAllowed = true;
		this.filesAllowed = true;
		this.allowedHours = new String[] { };
		this.allowedWeekdays = new String[] { };
	}

	public boolean getFilesAllowed() {
		return this.filesAllowed;
	}

	/** Whether file transfers may use a mobile network (restriction WithMobileNetwork, "files"). */
	public boolean isMobileDataAllowed() {
		// Reads the same field as getFilesAllowed.
		return this.filesAllowed;
	}

	/**
	 * Synchronized so concurrent loads do not interleave their writes. Each entry holds a JSON
	 * object. In WithMobileNetwork the files and data keys default to true when absent, and the
	 * list entries are read with null as the default.
	 */
	public synchronized void loadLicense() {
		try {
			IniFile ini = new IniFile(licenseFile);
			String restriction = readRestriction(ini, "WithMobileNetwork");
			if (!TextUtils.isEmpty(restriction)) {
				JSONObject obj = new JSONObject(restriction);
				filesAllowed = JsonUtils.getBoolean(obj, "files", true);
				dataAllowed = JsonUtils.getBoolean(obj, "data", true);
			}

			restriction = readRestriction(ini, "AllowedHours");
			if (!TextUtils.isEmpty(restriction)) {
				JSONObject obj = new JSONObject(restriction);
				allowedHours = JsonUtils.getStringArray(obj, "allowedHours", null);
			}

			restriction = readRestriction(ini, "AllowedWeekdays");
			if (!TextUtils.isEmpty(restriction)) {
				JSONObject obj = new JSONObject(restriction);
				allowedWeekdays = JsonUtils.getStringArray(obj, "allowedWeekdays", null);
			}
		} catch (JSONException e) {
			// Malformed JSON surfaces as a wrapped exception, leaving values already read in
			// place.
			throw ExceptionWrapper.wrap(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor: path, data flag, files flag, hours,
		// weekdays. Booleans travel as the bytes 1 and 0.
		dest.writeString(licenseFile.getAbsolutePath());
		dest.writeByte((byte) (dataAllowed ? 1 : 0));
		dest.writeByte((byte) (filesAllowed ? 1 : 0));
		dest.writeStringArray(allowedHours);
		dest.writeStringArray(allowedWeekdays);
	}

	public LicenseRestrictions(Parcel in) {
		final String absPath = in.readString();

		if (absPath == null) {
			throw new IllegalArgumentException("Empty license.ini path while restoring parcelable object");
		}

		licenseFile = new File(absPath);
		dataAllowed = in.readByte() != 0;
		filesAllowed = in.readByte() != 0;
		allowedHours = in.createStringArray();
		allowedWeekdays = in.createStringArray();
	}
}
