/*
 * Keeps one TtsEngine per language key in a static map and provides static calls to speak text,
 * ask whether an engine is speaking, stop it, shut all engines down, and check whether a locale is
 * supported. speak looks up or creates the engine for a language. It then either queues the
 * request until the engine finishes initializing or speaks it at once with a fresh utterance ID.
 * speak, shutdownAll and the insertion in isLocaleAvailable hold the TtsManager class lock while
 * they change the map.
 */
package app.speech;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 *
 * This class manages the TextToSpeech instances in the system. It keeps a static map
 * of active TTS engines (i.e. "deu", "fra", "eng", ...) and contains static methods
 * that check if a TTS engine is available or not, to speak or to stop speaking.
 *
 * */
public abstract class TtsManager
{
    /**
     * Keys come from localeKey: the language string as given, or the default-language marker when
     * the language is empty.
     */
    public static final HashMap<String, TtsEngine> engines = new HashMap<> ();

    /**
     * Examples: "fra" gives "fra", and null or "" gives the marker key shared by every call made
     * without a language. Languages are not normalized, so "fra" and "fr" get separate engines.
     */
    public static String localeKey (String language)
    {
        final StringBuilder engineIdBuilder = new StringBuilder ();

        if (TextUtils.isEmpty (language))
        {
            // Use default device language if no other is provided

            engineIdBuilder.append ("##DEFAULT_LANGUAGE##");
        }
        else
        {
            engineIdBuilder.append (language);
        }

        return engineIdBuilder.toString ();
    }

    /**
     * Each call generates a fresh random UUID as the utterance ID, the key under which TtsEngine
     * routes progress callbacks, so each spoken text has its own ID. The flag is stored as the
     * string "true" or "false" under networkTts.
     */
    public static HashMap buildParams (boolean isLocalTts)
    {
        final HashMap<String, String> params = new HashMap<> ();
        params.put (TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UUID.randomUUID ().toString ());
        params.put ("networkTts", String.valueOf (isLocalTts));
        return params;
    }

    public static boolean isLocaleAvailable (Locale locale) throws InterruptedException
    {
        if (locale == null)
        {
            return false;
        }

        TtsEngine ttsEngine = null;

        // Takes whichever engine the map yields first, because the availability question can be
        // asked of any engine.
        for (String engineKey: engines.keySet ())
        {
            ttsEngine = engines.get (engineKey);
            break;
        }

        // With no engine at all, one is created for the device language and the thread polls every
        // 250 ms until onInit has run. Because onInit marks the engine ready for any status, the
        // wait also ends on failure; an interrupt ends it with InterruptedException.
        if (ttsEngine == null)
        {
            // Create an engine for the system default language and wait until it is ready

            final String defaultLanguage = Locale.getDefault ().getISO3Language ();
            ttsEngine = new TtsEngine ()
                .init ()
                .setLanguage (defaultLanguage)
                .setNetworkTts (true)
                .setUtteranceListener (null);
            while (!ttsEngine.isReady ())
            {
                Thread.sleep (250);
            }

            synchronized (TtsManager.class)
            {
                // Stored under the ISO3 device language, for example "eng", not under the marker
                // that localeKey gives an empty language. A later speak without a language
                // therefore still creates its own engine.
                engines.put (defaultLanguage, ttsEngine);
            }
        }

        // An existing engine may still be initializing, so the same polling applies to it.
        while (!ttsEngine.isReady ())
        {
            Thread.sleep (250);
        }

        int isLocaleAvailable = ttsEngine.isLanguageAvailable (locale);

        // All three AVAILABLE levels count as supported, however specific the match; missing data,
        // not supported and any other code count as unsupported.
        switch (isLocaleAvailable)
        {
            case TextToSpeech.LANG_AVAILABLE:

                Utils.logMessage ("XOneAndroidFramework", "TextToSpeechManager.isLocaleAvailable(): " +
                    "LANG_AVAILABLE");
                return true;

            case TextToSpeech.LANG_COUNTRY_AVAILABLE:

                Utils.logMessage ("XOneAndroidFramework", "TextToSpeechManager.isLocaleAvailable(): " +
                    "LANG_COUNTRY_AVAILABLE");
                return true;

            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:

                Utils.logMessage ("XOneAndroidFramework", "TextToSpeechManager.isLocaleAvailable(): " +
                    "LANG_COUNTRY_VAR_AVAILABLE");
                return true;

            case TextToSpeech.LANG_MISSING_DATA:

                Utils.logMessage ("XOneAndroidFramework", "TextToSpeechManager.isLocaleAvailable(): " +
                    "LANG_MISSING_DATA");
                return false;

            case TextToSpeech.LANG_NOT_SUPPORTED:

                Utils.logMessage ("XOneAndroidFramework", "TextToSpeechManager.isLocaleAvailable(): " +
                    "LANG_NOT_SUPPORTED");
                return false;

            default:

                return false;
        }
    }

