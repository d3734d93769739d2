/*
 * Launches the main entry activity in a Host and waits until the app data, its user interface and
 * the Clientes collection exist, then opens the Clientes menu and waits for that screen to be the
 * current activity. A separate thread runs the avisar node on a new Aviso object while the test
 * waits for the message box to show the object's text. It then clicks the Saldar button and checks
 * that the node finishes with its answer in TEXTO, that the box is closed and that screen updates
 * resume.
 */
package app.messagebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** A script shows its object's template message box on the screen in front; the box's button runs a node that answers it. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxFragmentTest {

    private static MessageBoxFragment box(FragmentActivity screen) {
        MessageBoxFragment box = (MessageBoxFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_custom_dialog");
        // Null until the fragment exists and its dialog is showing, so runUntil can poll both for
        // the box appearing and for it closing.
        return box != null && box.getDialog() != null && box.getDialog().isShowing() ? box : null;
    }

    @Test
    public void scriptShowsTheTemplateBoxWhoseButtonRunsTheNodeThatAnswersIt() throws Exception {
        Host host = Host.launch(mainEntry.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(h -> xoneApp.getAppData() != null
                && xoneApp.getAppData().getUserInterface() instanceof XoneGlobalUI
                && xoneApp.getAppData().GetCollection("Clientes") != null, 20000));
        XoneGlobalUI ui = (XoneGlobalUI) xoneApp.getAppData().getUserInterface();
        ui.openMenu("Clientes", 0, 0);
        // The screen counts only once the host's top activity is also the app's current activity,
        // where the box is shown.
        assertTrue("screen", host.runUntil(h -> h.top() instanceof FragmentActivity
                && xoneApp.getInstance().getCurrentActivity() == h.top(), 20000));
        FragmentActivity screen = (FragmentActivity) host.top();

        IXoneObject aviso = xoneApp.getAppData().GetCollection("Aviso").CreateObject();
        aviso.SetPropertyValue("TEXTO", "Saldo pendiente");
        // The node runs on a separate thread so the test can keep driving the screen while the
        // node is under way.
        ExecutorService script = Executors.newSingleThreadExecutor();
        Future<Boolean> run = script.submit(() -> aviso.ExecuteNode("avisar"));

        assertTrue("no message box shown", host.runUntil(h -> box(screen) != null, 20000));
        View view = box(screen).getView();
        // The box shows the TEXTO set on the object just before the node ran.
        assertTrue(MainEntryTest.find(view, TextView.class, "Saldo pendiente") != null);
        MainEntryTest.find(view, Button.class, "Saldar").performClick();

        assertTrue("no answer", host.runUntil(h -> run.isDone(), 20000));
        // The answering node writes "Respuesta 3" into TEXTO.
        assertEquals("Respuesta 3", aviso.GetPropertyValue("TEXTO"));
        assertNull(box(screen));
        // Closing the box lets the screen update again.
        assertTrue(host.runUntil(h -> xoneApp.getInstance().isNotSkipUpdate(), 5000));
        // The single script thread is shut down once the node has finished.
        script.shutdown();
    }
}
