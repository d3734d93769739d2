/*
 * Opens a client's form, picks a field and starts the in-app camera for it, then presses the
 * shutter with no camera available in the host. The test expects an error dialog while the camera
 * screen stays open and its shutter stays enabled. The form's selected field must be set before
 * the photo intent is started from that form.
 */
package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.XoneGlobalUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app camera, started from a client's form for its selected field; the host has no camera, so the shot fails. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void aShotWithNoCameraShowsTheErrorAndLeavesTheShutterUsable() throws Exception {
        Host host = MainEntryTest.openClientes();
        ListView rows = host.top().findViewById(ResIds.mainList);
        // Position of the first client row, just after any header views.
        int position = rows.getHeaderViewsCount();
        // The child index is the position minus the first visible position, since the list only
        // has views for rows on screen.
        rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, rows.getItemIdAtPosition(position));
        assertTrue("edit form", host.runUntil(h -> h.top() instanceof EditViewHyper
                && ((EditViewHyper) h.top()).isDataLoaded(), 10000));
        EditViewHyper form = (EditViewHyper) host.top();
        // The field that the photo is for is chosen on the form before the camera starts.
        form.setSelectedProperty("NOMBRE");

        XoneGlobalUI.startPhotoIntent(form, true, 0, -1, -1, 90, null, null, null);
        assertTrue("camera", host.runUntil(h -> h.top() instanceof CameraActivity, 10000));
        CameraActivity camera = (CameraActivity) host.top();
        // Starting the camera must open no dialog; only the shot itself is expected to fail.
        assertNull("set up without error", Host.dialog());

        // The shutter button is reached through the activity's field and clicked directly.
        camera.shutterButton.performClick();
        assertTrue("capture error shown", host.runUntil(h -> Host.dialog() != null, 10000));
        // After the failure the shutter is still enabled and the camera screen is still open, so
        // another shot can be tried.
        assertTrue(camera.shutterButton.isEnabled());
        assertFalse(camera.isFinishing());
    }
}
