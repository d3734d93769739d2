/*
 * Runs a JavaScript permission request against an open Clientes screen and answers it through
 * Host.answerPermissions. The test first registers CAMERA and RECORD_AUDIO as dangerous
 * permissions with the shadow package manager, then evaluates REQUEST three times. A partial
 * refusal gives FALSE, a full grant gives TRUE, and once the application holds both permissions
 * the request gives TRUE without a new request being recorded. request() evaluates the script and
 * converts its value into the FutureScriptWrapper whose get yields the answer.
 */
package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.FutureScriptWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A script asks a screen for permissions; the host's answer reaches the script as the request's result. */
@RunWith(RobolectricTestRunner.class)
public class XoneBaseActivityTest {
    /**
     * Asks for both permissions in one call; the script's value is the future that request()
     * unwraps.
     */
    private static final String REQUEST = "systemSettings.requestPermissions({permissions: ['android.permission.CAMERA',"
            + " 'android.permission.RECORD_AUDIO']});";

    @Test
    public void aScriptsRequestGivesFalseOnARefusalAndTrueOnAGrant() throws Exception {
        Host host = MainEntryTest.openClientes();
        XoneBaseActivity screen = (XoneBaseActivity) host.top();
        // The device defines the permissions (Robolectric's package manager knows none of them).
        for (String name : new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            // Marked dangerous, so the permissions are requested at runtime instead of being
            // granted on install.
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(screen.getPackageManager()).addPermissionInfo(info);
        }

        FutureScriptWrapper<?> refused = request();
        // The last request recorded on the activity's shadow supplies the request code and the
        // names the answer must echo.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // One granted and one denied: a single refusal is enough for the result to be FALSE.
        Host.answerPermissions(screen, asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.FALSE, refused.get(5000));

        FutureScriptWrapper<?> granted = request();
        asked = shadowOf(screen).getLastRequestedPermission();
        // The second request names both permissions again.
        assertEquals(2, asked.requestedPermissions.length);
        Host.answerPermissions(screen, asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, granted.get(5000));

        // Held already: the request goes on without asking the host again.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With both permissions held, the future completes TRUE with no answer given.
        assertEquals(Boolean.TRUE, request().get(5000));
        // assertSame proves no new PermissionsRequest was recorded: the last one is still the
        // second request's.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    private static FutureScriptWrapper<?> request() {
        Object value = XOneJavascript.evaluateScript(xoneApp.getInstance(), "test", REQUEST, null, null);
        // jsToJava converts the script engine's return value into the Java FutureScriptWrapper it
        // wraps.
        return (FutureScriptWrapper<?>) org.mozilla.javascript.Context.jsToJava(value, Object.class);
    }
}
