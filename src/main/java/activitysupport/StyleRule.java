/*
 * A CSS-style rule: a selector plus string properties held in a Bundle. StyleSheet fills it during
 * parsing, and it travels through a Parcel as the selector followed by the bundle.
 */
package activitysupport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class StyleRule implements Parcelable
{
    public final Bundle properties;
    public final String selector;

    public StyleRule(String selector)
    {
        super();
        this.selector = selector;
        properties=new Bundle();
    }

    public void putProperty(String key, String value)
    {
        // Values are trimmed before storing, so " red" is kept as "red". A null value throws
        // NullPointerException from trim, and a repeated key replaces the old value.
        properties.putString(key, value.trim());
    }

    public boolean hasProperty(String key)
    {
        return properties.containsKey(key);
    }

    public void removeProperty(String key)
    {
        if (properties.containsKey(key))
            properties.remove(key);
    }

    public String getProperty(String key)
    {
        // Returns null for a missing key.
        return (properties.containsKey(key)) ? properties.getString(key) : null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(this.selector);
        parcel.writeBundle(this.properties);
    }

    /**
     * Reads in the same order writeToParcel writes; the class loader is passed so the Bundle can
     * be rebuilt.
     */
    public StyleRule(Parcel in)
    {
        this.selector = in.readString();
        this.properties = in.readBundle(StyleRule.class.getClassLoader());
    }

    public static final Creator<StyleRule> CREATOR = new Creator<StyleRule>()
    {
        @Override
        public StyleRule createFromParcel(Parcel source)
        {
            return new StyleRule(source);
        }

        @Override
        public StyleRule[] newArray(int size)
        {
            return new StyleRule[size];
        }
    };
}
