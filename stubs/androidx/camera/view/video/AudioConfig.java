// Stand-in for androidx.camera.view.video.AudioConfig: whether a recording takes sound from the microphone.
package androidx.camera.view.video;

public final class AudioConfig {

    public static final AudioConfig AUDIO_DISABLED = new AudioConfig(false);

    private final boolean mAudioEnabled;

    AudioConfig(boolean audioEnabled) {
        mAudioEnabled = audioEnabled;
    }

    /** The config with sound on or off; sound needs the RECORD_AUDIO permission. */
    public static AudioConfig create(boolean enableAudio) {
        return enableAudio ? new AudioConfig(true) : AUDIO_DISABLED;
    }

    public boolean getAudioEnabled() {
        return mAudioEnabled;
    }
}
