package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

import app.permissions.PermissionRequest;

/** A screen asks the host for the permissions of a request, and the host's answer reaches the request. */
@RunWith(RobolectricTestRunner.class)
public class XoneBaseActivityTest {

    @Test
    public void aScreenAsksTheHostAndHandsTheAnswerToTheRequest() throws Exception {
        Host host = MainEntryTest.openClientes();
        XoneBaseActivity screen = (XoneBaseActivity) host.top();
        Set<Object> granted = new HashSet<>();
        Set<Object> denied = new HashSet<>();
        PermissionRequest camera = new PermissionRequest.Builder().setRequestCode(41)
                .setPermissionNames(Manifest.permission.CAMERA)
                .setOnGrantedCallback(granted::addAll).setDeniedCallback(denied::addAll).build();
        PermissionRequest audio = new PermissionRequest.Builder().setRequestCode(42)
                .setPermissionNames(Manifest.permission.RECORD_AUDIO)
                .setOnGrantedCallback(granted::addAll).setDeniedCallback(denied::addAll).build();

        camera.execute(screen);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(41, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        Host.answerPermissions(screen, 41, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Set.of(Manifest.permission.CAMERA), granted);

        audio.execute(screen);
        asked = shadowOf(screen).getLastRequestedPermission();
        Host.answerPermissions(screen, 42, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Set.of(Manifest.permission.RECORD_AUDIO), denied);
        assertEquals(Set.of(Manifest.permission.CAMERA), granted);
    }
}
