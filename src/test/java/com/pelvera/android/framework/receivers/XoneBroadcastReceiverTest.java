package com.pelvera.android.framework.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XoneBroadcastReceiverTest {

    @Test
    public void aSecureProvisioningLockKeepsTheLauncherFromOpeningTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING")
                .setPackage(app.getPackageName()).putExtra("locked", true));
        shadowOf(Looper.getMainLooper()).idle();

        Host host = Host.launch(mainEntry.class, new Intent(Intent.ACTION_MAIN));
        String locked = app.getString(ResStrings.framework_locked_message);
        assertTrue(host.runUntil(h -> Host.dialog() != null
                && MainEntryTest.texts(Host.dialog().getWindow().getDecorView()).contains(locked), 5000));
        assertTrue(MainEntryTest.loginDialog() == null);
    }

    @Test
    public void aFinishedReplicationRunsTheCompanysReplicaOkNode() throws Exception {
        Host host = MainEntryTest.logOn();
        Application app = RuntimeEnvironment.getApplication();
        // As the replicator sends it once a cycle has received operations for a table.
        app.sendBroadcast(new Intent("com.pelvera.replicator.replicaok").setPackage(app.getPackageName())
                .putExtra("sourcePackageName", app.getPackageName()).putExtra("appname", "demo")
                .putStringArrayListExtra("tables", new ArrayList<>(List.of("gen_clientes"))));

        assertTrue(host.runUntil(h -> "Demo replicada".equals(xoneApp.getCurrentCompany().GetPropertyValue("NOMBRE")), 5000));
    }
}
