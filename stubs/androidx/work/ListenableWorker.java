// Stand-in for androidx.work.ListenableWorker: a unit of background work with its context and parameters; startWork hands back the future Result.
package androidx.work;

import android.content.Context;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

public abstract class ListenableWorker {

    private final Context mAppContext;
    private final WorkerParameters mWorkerParams;
    private volatile boolean mStopped;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        if (appContext == null) {
            throw new IllegalArgumentException("Application Context is null");
        }
        if (workerParams == null) {
            throw new IllegalArgumentException("WorkerParameters is null");
        }
        mAppContext = appContext;
        mWorkerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return mAppContext;
    }

    public final UUID getId() {
        return mWorkerParams.getId();
    }

    public final Data getInputData() {
        return mWorkerParams.getInputData();
    }

    public final Set<String> getTags() {
        return mWorkerParams.getTags();
    }

    public final int getRunAttemptCount() {
        return mWorkerParams.getRunAttemptCount();
    }

    WorkerParameters getWorkerParameters() {
        return mWorkerParams;
    }

    /**
     * Returns a plain Future here, where WorkManager returns a ListenableFuture that callers can
     * attach listeners to.
     */
    public abstract Future<Result> startWork();

    public final boolean isStopped() {
        return mStopped;
    }

    public final void stop() {
        mStopped = true;
        onStopped();
    }

    public void onStopped() {
    }

    /** How a piece of work ended: it ended well, failed for good, or should run again later. */
    public static final class Result {
        private final String mKind;
        private final Data mOutputData;

        /**
         * Results declare no equals here, so two success() values compare unequal, unlike
         * WorkManager, whose results compare by kind and output data.
         */
        private Result(String kind, Data outputData) {
            mKind = kind;
            mOutputData = outputData;
        }

        public static Result success() {
            return success(Data.EMPTY);
        }

        public static Result success(Data outputData) {
            return new Result("Success", outputData);
        }

        public static Result retry() {
            return new Result("Retry", Data.EMPTY);
        }

        public static Result failure() {
            return failure(Data.EMPTY);
        }

        public static Result failure(Data outputData) {
            return new Result("Failure", outputData);
        }

        public Data getOutputData() {
            return mOutputData;
        }

        @Override
        public String toString() {
            return mKind.equals("Retry") ? mKind : mKind + " {mOutputData=" + mOutputData + '}';
        }
    }
}
