// Stand-in for androidx.work.WorkerParameters: what a worker is started with (its id, input, tags, attempt count and the executor its work runs on).
package androidx.work;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class WorkerParameters {

    private final UUID mId;
    private final Data mInputData;
    private final Set<String> mTags;
    private final int mRunAttemptCount;
    private final Executor mBackgroundExecutor;

    public WorkerParameters(UUID id, Data inputData, Collection<String> tags, int runAttemptCount, Executor backgroundExecutor) {
        mId = id;
        mInputData = inputData == null ? Data.EMPTY : inputData;
        mTags = new HashSet<>(tags == null ? Collections.<String>emptySet() : tags);
        mRunAttemptCount = runAttemptCount;
        mBackgroundExecutor = backgroundExecutor;
    }

    private static Executor sDefaultExecutor;

    private static synchronized Executor defaultExecutor() {
        if (sDefaultExecutor == null) {
            sDefaultExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "androidx.work-default");
                t.setDaemon(true);
                return t;
            });
        }
        return sDefaultExecutor;
    }

    /**
     * WorkManager has no such two-argument constructor; this one fills in no tags, zero attempts
     * and a shared cached pool of daemon threads.
     */
    public WorkerParameters(UUID id, Data inputData) {
        this(id, inputData, null, 0, defaultExecutor());
    }

    public UUID getId() {
        return mId;
    }

    public Data getInputData() {
        return mInputData;
    }

    public Set<String> getTags() {
        return mTags;
    }

    public int getRunAttemptCount() {
        return mRunAttemptCount;
    }

    public Executor getBackgroundExecutor() {
        return mBackgroundExecutor;
    }
}
