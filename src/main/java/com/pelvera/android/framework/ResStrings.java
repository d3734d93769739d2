/*
 * Holds int ids as public static non-final fields, read at run time: a lettered run a through D0
 * and a named run starting at BARCODE_SCANNER. The fields AppLauncherAndShortcuts uses go to
 * getString or setPositiveButton, so those hold string resource ids. Since none is final, none can
 * be a switch case label.
 */
package com.pelvera.android.framework;

public abstract class ResStrings {

    /**
     * Label of the positive button in showMessageDialog, whose click goes to
     * Utils.handleDialogClick; ok holds the same value.
     */
    public static int a=2131886109;
    public static int b=2131886111;
    public static int c=2131886112;
    public static int d=2131886117;
    public static int e=2131886138;
    public static int f=2131886139;
    public static int g=2131886143;
    public static int h=2131886145;
    public static int i=2131886165;
    /**
     * Toast text for an enabled shortcut, formatted with the shortcut name as the only argument;
     * String.format ignores unused arguments, so text without a placeholder shows no name.
     */
    public static int j=2131886179;
    public static int k=2131886180;
    public static int l=2131886188;
    public static int m=2131886190;
    /**
     * Text placed before the device id in appendAppInfo, after a blank line and followed by one
     * space.
     */
    public static int n=2131886192;
    public static int o=2131886213;
    public static int p=2131886215;
    public static int q=2131886219;
    public static int r=2131886221;
    public static int s=2131886222;
    public static int t=2131886223;
    /**
     * Toast text for a shortcut that is not enabled, formatted like j with the name as its sole
     * argument.
     */
    public static int u=2131886225;
    public static int v=2131886228;
    public static int w=2131886229;
    public static int x=2131886230;
    public static int y=2131886231;
    public static int z=2131886232;
    public static int A=2131886284;
    public static int B=2131886293;
    public static int C=2131886301;
    public static int D=2131886438;
    public static int E=2131886443;
    public static int F=2131886450;
    public static int G=2131886452;
    public static int H=2131886453;
    public static int I=2131886455;
    public static int J=2131886457;
    public static int K=2131886458;
    public static int L=2131886461;
    public static int M=2131886480;
    public static int N=2131886482;
    public static int O=2131886483;
    public static int P=2131886484;
    public static int Q=2131886773;
    public static int R=2131886774;
    public static int S=2131886775;
    public static int T=2131886776;
    /**
     * Opening text of the message dialog shown when no app folders are found; the device id may
     * follow it.
     */
    public static int U=2131886777;
    public static int V=2131886778;
    public static int W=2131886779;
    public static int X=2131886789;
    public static int Y=2131886790;
    public static int Z=2131886791;
    public static int a0=2131886849;
    public static int b0=2131886850;
    public static int c0=2131886851;
    public static int d0=2131886856;
    public static int e0=2131886859;
    public static int f0=2131886862;
    public static int g0=2131886878;
    public static int h0=2131886879;
    public static int i0=2131886880;
    public static int j0=2131886881;
    public static int k0=2131886885;
    public static int l0=2131886887;
    public static int m0=2131886890;
    public static int n0=2131886891;
    public static int o0=2131886892;
    public static int p0=2131886896;
    public static int q0=2131886899;
    public static int r0=2131886909;
    public static int s0=2131886911;
    public static int t0=2131886912;
    public static int u0=2131886914;
    public static int v0=2131886915;
    public static int w0=2131886917;
    public static int x0=2131886918;
    public static int y0=2131886920;
    public static int z0=2131886923;
    public static int A0=2131886924;
    public static int B0=2131886925;
    public static int C0=2131886931;
    public static int D0=2131886933;

    // Named ids, pinned in res/values/public.xml.
    public static int BARCODE_SCANNER=2131886934;
    /**
     * The named run goes up by one from D0's value, with BARCODE_SCANNER being D0 plus one and ok
     * the only exception.
     */
    public static int PROMPT_INSTALL_BARCODE_SCANNER=2131886935;
    public static int PROMPT_NEGATIVE_BUTTON=2131886936;
    public static int PROMPT_POSITIVE_BUTTON=2131886937;
    public static int RESERROR_CODESCANNER=2131886938;
    public static int actionsTitle=2131886939;
    public static int appDataErrorTitle=2131886940;
    public static int appMarkerName=2131886941;
    public static int appWizardErrorTitle=2131886942;
    public static int app_marker_file=2131886943;
    public static int app_not_installed_format=2131886944;
    public static int appwizard_not_found=2131886945;
    public static int cameraNotAvailable=2131886946;
    public static int cancel=2131886947;
    public static int checkingLiveServer=2131886948;
    public static int connection_string_empty=2131886949;
    public static int default_channel_name=2131886950;
    /**
     * Not the same as ResDrawables.delete; each class's delete holds its own number.
     */
    public static int delete=2131886951;
    public static int deleteConfirmation=2131886952;
    public static int deleteItem=2131886953;
    /**
     * appendAppInfo labels the device id with n, which holds a different value from this field.
     */
    public static int device_id_label=2131886954;
    public static int edit=2131886955;
    public static int editItem=2131886956;
    /**
     * errorTitle and error_title are distinct values, as are loadingRecords and loading_records
     * further down.
     */
    public static int errorTitle=2131886957;
    public static int error_loading_file=2131886958;
    public static int error_title=2131886959;
    public static int foregroundServiceText=2131886960;
    public static int foregroundServiceTitle=2131886961;
    public static int framework_locked_message=2131886962;
    public static int framework_locked_title=2131886963;
    public static int loading=2131886964;
    public static int loadingRecords=2131886965;
    public static int loading_app=2131886966;
    public static int loading_appwizard=2131886967;
    public static int loading_database=2131886968;
    public static int loading_mappings=2131886969;
    public static int loading_records=2131886970;
    public static int login_failed=2131886971;
    public static int login_failed_title=2131886972;
    public static int login_title=2131886973;
    public static int mappingsErrorTitle=2131886974;
    public static int mappings_loaded=2131886975;
    public static int mappings_not_found=2131886976;
    public static int menu_mode_agenda=2131886977;
    public static int menu_mode_slideshow=2131886978;
    public static int no=2131886979;
    public static int noData=2131886980;
    /**
     * showMessageDialog opens with U, not this field; the two values differ.
     */
    public static int no_app_installed=2131886981;
    public static int no_records_found=2131886982;
    /**
     * Same value as a, 2131886109, so both name one id; optionDelete then takes 2131886983, right
     * after no_records_found.
     */
    public static int ok=2131886109;
    public static int optionDelete=2131886983;
    public static int optionEdit=2131886984;
    public static int optionOpen=2131886985;
    public static int options=2131886986;
    public static int optionsTitle=2131886987;
    public static int progress_message=2131886988;
    public static int recordsLoaded=2131886989;
    public static int secureProvisioningMessage=2131886990;
    public static int secureProvisioningTitle=2131886991;
    public static int shareTitle=2131886992;
    public static int view=2131886993;
    public static int viewItem=2131886994;
    public static int yes=2131886995;
}
