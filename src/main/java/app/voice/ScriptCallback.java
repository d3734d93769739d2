package app.voice;

import android.speech.tts.UtteranceProgressListener;

import com.pelvera.android.javascript.XOneJavascript;

/**
 * Calls a script function when an utterance has been spoken; self is passed to it.
 */
public final class ScriptCallback extends UtteranceProgressListener {
    private final Object callback;
    private final Object self;

    public ScriptCallback(final Object callback, final Object self) {
        this.callback = callback;
        this.self = self;
    }

    @Override
    public void onStart(final String utteranceId) {
    }

    @Override
    public void onDone(final String utteranceId) {
        XOneJavascript.callObject(callback, self);
    }

    @Override
    public void onError(final String utteranceId) {
    }
}
