package app.speech;

import android.speech.tts.UtteranceProgressListener;

/**
 *
 * This class represents a TTS request: the text to be spoken, the pitch and speech rate to be
 * set on the TTS engine and the listener that reports the progress of the utterance.
 *
 * Requests are queued in a LinkedList as long as the engine isn't ready to process them.
 *
 * See TtsManager#speak for more information.
 *
 * **/
public final class TtsRequest
{
    public final String text;
    /**
     * A null pitch or speech rate leaves the engine's previous value in place, so it carries over
     * from earlier requests.
     */
    public final Float pitch;
    public final Float speechRate;

    /**
     * Gets the progress callbacks of this request's utterance; may be null.
     */
    public final UtteranceProgressListener listener;

    public TtsRequest (String text, Float pitch, Float speechRate,
                      UtteranceProgressListener listener)
    {
        this.text = text;
        this.pitch = pitch;
        this.speechRate = speechRate;
        this.listener = listener;
    }

    public UtteranceProgressListener getListener ()
    {
        return listener;
    }
    public Float getPitch ()
    {
        return pitch;
    }
    public Float getSpeechRate ()
    {
        return speechRate;
    }

    public String getText ()
    {
        return text;
    }
}
