/*
 * Sends ACTION_BOOT_COMPLETED restricted to this package, idles the main looper so receivers run,
 * and looks for the message Device boot completed among the log lines Robolectric captured.
 */
package com.pelvera.android.framework.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void theDevicesBootReachesTheApp() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the message text is matched; tag and level are ignored.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "Device boot completed".equals(log.msg)));
    }
}
