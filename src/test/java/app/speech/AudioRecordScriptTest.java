/*
 * Runs the audio recording scripts through the real UI. After a logon, an edit view for Fichas is
 * opened from a worker thread, then its buttons tagged GRABAR and PARAR are clicked in turn. After
 * each click the host loop runs until the recorder state or the data object changes. Buttons are
 * found by walking the window's view tree by tag, so the first wait also requires the GRABAR
 * button to be present before any click.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


/**
 * After logging on, a script of the edit form starts an audio recording (ui.startAudioRecord)
 * and a second one stops it (ui.stopAudioRecord); the recording's completion node then runs on the form's object.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordScriptTest {

    @Test
    public void scriptsRecordAudioAndTheCompletionNodeRuns() throws Exception {
        // A device with a microphone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        Host host = MainEntryTest.logOn();
        XoneGlobalUI ui = (XoneGlobalUI) xoneApp.getAppData().getUserInterface();
        // openEditView runs on its own thread while the test thread drives the host loop in
        // runUntil. shutdown accepts no further tasks but lets this one finish.
        ExecutorService script = Executors.newSingleThreadExecutor();
        script.submit(() -> ui.openEditView("Fichas"));
        script.shutdown();
        // Waits up to 10000 ms for two conditions: the top activity is an edit view, and its decor
        // view already holds the GRABAR button.
        assertTrue("edit view", host.runUntil(h -> h.top() instanceof EditViewHyper
                && button(h.top().getWindow().getDecorView(), "GRABAR") != null, 10000));
        EditViewHyper form = (EditViewHyper) host.top();
        View root = form.getWindow().getDecorView();

        assertTrue(button(root, "GRABAR").performClick());
        // The recorder singleton may not exist yet when the click returns, so hasInstance is
        // checked before getInstance. The assertion after the wait fails if recording has not
        // started within 5000 ms.
        host.runUntil(h -> RecorderManager.hasInstance() && RecorderManager.getInstance().isRecording(), 5000);
        assertTrue(RecorderManager.getInstance().isRecording());

        assertTrue(button(root, "PARAR").performClick());
        // The wait ends when the completion node has written "Grabado" into NOMBRE, or after 5000
        // ms. The checks that follow show recording has stopped and the value arrived.
        host.runUntil(h -> "Grabado".equals(form.getDataObject().get("NOMBRE")), 5000);
        assertFalse(RecorderManager.getInstance().isRecording());
        assertEquals("Grabado", form.getDataObject().get("NOMBRE"));
    }

    /**
     * Depth-first search of the view tree for the first XOneButton whose tag equals propName,
     * children visited in index order. Returns null when no view matches, which the waits above
     * treat as not ready yet.
     */
    private static XOneButton button(View root, String propName) {
        if (root instanceof XOneButton && propName.equals(root.getTag())) {
            return (XOneButton) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                XOneButton found = button(group.getChildAt(i), propName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
