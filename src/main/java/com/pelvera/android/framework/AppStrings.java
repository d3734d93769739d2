package com.pelvera.android.framework;

/**
 * String ids of the messages that scripts' UI calls and list screens show. Those shared with
 * ResStrings take its ids; the others are pinned in res/values/public.xml.
 */
public abstract class AppStrings {

    public static int activityNotFound=2131886996;
    public static int cameraNotFound=2131886997;
    public static int cancel=ResStrings.cancel;
    public static int confirmDeleteMessage=2131886998;
    public static int confirmDeleteTitle=2131886999;
    public static int delete_confirm=2131887000;
    public static int delete_item=2131887001;
    public static int edit_item=2131887002;
    public static int errorTitle=ResStrings.errorTitle;
    public static int loading=ResStrings.loading;
    public static int no=ResStrings.no;
    public static int noData=ResStrings.noData;
    public static int no_data=ResStrings.noData;
    public static int ok=ResStrings.ok;
    public static int open_item=2131887004;
    public static int options=ResStrings.options;
    public static int printServerMissing=2131887005;
    public static int shareChooserTitle=2131887006;
    public static int yes=ResStrings.yes;
}
