/*
 * Exercises the speech recognition manager through Robolectric's shadow recognizer. A listener
 * bound to a data object and a field name starts listening, then shadow results, or a stop
 * followed by a restart, are fed through the manager. The manager is a static singleton, so each
 * test begins by clearing it. Recognised text reaches the object asynchronously and is polled for.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.pelvera.android.framework.xoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import app.voice.SpeechListener;
import ui.BaseActivity;
import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/** Speech recognised for an edit form goes into the field the script named. */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerManagerTest {

    @Before
    public void dropTheRecognizerOfAnEarlierTest() {
        // As in a new process: the host's recognizers of an earlier test are gone.
        SpeechRecognizerManager.m_oInstance = null;
    }

    @Test
    public void recognisedTextIsWrittenIntoTheTargetField() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        XoneApplication appData = DemoApp.load(null);
        // A new Clientes object whose NOMBRE the recognised text is expected to fill.
        XoneDataObject customer = appData.GetCollection("Clientes").CreateObject();

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // setup drives the activity through create, start and resume before the listener receives
        // it.
        BaseActivity form = Robolectric.buildActivity(BaseActivity.class).setup().get();

        // As the script call RecognizeSpeech(object, "NOMBRE") does.
        SpeechRecognizerManager.getInstance().setListener(new SpeechListener(form, customer, "NOMBRE", 0L));

        // setListener is expected to have created a recognizer and started it listening;
        // getLatestSpeechRecognizer returns the most recently created one.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        Bundle results = new Bundle();
        // Two candidates, best first. Only the first, "Luis Gomez", is expected to land in the
        // field.
        ArrayList<String> heard = new ArrayList<>(List.of("Luis Gomez", "Luis Gómez"));
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
        shadowOf(recognizer).triggerOnResults(results);

        // The write arrives asynchronously. The loop idles the main looper and sleeps 20 ms at a
        // time until NOMBRE matches or 5000 ms pass, and the assertion after it reports the final
        // value either way.
        long end = System.currentTimeMillis() + 5000;
        while (!"Luis Gomez".equals(customer.getValue("NOMBRE")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Luis Gomez", customer.getValue("NOMBRE"));
    }

    @Test
    public void aStopThatDestroysTheRecognizerLetsTheNextCommandListenAgain() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        XoneDataObject customer = DemoApp.load(null).GetCollection("Clientes").CreateObject();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BaseActivity form = Robolectric.buildActivity(BaseActivity.class).setup().get();
        SpeechRecognizerManager.getInstance().setListener(new SpeechListener(form, customer, "NOMBRE", 0L));
        // Kept so the restart below can be shown to produce a different recognizer object.
        SpeechRecognizer destroyed = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

        // As StopRecognizeSpeech() does (its reset is true by default), then RecognizeSpeech again:
        // a destroyed recognizer can't listen any more, so a new one listens.
        SpeechRecognizerManager.getInstance().stopListening(true);
        SpeechRecognizerManager.getInstance().setListener(new SpeechListener(form, customer, "NOMBRE", 0L));

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // assertNotSame compares references, so reusing the destroyed instance fails here. A
        // non-null last intent shows the new recognizer was asked to listen.
        assertNotSame(destroyed, recognizer);
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
    }
}
