/*
 * Parses a semicolon-separated scan string into key, host, token and format, plus optional version
 * and extra fields. It is made Parcelable by writing only the raw string. Reading from a parcel
 * runs the same parsing constructor again, so a restored payload goes through the same validation
 * and defaults as a new one.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.exception.UnspecifiedException;

public final class ScanPayload implements Parcelable {

    public final String raw;

    public final String key;

    public final String token;

    public final String format;

    public final String host;

    public final String version;

    public final String extra;

    public ScanPayload(String raw) {
        if(TextUtils.isEmpty(raw)) {
            throw new IllegalArgumentException("Empty QRCode value");
        }
        this.raw = raw;
        try {
            // The fields must come in the order key;host;token;format[;version[;extra]]. For
            // example "k;h;t;f" yields version "V1" and extra "". "k;h;t" has only three elements,
            // so it throws UnspecifiedException. String.split drops trailing empty strings, so
            // "k;h;t;" also throws.
            String[] elements = this.raw.split(";");
            this.key     = elements[0];
            this.host = elements[1];
            this.token = elements[2];
            this.format = elements[3];
            this.version = elements.length > 4 ? elements[4] : "V1";
            this.extra = elements.length > 5 ? elements[5] : "";
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new UnspecifiedException();
        }
    }

    public ScanPayload(Parcel parcel) {
        // Reads back the single string written by writeToParcel. A null or empty value makes the
        // constructor throw IllegalArgumentException.
        this(parcel.readString());
    }

    public String getKey() {
        return this.key;
    }

    public String getToken() {
        return this.token;
    }

    public String getFormat() {
        return this.format;
    }

    public String getHost() {
        return this.host;
    }

    public String getExtra() {
        return this.extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only raw is written; the parsed fields are derived again on read.
        dest.writeString(this.raw);
    }

    public static final Creator<ScanPayload> CREATOR = new PayloadCreator();

    public static class PayloadCreator implements Parcelable.Creator<ScanPayload>  {

        @Override
        public ScanPayload createFromParcel(Parcel source) {
            return new ScanPayload(source);
        }

        @Override
        public ScanPayload[] newArray(int size) {
            return new ScanPayload[size];
        }
    };
}
