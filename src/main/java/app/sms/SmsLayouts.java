/*
 * Holds the smsLayout value in a public, non-final static int.
 */
package app.sms;

public abstract class SmsLayouts {
    public static int smsLayout = 2131428077;
}
