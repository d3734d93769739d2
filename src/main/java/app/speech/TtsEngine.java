/*
 * Holds one TextToSpeech instance for a single language, with a ready flag, a queue of requests
 * waiting for initialization, and a map that routes utterance callbacks to each request's own
 * listener. init creates the TextToSpeech; its asynchronous onInit marks the engine ready and, on
 * success, sets the language and speaks every queued request in order. For each spoken request,
 * applyRequest sets pitch and rate on the shared engine and records the request's listener under
 * the utterance ID. requestListener then forwards the engine's progress callbacks to that
 * listener.
 */
package app.speech;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 *
 * This class holds a TextToSpeech instance created for a certain language, together with its
 * state and its parameters.
 *
 * The active engines are stored in {@link TtsManager#engines}.
 *
 * Requests enqueued while the engine isn't ready are spoken once it has been initialized.
 *
 * */
public final class TtsEngine
{
    /**
     * onInit sets this for every status, so true means initialization has finished, not that it
     * succeeded.
     */
    public boolean ready;
    /**
     * Read back through isNetworkTts only when onInit builds the params for queued requests.
     */
    public boolean networkTts;
    public String language;
    public TextToSpeech tts;
    /**
     * Requests accepted before onInit. They are drained in first-in, first-out order on a
     * successful init and left in place when init fails.
     */
    public final LinkedList<TtsRequest> pendingRequests = new LinkedList<> ();

    /**
     * The listener of each request by its utterance ID. The engine's one listener hands each
     * callback to the listener of the request that spoke the utterance.
     */
    public final Map<String, UtteranceProgressListener> listeners =
        Collections.synchronizedMap (new HashMap<> ());
    /**
     * Set as the engine's listener on every applyRequest. onStart keeps the map entry because more
     * callbacks follow, while onDone, onError and onStop remove it because each ends the
     * utterance, so the map holds only unfinished utterances. A callback for an ID with no entry,
     * or for a request whose listener was null, is dropped.
     */
    public final UtteranceProgressListener requestListener = new UtteranceProgressListener ()
    {
        @Override
        public void onStart (String utteranceId)
        {
            UtteranceProgressListener listener = listeners.get (utteranceId);
            if (listener != null) listener.onStart (utteranceId);
        }
        @Override
        public void onDone (String utteranceId)
        {
            UtteranceProgressListener listener = listeners.remove (utteranceId);
            if (listener != null) listener.onDone (utteranceId);
        }
        @Override
        public void onError (String utteranceId)
        {
            UtteranceProgressListener listener = listeners.remove (utteranceId);
            if (listener != null) listener.onError (utteranceId);
        }
        @Override
        public void onStop (String utteranceId, boolean interrupted)
        {
            UtteranceProgressListener listener = listeners.remove (utteranceId);
            if (listener != null) listener.onStop (utteranceId, interrupted);
        }
    };

    /**
     * onInit reads language when initialization finishes, so speak sets it before calling this.
     */
    public TtsEngine init ()
    {
        // onInit is registered as the init listener, so the engine's state changes only when the
        // platform reports that the TTS service is set up.
        tts = new TextToSpeech (
            xoneApp.getInstance (), this::onInit);
        return this;
    }
    public TtsEngine enqueue (TtsRequest ttsRequest)
    {
        pendingRequests.add (ttsRequest);
        return this;
    }

    public Locale getLocale ()
    {
        // language must be set first, because new Locale throws on null. The code is used as a
        // language only; for example, "fra" gives a Locale with no country.
        return new Locale (language);
    }
    public LinkedList<TtsRequest> getPendingRequests ()
    {
        return pendingRequests;
    }

    public TextToSpeech getTts ()
    {
        return tts;
    }

    /**
     * Does nothing before init. A null pitch or rate keeps the engine's previous setting; the
     * request's listener gets the callbacks of the utterance with this ID.
     */
    public TtsEngine applyRequest (TtsRequest ttsRequest, String utteranceId)
    {
        if (tts == null)
        {
            return this;
        }
        setPitch (ttsRequest.getPitch ());
        setSpeechRate (ttsRequest.getSpeechRate ());
        // Each utterance ID maps to its own request's listener, so requests spoken back to back
        // keep separate callbacks even though the engine has a single listener.
        listeners.put (utteranceId, ttsRequest.getListener ());
        setUtteranceListener (requestListener);

        return this;
    }
    public boolean isReady ()
    {
        return ready;
    }
    /**
     * Needs init to have run, because it calls tts directly.
     */
    public int isLanguageAvailable (Locale locale)
    {
        return tts.isLanguageAvailable (locale);
    }
    public boolean isNetworkTts ()
    {
        return networkTts;
    }
    public boolean isSpeaking ()
    {
        if (tts == null)
        {
            return false;
        }

        return tts.isSpeaking ();
    }

    public void onInit (int status)
    {
        LinkedList localPendingRequests;
        TextToSpeech speechEngine;

        // The engine is marked ready before the status is checked, so callers polling isReady stop
        // waiting even when initialization failed.
        setReady (true);

        switch (status)
        {
            case TextToSpeech.SUCCESS:
                Utils.logMessage ("XOneAndroidFramework",
                    "Text to speech engine initialized OK");

                speechEngine = getTts ();

                // The language is applied once here, and every queued or later request on this
                // engine speaks in this locale.
                speechEngine.setLanguage (getLocale ());
                localPendingRequests = getPendingRequests ();
                TtsRequest pendingRequest;
                String text;

                // Call method speak for every pending request

                while (!localPendingRequests.isEmpty ())
                {
                    // Taking from the head keeps requests in the order they were enqueued, and the
                    // loop ends with the queue empty.
                    pendingRequest = (TtsRequest) localPendingRequests.remove ();

                    text = pendingRequest.getText ();

                    // A request with empty text is dropped without being spoken.
                    if (TextUtils.isEmpty (text))
                    {
                        Utils.logMessage ("XOneAndroidFramework",
                            "No text sent to TTS engine. Probably just checking the " +
                                "supported languages");
                        continue;
                    }

                    // Applied per request because pitch and rate are engine-wide and would
                    // otherwise carry over from the previous request.
                    HashMap params = TtsManager.buildParams (isNetworkTts ());
                    // The utterance ID generated in params is the same key that applyRequest
                    // registers, which lets requestListener find this request's listener.
                    applyRequest (pendingRequest, (String) params.get (TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
                    // QUEUE_ADD appends to the engine's own playback queue, so the drained
                    // requests are spoken one after another.
                    speechEngine.speak (
                        text,
                        TextToSpeech.QUEUE_ADD,
                        params);
                }
                break;

            default:
            {
                // On failure the pending requests are not drained and stay queued.
                if (status == TextToSpeech.ERROR)
                {
                    Utils.logMessage ("XOneAndroidFramework",
                        "Error while initializing text to speech engine");
                }
                else
                {
                    Utils.logMessage ("XOneAndroidFramework",
                        "Error while initializing text to speech engine, unknown status code " + status);
                }
            }
        }
    }

    public TtsEngine setReady (boolean ready)
    {
        this.ready = ready;
        return this;
    }

    public TtsEngine setLanguage (String language)
    {
        this.language = language;
        return this;
    }
    public TtsEngine setNetworkTts (boolean networkTts)
    {
        this.networkTts = networkTts;
        return this;
    }
    /**
     * Needs tts to exist; passing null, as isLocaleAvailable does, removes any progress listener.
     */
    public TtsEngine setUtteranceListener (UtteranceProgressListener listener)
    {
        tts.setOnUtteranceProgressListener (listener);
        return this;
    }
    public TtsEngine setPitch (Float pitch)
    {
        if (pitch == null)
        {
            return this;
        }
        tts.setPitch (pitch);
        return this;
    }
    public TtsEngine setSpeechRate (Float speechRate)
    {
        if (speechRate == null)
        {
            return this;
        }
        tts.setSpeechRate (speechRate);
        return this;
    }
    /**
     * Tolerates an engine whose init never ran. After shutdown, the TextToSpeech instance cannot
     * be used again.
     */
    public TtsEngine shutdown ()
    {
        if (tts == null)
        {
            return this;
        }
        tts.shutdown ();
        return this;
    }

    /**
     * Unlike shutdown, this requires init to have run. It returns the TextToSpeech SUCCESS or
     * ERROR code, which isStopped compares.
     */
    public int stop ()
    {
        return tts.stop ();
    }
}
