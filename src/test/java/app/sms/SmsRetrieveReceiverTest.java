/*
 * Drives the SMS verification path under Robolectric. The script engine's context is prepared, the
 * service registers for the retrieval broadcast with a script callback, and a retrieval broadcast
 * is delivered on the main looper. The test then checks the callback's arguments and that no
 * receiver is left for the same intent. The callback has to be requested before the broadcast is
 * sent, or nothing would be registered to receive it.
 */
package app.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.sms.SmsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.XoneApplication;

/** The verification SMS that the retriever hands over reaches the script's callback with its code. */
@RunWith(RobolectricTestRunner.class)
public class SmsRetrieveReceiverTest {

    @Test
    public void retrievedSmsIsHandedToTheScriptCallbackOnce() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        XoneApplication appData = xone.runtime.core.DemoApp.load(null);
        // The app's scripts have run, so the script engine has its global scope.
        ((script.ScriptEngine) com.pelvera.android.javascript.XOneJavascript.getEngine(app)).prepareContext(app, null);
        Context.exit();

        // A one-element array lets the anonymous callback store its arguments where the test can
        // read them after the latch opens.
        Object[][] received = new Object[1][];
        CountDownLatch called = new CountDownLatch(1);
        // A Rhino function object whose call records the arguments and opens the latch. Returning
        // null gives the script nothing back.
        BaseFunction callback = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                received[0] = args;
                called.countDown();
                return null;
            }
        };
        new SmsService(app, appData).requestSmsVerification(callback);

        Intent retrieved = new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(CommonStatusCodes.SUCCESS))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "Your code is 4711");
        // Play services sends it, holding the retriever's permission.
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        // With Robolectric's main looper the receiver runs only when the looper is idled on the
        // next line; without that the latch would wait out its five seconds.
        app.sendBroadcast(retrieved);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(called.await(5, TimeUnit.SECONDS));
        // Two arguments are expected, in order: the full message text, then the status word for
        // CommonStatusCodes.SUCCESS.
        assertArrayEquals(new Object[]{"Your code is 4711", "success"}, received[0]);

        // One-shot: a second SMS no longer reaches the callback.
        assertTrue(shadowOf(app).getReceiversForIntent(retrieved).isEmpty());
    }
}
