/*
 * Tests PermissionsManager with Robolectric activities and shadowed grants. Before each test the
 * dangerous permissions used here are registered with the package manager. Two tests check which
 * permissions requestPermissions hands to the activity and whether the request's skip-rationale
 * flag ends up set; the third checks which names findDeniedPermissions reports.
 */
package app.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PermissionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {

    /** The device defines the platform's dangerous permissions (Robolectric's package manager knows none of them). */
    @Before
    public void definePlatformPermissions() {
        // WRITE_SETTINGS is registered here and never granted, yet the last test expects it not to
        // be reported.
        for (String name : new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_SMS,
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }
    }

    private static Set<String> setOf(String... permissions) {
        // Duplicate names collapse, and the set has no fixed order.
        return new HashSet<>(Arrays.asList(permissions));
    }

    @Test
    public void asksTheHostAndLeavesBackgroundLocationUntilForegroundLocationIsGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Asks for camera and background location with request code 77 while no location
        // permission is granted.
        PermissionRequest request = new PermissionRequest(false, 77, null, null, null,
                setOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        PermissionsManager.requestPermissions(activity, request);

        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(77, asked.requestCode);
        // Only CAMERA is asked, since background location is held back while no foreground
        // location is granted, and the request is then marked to skip the rationale.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertTrue(request.isSkipRationale());
    }

    @Test
    public void asksForBackgroundLocationOnceForegroundLocationIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // Both foreground location permissions are granted, so background location can be asked
        // for on its own.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionRequest request = new PermissionRequest(false, 5, null, null, null,
                setOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        PermissionsManager.requestPermissions(activity, request);

        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Unlike the first test, the rationale is not skipped here.
        assertFalse(request.isSkipRationale());
    }

    @Test
    public void reportsOnlyDeclaredPermissionsThatAreNotGranted() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionRequest request = new PermissionRequest(false, 1, null, null, null,
                setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_SMS,
                        Manifest.permission.WRITE_SETTINGS, "android.permission.MANAGE_OWN_CALLS"));

        // A raw List of DeniedPermission objects, cast one by one below.
        List denied = PermissionsManager.findDeniedPermissions(activity, request);

        List<String> names = new ArrayList<>();
        for (Object o : denied) {
            names.add(((DeniedPermission) o).getName());
        }
        // Sorted by name so the set's iteration order does not matter.
        names.sort(null);
        // CAMERA is granted, and WRITE_SETTINGS and MANAGE_OWN_CALLS, which the setup never
        // registers, are left out, leaving READ_SMS and RECORD_AUDIO.
        assertEquals(Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.RECORD_AUDIO), names);
    }
}
