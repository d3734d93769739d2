package androidx.camera.video;

import android.net.Uri;

/**
 * Stand-in for CameraX's VideoRecordEvent: the events of a recording. Only the final one
 * (Finalize, with the file written or the error) is modelled.
 */
public abstract class VideoRecordEvent {
    VideoRecordEvent() {
    }

    /**
     * Where a finished recording was written.
     */
    public static final class OutputResults {
        private final Uri outputUri;

        public OutputResults(final Uri outputUri) {
            this.outputUri = outputUri;
        }

        public Uri getOutputUri() {
            return outputUri;
        }
    }

    /**
     * The recording has ended; getCause() is null when the file was written.
     */
    public static final class Finalize extends VideoRecordEvent {
        private final OutputResults outputResults;
        private final Throwable cause;

        public Finalize(final OutputResults outputResults, final Throwable cause) {
            this.outputResults = outputResults;
            this.cause = cause;
        }

        public OutputResults getOutputResults() {
            return outputResults;
        }

        public Throwable getCause() {
            return cause;
        }

        public boolean hasError() {
            return cause != null;
        }
    }
}
