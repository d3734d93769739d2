package app.bugreport;

public abstract class ResourceIds {

    /**
     * Not final, so these values can be reassigned at runtime.
     */
    public static int  resourceId1 = 2131886126;
    public static int  resourceId2 = 2131886127;
    public static int  resourceId3 = 2131886128;
    public static int  resourceId4 = 2131886129;
    public static int  resourceId5 = 2131886184;
    public static int  resourceId6 = 2131886297;
    public static int  resourceId7 = 2131886893;

    /**
     * Label of the error dialogs' button that sends a bug report.
     */
    public static int  report_error = 2131887050;
    public static int  reportLabel = report_error;

    /** Message of the error dialogs when an error has no text of its own. */
    public static int  errorGeneric = 2131887051;
    public static int  error_generic = errorGeneric;
    /** Title of the error dialogs. */
    public static int  errorTitle = com.pelvera.android.framework.ResStrings.errorTitle;
    /** Label of the error dialogs' button that copies the error text. */
    public static int  copyError = 2131887052;
    /** Label of the error dialogs' button that shows the error's details. */
    public static int  action_details = 0x7f1203db;

    /** Address that bug reports are posted to. */
    public static int  bugReportUrl = 2131887060;
    /** Notification shown once a bug report was sent: title and text. */
    public static int  reportSentTitle = 2131887061;
    public static int  reportSentMessage = 2131887062;
    /** Notification shown when a bug report could not be sent: title and text. */
    public static int  reportFailedTitle = 2131887063;
    public static int  reportFailedMessage = 2131887064;

}
