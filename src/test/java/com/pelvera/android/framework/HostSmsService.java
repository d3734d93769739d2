package com.pelvera.android.framework;

import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Host fix for the tests and the start: Robolectric's host serves no SMS service ("isms"), so
 * SmsManager's look-up of the phone's subscription (divideMessage, ...) throws "Sms is not
 * supported". This shadow hands SmsManager a plain stand-in of the phone's SMS service, which
 * answers the default SMS subscription; what is sent stays with Robolectric's ShadowSmsManager.
 */
@Implements(value = SmsManager.class, isInAndroidSdk = false)
public class HostSmsService extends ShadowSmsManager {
    private static final ISms SERVICE = new ISms.Default() {
        @Override
        public int getPreferredSmsSubscription() {
            return getDefaultSmsSubscriptionId();
        }
    };

    @Implementation
    protected static ISms getISmsServiceOrThrow() {
        return SERVICE;
    }

    @Implementation
    protected static ISms getISmsService() {
        return SERVICE;
    }
}
