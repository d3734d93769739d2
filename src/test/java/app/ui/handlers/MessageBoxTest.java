/*
 * Starts the launcher through Host and waits until the app's user interface is an XoneGlobalUI and
 * a first dialog shows. Each test then runs a script call on its own single-thread executor, so
 * the call can wait for an answer while the test keeps turning the main looper. The test waits for
 * the dialog that carries the expected text, presses its positive button, and reads the script's
 * result from the Future.
 */
package app.ui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** A script's message box shows on the launcher with its text and buttons, and the button pressed is its answer. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

    /**
     * Returns false instead of failing while nothing matching is up, so runUntil can poll it
     * before the box appears; Host.dialog() gives only the latest dialog, and only while it still
     * shows.
     */
    private static boolean showsMessage(String text) {
        if (!(Host.dialog() instanceof AlertDialog)) {
            return false;
        }
        // android.R.id.message is the message view of a standard AlertDialog; if it is absent the
        // result is no match rather than an exception.
        TextView message = Host.dialog().findViewById(android.R.id.message);
        return message != null && text.equals(message.getText().toString());
    }

    @Test
    public void scriptMessageBoxShowsTextAndButtonsAndReturnsThePressedButton() throws Exception {
        // Host.launch clears the app data and script engines first, so this test does not see
        // state left by the other one.
        Host host = Host.launch(mainEntry.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(h -> xoneApp.getAppData() != null
                && xoneApp.getAppData().getUserInterface() instanceof XoneGlobalUI, 20000));
        // The launcher is ready once it asks for the login; the message box then shows on top of it.
        assertTrue(host.runUntil(h -> Host.dialog() != null, 20000));
        // Read only after the first wait, because before then the user interface may not exist yet
        // or may be another type.
        XoneGlobalUI ui = (XoneGlobalUI) xoneApp.getAppData().getUserInterface();
        // msgBox does not return until a button is pressed, as the Future shows. If it were called
        // on the test thread, it would block the loop that has to show the dialog.
        ExecutorService script = Executors.newSingleThreadExecutor();

        // Style 4: Yes and No.
        Future<Integer> answer = script.submit(() -> ui.msgBox("Dar de baja a Ana Torres?", "Clientes", 4));

        // runUntil idles the main looper on each turn, so the dialog that the script thread posts
        // gets shown and found.
        assertTrue("no message box shown", host.runUntil(h -> showsMessage("Dar de baja a Ana Torres?"), 20000));
        AlertDialog dialog = (AlertDialog) Host.dialog();
        // A visible negative button shows that style 4 gives two buttons and not a lone OK.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertEquals("Yes/No", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "/"
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The click's work is posted to the main looper, and idling it sends the answer on to the
        // waiting script thread before answer.get.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // In this test Yes gives 6; if no answer arrives within 5 seconds, get throws
        // TimeoutException and the test fails.
        assertEquals(6, (int) answer.get(5, TimeUnit.SECONDS));
        script.shutdown();
    }

    /** The script globals alert and confirm show their text on the launcher; confirm gives true for OK. */
    @Test
    public void scriptAlertAndConfirmShowTheirTextAndConfirmReturnsOk() throws Exception {
        // Same start as the message box test: a fresh launch, then waits for the UI and for the
        // first dialog.
        Host host = Host.launch(mainEntry.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(h -> xoneApp.getAppData() != null
                && xoneApp.getAppData().getUserInterface() instanceof XoneGlobalUI, 20000));
        assertTrue(host.runUntil(h -> Host.dialog() != null, 20000));
        ExecutorService script = Executors.newSingleThreadExecutor();

        // jsToJava turns the value of the script's last statement, confirm's answer, into a Java
        // object so it can be compared with Boolean.TRUE.
        Future<Object> answer = script.submit(() -> org.mozilla.javascript.Context.jsToJava(
                com.pelvera.android.javascript.XOneJavascript.evaluateScript(org.robolectric.RuntimeEnvironment.getApplication(), "test",
                        "alert('Pedido guardado'); confirm('Enviar el pedido?');", null, null), Object.class));

        // confirm's box comes up only after alert's OK is pressed, so the waits and clicks must
        // keep this order.
        assertTrue("no alert shown", host.runUntil(h -> showsMessage("Pedido guardado"), 20000));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("no confirm shown", host.runUntil(h -> showsMessage("Enviar el pedido?"), 20000));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK on confirm gives true; the 5-second limit keeps a lost answer from hanging the test.
        assertEquals(Boolean.TRUE, answer.get(5, TimeUnit.SECONDS));
        script.shutdown();
    }
}
