// Stand-in for androidx.camera.video.Recording: a recording in progress, which stop() ends (its listener then gets a VideoRecordEvent.Finalize).
package androidx.camera.video;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class Recording implements AutoCloseable {

    private final FileOutputOptions mOutputOptions;
    private final Executor mExecutor;
    private final Consumer<VideoRecordEvent> mListener;
    private boolean mStopped;

    public Recording(FileOutputOptions outputOptions, Executor executor, Consumer<VideoRecordEvent> listener) {
        mOutputOptions = outputOptions;
        mExecutor = executor;
        mListener = listener;
    }

    /** Ends the recording; later calls do nothing. */
    public void stop() {
        synchronized (this) {
            if (mStopped)
                return;
            mStopped = true;
        }
        // Reports success at once with the file's Uri, though nothing was written; CameraX sends
        // Finalize only after the file is finished.
        final VideoRecordEvent.Finalize event = new VideoRecordEvent.Finalize(
                new VideoRecordEvent.OutputResults(android.net.Uri.fromFile(mOutputOptions.getFile())), null);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mListener.accept(event);
            }
        });
    }

    @Override
    public void close() {
        stop();
    }

    public synchronized boolean isStopped() {
        return mStopped;
    }
}
