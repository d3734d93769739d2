package app.model;

import android.net.Uri;
import android.text.TextUtils;

import utils.IniFile;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

/**
 * The app's information.
 */
public final class AppInfo {

    public final File appDir;

    public final String appName;

    public final String appTitle;

    public final Uri iconUri;

    public final File cacheDir;

    /**
     * App info constructor.
     * @param pathRoot the root path for the CSS cache.
     * @param appDir the app's directory.
     */
    public AppInfo(File pathRoot, File appDir) {
        this.appDir = appDir;
        // All settings come from app.ini in the app directory.
        File appFile = new File(appDir, "app.ini");
        IniFile ini = new IniFile(appFile);


            String name = ini.getString("name");
            // An empty or absent name becomes "Untitled". The title may stay null or empty.
            this.appName = TextUtils.isEmpty(name) ? "Untitled" : name;
            this.appTitle = ini.getString("title");

            File iconFile = TextUtils.isEmpty(ini.getString("icon")) ? null :
                    new File(appDir, ini.getString("icon"));
            // The icon is kept only when the path names an existing regular file, otherwise
            // iconUri is null.
            boolean iconValid = iconFile != null && iconFile.exists() && iconFile.isFile();
            this.iconUri = iconValid ? Uri.fromFile(iconFile) : null;


        // Create the CSS cache directory reference.
        String childStr = "css/" + (name != null ? name : "").toLowerCase(Locale.US);
        // The raw ini name is used, not the "Untitled" fallback. Locale.US keeps lowercasing
        // independent of the device locale. "MyApp" gives pathRoot/css/myapp, so names differing
        // only in case share one directory.
        this.cacheDir = new File(pathRoot, childStr);
    }

    /**
     * Getter for app directory.
     * @return the app directory reference.
     */
    public File getAppDir() {
        return this.appDir;
    }

    /**
     * Getter for the CSS cache directory.
     * @return the CSS cache directory reference.
     */
    public File getCacheDir() {
        return this.cacheDir;
    }


    /**
     * Getter for app icon.
     * @return the icon URI.
     */
    public Uri getIconUri() {
        return this.iconUri;
    }

    /**
     * Getter for app name.
     * @return the app name.
     */
    public String getName() {
        return this.appName;
    }


    @Override
    public int hashCode() {
        int result = this.appDir != null ? this.appDir.hashCode() : 0;
        result = 31 * result + (this.appName != null ? this.appName.hashCode() : 0);
        return result;
    }

    /**
     * Look for differences to the given info object.
     * @param other the info object to compare to.
     * @return <tt>true</tt>, if the given info object matches this object.
     */
    public boolean sameAs(AppInfo other) {
        // Compares all five fields, unlike equals, which compares only directory and name.
        if(other == null) {
            return false;
        }

        if(this == other) {
            return true;
        }

        if(!Objects.equals(this.appDir, other.appDir)) {
            return false;
        }

        if(!Objects.equals(this.appName, other.appName)) {
            return false;
        }

        if(!Objects.equals(this.appTitle, other.appTitle)) {
            return false;
        }

        if(!Objects.equals(this.iconUri, other.iconUri)) {
            return false;
        }

        //noinspection RedundantIfStatement
        if(!Objects.equals(this.cacheDir, other.cacheDir)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppInfo)) {
            return false;
        }

        AppInfo that = (AppInfo) o;

        // Only appDir and name take part. Title, icon and cache directory are ignored.
        return this.appDir.equals(that.getAppDir()) && TextUtils.equals(this.appName,
                that.getName());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AppInfo object.");
        if(this.appDir != null) {
            builder.append("\nApp path: ").append(this.appDir);
        }
        if(!TextUtils.isEmpty(this.appName)) {
            builder.append("\nName: ").append(this.appName);
        }
        if(!TextUtils.isEmpty(this.appTitle)) {
            builder.append("\nTitle: ").append(this.appTitle);
        }
        if(this.iconUri != null) {
            builder.append("\nIcon URI: ").append(this.iconUri);
        }
        if(this.cacheDir != null) {
            builder.append("\nCSS cache directory: ").append(this.cacheDir);
        }
        return builder.toString();

    }


    /**
     * The app name to display in UI.
     * @return the app title or name if title is missing or empty.
     */
    public CharSequence getDisplayTitle() {
        // Falls back to the name, which the constructor never leaves empty.
        return !TextUtils.isEmpty(this.appTitle) ? this.appTitle : this.appName;
    }
}