    /**
     * Uses the same key rule as localeKey. A language with no engine is reported as not speaking.
     */
    public static boolean isSpeaking (String language)
    {
        final StringBuilder engineIdBuilder = new StringBuilder ();

        if (TextUtils.isEmpty (language))
        {
            // Use default device language if no other is provided

            engineIdBuilder.append ("##DEFAULT_LANGUAGE##");
        }
        else
        {
            engineIdBuilder.append (language);
        }

        final String ttsEngineKey = engineIdBuilder.toString ();

        final TtsEngine ttsEngine = engines.get (ttsEngineKey);

        if (ttsEngine == null)
        {
            return false;
        }

        return ttsEngine.isSpeaking ();
    }

    /**
     * Every engine is shut down even if one of them throws, and the map is emptied afterward, so
     * the next speak builds fresh engines.
     */
    public static synchronized void shutdownAll ()
    {
        for (Map.Entry ttsEngineEntry : engines.entrySet ())
        {
            TtsEngine ttsEngine = (TtsEngine) ttsEngineEntry.getValue ();

            if (ttsEngine == null)
            {
                continue;
            }

            try
            {
                ttsEngine.shutdown ();
            }
            catch (Exception e)
            {
                Utils.logMessage ("XOneAndroidFramework",
                    "Error while releasing text to speech engine");
                e.printStackTrace ();
            }
        }

        engines.clear ();
    }

    public static synchronized void speak (String language, String text, Float pitch,
            Float speechRate, boolean networkTts, UtteranceProgressListener listener)
    {
        String engineId;

        // Empty text returns before any engine is created, so such requests never reach a queue.
        if (TextUtils.isEmpty (text))
        {
            return;
        }

        engineId = localeKey (language);

        TtsEngine ttsEngine = engines.get (engineId);

        final TtsRequest pendingTtsRequest =
            new TtsRequest (text, pitch, speechRate, listener);

        if (ttsEngine == null)
        {
            // Language and network flag are set before init because onInit reads the language. An
            // empty language becomes the device ISO3 language while the key stays the default
            // marker, and the request waits in the queue for onInit to speak it.
            engines.put (
                engineId,
                new TtsEngine ()
                    .setLanguage (TextUtils.isEmpty (language) ? Locale.getDefault ().getISO3Language () : language)
                    .setNetworkTts (networkTts)
                    .init ()
                    .enqueue (pendingTtsRequest));
        }
        else
        {
            // Requests arriving during initialization join the same queue and are spoken in
            // arrival order.
            if (!ttsEngine.isReady ())
            {
                // Request queued for a later time when the TTS engine is ready

                ttsEngine.enqueue (pendingTtsRequest);
            }
            else
            {
                // The TTS engine has already been initialized, so speak the text right away

                final HashMap<String, String> params = TtsManager.buildParams (networkTts);
                // The utterance ID from params ties this text's callbacks to the request's
                // listener, and QUEUE_ADD appends it after anything already playing.
                ttsEngine.applyRequest (pendingTtsRequest, params.get (TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
                ttsEngine.getTts ().speak (text,
                    TextToSpeech.QUEUE_ADD,
                    params);
            }
        }
    }

    /**
     * Returns true when there is no engine for the language. Otherwise it stops current and queued
     * speech and reports whether stop returned SUCCESS.
     */
    public static boolean isStopped (String language)
    {
        final StringBuilder engineIdBuilder = new StringBuilder ();

        if (TextUtils.isEmpty (language))
        {
            // Use default device language if no other is provided

            engineIdBuilder.append ("##DEFAULT_LANGUAGE##");
        }
        else
        {
            engineIdBuilder.append (language);
        }

        String ttsEngineKey = engineIdBuilder.toString ();

        TtsEngine ttsEngine = engines.get (ttsEngineKey);

        if (ttsEngine == null)
        {
            return true;
        }

        return ttsEngine.stop () ==
            TextToSpeech.SUCCESS;
    }
}
