/*
 * Sends three broadcasts to the app and checks their effects. A secure-provisioning lock with
 * locked set to true must make a later launch of mainEntry show framework_locked_message in a
 * dialog and no login dialog. A replicaok broadcast naming this package and one table must run the
 * company's node for it, seen as the company's NOMBRE changing. An exitframework command without
 * force must close the top activity after running an onlogoff node installed on the company's
 * collection, seen through the global macro that node sets.
 */
package com.pelvera.android.framework.receivers;

import static org.junit.Assert.assertEquals;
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

import app.xml.XmlDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import xone.runtime.core.XoneApplication;

@RunWith(RobolectricTestRunner.class)
public class XoneBroadcastReceiverTest {

    @Test
    public void aSecureProvisioningLockKeepsTheLauncherFromOpeningTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING")
                .setPackage(app.getPackageName()).putExtra("locked", true));
        // Idled before the launch, so the lock is already set when mainEntry starts.
        shadowOf(Looper.getMainLooper()).idle();

        Host host = Host.launch(mainEntry.class, new Intent(Intent.ACTION_MAIN));
        String locked = app.getString(ResStrings.framework_locked_message);
        // Searches every text in the dialog's decor view for the locked message.
        assertTrue(host.runUntil(h -> Host.dialog() != null
                && MainEntryTest.texts(Host.dialog().getWindow().getDecorView()).contains(locked), 5000));
        // No login dialog at all shows the lock stopped the launcher before logon.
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

        // Polled because the broadcast is delivered, and the node runs, after sendBroadcast
        // returns.
        assertTrue(host.runUntil(h -> "Demo replicada".equals(xoneApp.getCurrentCompany().GetPropertyValue("NOMBRE")), 5000));
    }

    /** An exit command that does not force it runs the company's logoff node before the launcher closes. */
    @Test
    public void anExitCommandThatIsNotForcedRunsTheLogoffFirst() throws Exception {
        Host host = MainEntryTest.logOn();
        // Cast to XoneApplication for getCompany and getGlobalMacroMap, both used below.
        XoneApplication appData = (XoneApplication) xoneApp.getAppData();
        XmlDocument logoff = XmlDocument.create();
        // Parses an onlogoff node whose one action runs a script that sets the ##SALIDA## global
        // macro to hecha.
        logoff.load(RuntimeEnvironment.getApplication(), "xml", new ByteArrayInputStream(("<xml><onlogoff><action name=\"salir\">"
                + "<script language=\"javascript\">appData.setGlobalMacro(\"##SALIDA##\", \"hecha\");</script>"
                + "</action></onlogoff></xml>").getBytes(StandardCharsets.UTF_8)), true);
        // Installs the parsed onlogoff element into the company collection's properties through
        // replaceChild.
        appData.getCompany().getOwnerCollection().getProperties()
                .replaceChild(logoff.getXmlNode().getElementsByName("onlogoff").get(0), null);

        Application app = RuntimeEnvironment.getApplication();
        // bForce false selects the unforced exit, the case that must run the logoff node before
        // closing.
        app.sendBroadcast(new Intent("XONESPECIALCOMMAND").setPackage(app.getPackageName())
                .putExtra("command", "exitframework").putExtra("bForce", false));

        // isFinishing on the top activity marks the close.
        assertTrue("closed", host.runUntil(h -> h.top().isFinishing(), 10000));
        // Read after the close: the macro's value shows the onlogoff script ran before the
        // launcher ended.
        assertEquals("hecha", appData.getGlobalMacroMap().get("##SALIDA##"));
    }
}
