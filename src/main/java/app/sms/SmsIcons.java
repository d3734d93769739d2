package app.sms;

/**
 * notifyAction passes smsIcon as both the small and the large icon.
 */
public abstract class SmsIcons {
    // Resource id of the notification icon
    public static int smsIcon = 2131230970;

    public static int smsAlertIcon = 2131230971;
}
