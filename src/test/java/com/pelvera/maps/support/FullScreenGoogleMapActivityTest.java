/*
 * Robolectric test that opens the demo app's customer edit form through ScriptHarness, clicks its
 * map button and follows the started activity intent into FullScreenGoogleMapActivity. The
 * activity is built from that intent and the main looper is idled so the embedded map view has its
 * map. The camera target is then checked against the centre of the customers' coordinates.
 */
package com.pelvera.maps.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.script.runtimeobjects.ScriptHarness;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.views.MapViewButton;

/** The map button of a customer's form (MAPA, contents Mapa: all customers) opens the full-screen map of the customers. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenGoogleMapActivityTest {
    private ScriptHarness harness;

    @Before
    public void loadDemoApp() throws Exception {
        harness = new ScriptHarness();
    }

    /**
     * Depth-first search of the view tree that returns the first view of the given type, the root
     * itself included, or null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void mapButtonOpensTheCustomersMap() throws Exception {
        EditViewHyper form = harness.openEditForm("Clientes", 0);
        MapViewButton button = find(form.getWindow().getDecorView(), MapViewButton.class);
        assertNotNull(button);
        // The click only records the started activity on the form's shadow; nothing is launched
        // until it is built below.
        button.performClick();

        Intent mapIntent = shadowOf(form).getNextStartedActivity();
        assertEquals(FullScreenGoogleMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        FullScreenGoogleMapActivity screen =
                Robolectric.buildActivity(FullScreenGoogleMapActivity.class, mapIntent).setup().get();
        ShadowLooper.idleMainLooper();

        XoneMapsViewEmbed embed = find(screen.getWindow().getDecorView(), XoneMapsViewEmbed.class);
        assertNotNull(embed.getGoogleMap());
        // Three customers: the camera centres on the middle of Sevilla, Madrid and Valencia.
        LatLng target = embed.getGoogleMap().getCameraTarget();
        // The expected target is the centre of the bounds, not the mean of the three points.
        // Latitude comes from Sevilla and Madrid, giving 38.90295, and longitude from Sevilla and
        // Valencia, giving -3.1804.
        assertEquals((37.3891 + 40.4168) / 2, target.latitude, 1e-6);
        assertEquals((-5.9845 - 0.3763) / 2, target.longitude, 1e-6);
    }
}
