package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.task3.CreateAppFromAssetsTask;
import app.voice.SpeechListener;
import ui.BaseActivity;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/** Speech recognised for an edit form goes into the field the script named. */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerManagerTest {

    @Test
    public void recognisedTextIsWrittenIntoTheTargetField() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        assertNull(new CreateAppFromAssetsTask(null).call());
        app.loadApplication("demo");
        XoneApplication appData = (XoneApplication) app.createAppData();
        File dir = new File(app.getAppPath());
        try (InputStream license = new FileInputStream(new File(dir, "license.ini"))) {
            assertEquals(0, appData.InitMasterData(license));
        }
        com.pelvera.android.javascript.XOneJavascript.getEngine(app);
        try (InputStream appXml = new FileInputStream(new File(dir, "app.xml"));
             InputStream mappings = new FileInputStream(new File(dir, "mappings.xml"))) {
            assertNotNull(appData.LoadConfigFile(dir.getAbsolutePath(), appXml, mappings, false, 1));
        }
        appData.setObjectPrefix("gen");
        assertTrue(appData.Initialize(appData.getMainConnectionString()));
        XoneDataObject customer = appData.GetCollection("Clientes").CreateObject();

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BaseActivity form = Robolectric.buildActivity(BaseActivity.class).setup().get();

        // As the script call RecognizeSpeech(object, "NOMBRE") does.
        SpeechRecognizerManager.getInstance().setListener(new SpeechListener(form, customer, "NOMBRE", 0L));

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        Bundle results = new Bundle();
        ArrayList<String> heard = new ArrayList<>(List.of("Luis Gomez", "Luis Gómez"));
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
        shadowOf(recognizer).triggerOnResults(results);

        long end = System.currentTimeMillis() + 5000;
        while (!"Luis Gomez".equals(customer.getValue("NOMBRE")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Luis Gomez", customer.getValue("NOMBRE"));
    }
}
