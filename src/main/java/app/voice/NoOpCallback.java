package app.voice;

import android.speech.tts.UtteranceProgressListener;

/**
 * An utterance listener for speech that no script waits on.
 */
public final class NoOpCallback extends UtteranceProgressListener {
    @Override
    public void onStart(final String utteranceId) {
    }

    @Override
    public void onDone(final String utteranceId) {
    }

    @Override
    public void onError(final String utteranceId) {
    }
}
