package app.license;

/**
 * Static, non-final copies of string resource ids, kept in this fixed order. Each field can be
 * reassigned at runtime.
 */
public abstract class StringResourceIds {
    public static int firstStringId = R.string.app_name;
    public static int secondStringId = R.string.action_settings;
    public static int thirdStringId = R.string.tapmenu;
    public static int fourthStringId = R.string.license;
    public static int fifthStringId = R.string.license_editor;
    public static int sixthStringId = R.string.useractive;
    public static int seventhStringId = R.string.title_appinstance;
    public static int eighthStringId = R.string.restrictions_title;
    public static int ninthStringId = R.string.restrictions_desc;
    public static int tenthStringId = R.string.restrictions_mobile;
    public static int eleventhStringId = R.string.restrictions_noconnect;
}
