package app.speech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;

/** Text spoken before the engine is ready waits for it and is then spoken in order, in the asked language. */
@RunWith(RobolectricTestRunner.class)
public class TtsManagerTest {

    @Test
    public void textQueuedBeforeInitIsSpokenInOrderOnceTheEngineIsReady() {
        TtsManager.speak("es", "Hola", null, null, false, null);
        TtsManager.speak("es", "Adios", null, null, false, null);

        TtsEngine engine = TtsManager.engines.get(TtsManager.localeKey("es"));
        ShadowTextToSpeech tts = shadowOf(engine.getTts());
        assertEquals(0, tts.getSpokenTextList().size());

        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TtsManager.speak("es", "Otra vez", null, null, false, null);

        assertEquals(List.of("Hola", "Adios", "Otra vez"), tts.getSpokenTextList());
        assertEquals(new Locale("es"), tts.getCurrentLanguage());
    }
}
