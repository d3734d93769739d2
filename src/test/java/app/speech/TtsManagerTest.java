/*
 * Checks the text-to-speech manager's queue through the shadow engine. Texts given before the
 * engine reports init are held, then spoken in call order once onInit fires, and later texts go
 * straight through. Engines live in the static map engines, and the two tests use different
 * languages, es and de, so each looks up its own entry.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Text spoken before the engine is ready waits for it and is then spoken in order, in the asked language. */
@RunWith(RobolectricTestRunner.class)
public class TtsManagerTest {

    @Test
    public void textQueuedBeforeInitIsSpokenInOrderOnceTheEngineIsReady() {
        TtsManager.speak("es", "Hola", null, null, false, null);
        TtsManager.speak("es", "Adios", null, null, false, null);

        // The first speak call is expected to have created this entry; the map is keyed by
        // localeKey("es").
        TtsEngine engine = TtsManager.engines.get(TtsManager.localeKey("es"));
        ShadowTextToSpeech tts = shadowOf(engine.getTts());
        assertEquals(0, tts.getSpokenTextList().size());

        // Calling onInit with SUCCESS by hand marks the engine ready. Before this the spoken list
        // is empty; after it the two held texts are spoken ahead of "Otra vez".
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TtsManager.speak("es", "Otra vez", null, null, false, null);

        assertEquals(List.of("Hola", "Adios", "Otra vez"), tts.getSpokenTextList());
        assertEquals(new Locale("es"), tts.getCurrentLanguage());
    }

    @Test
    public void eachQueuedTextReportsItsEndToItsOwnListener() {
        List<String> done = new ArrayList<>();
        TtsManager.speak("de", "Eins", null, null, false, onDone(done, "1"));
        TtsManager.speak("de", "Zwei", null, null, false, onDone(done, "2"));
        shadowOf(TtsManager.engines.get("de").getTts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The main looper is idled before the check. Each listener should then have received only
        // its own text's end, "1" before "2".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1", "2"), done);
    }

    private static UtteranceProgressListener onDone(List<String> done, String name) {
        return new UtteranceProgressListener() {
            @Override public void onStart(String utteranceId) { }
            @Override public void onDone(String utteranceId) { done.add(name); }
            @Override public void onError(String utteranceId) { }
        };
    }
}
