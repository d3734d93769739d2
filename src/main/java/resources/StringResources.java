/*
 * Holds string ids as fixed integer literals rather than as references to a generated R class, so
 * each literal must equal the id pinned for its name, or a lookup finds another string or none.
 */
package resources;

/**
 * String ids of messages shared across screens: permission rationales, file-browser actions and
 * texts, and the configuration strings deviceIdConfig (JSON, "{}" for none) and userAgent.
 * Pinned in res/values/public.xml.
 */
public final class StringResources {
    /**
     * The literals are consecutive, one per field in the order listed, so no two of these names
     * share a value except the alias at the end. The fields are static but not final, so they are
     * not compile-time constants, and each read fetches the current value from this class.
     */
    public static int MIC_PERMISSION_REQUIRED=2131887007;
    public static int action_file_details=2131887008;
    public static int action_info=2131887009;
    public static int action_mark_copy=2131887010;
    public static int action_mark_selection=2131887011;
    public static int action_open=2131887012;
    public static int action_open_as_database=2131887013;
    public static int action_open_as_text=2131887014;
    public static int action_permissions=2131887015;
    public static int action_select=2131887016;
    public static int action_share=2131887017;
    public static int bluetoothPermissionsRationale=2131887018;
    public static int callPhoneRationale=2131887019;
    public static int cameraPermissionMessage=2131887020;
    public static int cameraPermissionRationale=2131887021;
    public static int copying=2131887022;
    public static int database_version=2131887023;
    public static int deleteMessage=2131887024;
    public static int deleteTitle=2131887025;
    public static int deviceIdConfig=2131887026;
    public static int encrypted=2131887027;
    public static int error_cannot_open_file=2131887028;
    public static int file_actions_title=2131887029;
    public static int file_info_format=2131887030;
    public static int file_info_image_format=2131887031;
    public static int integrity_check=2131887032;
    public static int locationPermissionRationale=2131887033;
    public static int moving=2131887034;
    public static int overwriteMessage=2131887035;
    public static int overwriteTitle=2131887036;
    public static int password_prompt_title=2131887037;
    public static int password_required=2131887038;
    public static int pathNotFound=2131887039;
    public static int pathNotReadable=2131887040;
    public static int permission_execute=2131887041;
    public static int permission_read=2131887042;
    public static int permission_write=2131887043;
    public static int permissionsRequired=2131887044;
    public static int permissions_rationale=2131887045;
    public static int permissions_request_message=2131887046;
    public static int renameTitle=2131887047;
    public static int sameLocationError=2131887048;
    public static int userAgent=2131887049;
    /**
     * Copies cameraPermissionRationale once, when the class is initialized; a later write to
     * either field leaves the other holding the old value.
     */
    public static int camera_permission_rationale=cameraPermissionRationale;

    /**
     * Private, so the class only holds ids and is never instantiated.
     */
    private StringResources() {
    }
}
