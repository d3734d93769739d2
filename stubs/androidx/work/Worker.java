// Stand-in for androidx.work.Worker: a ListenableWorker whose startWork runs doWork on the background executor of its parameters.
package androidx.work;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class Worker extends ListenableWorker {

    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();

    @Override
    public final Future<Result> startWork() {
        FutureTask<Result> task = new FutureTask<>(new Callable<Result>() {
            @Override
            public Result call() {
                return doWork();
            }
        });
        getWorkerParameters().getBackgroundExecutor().execute(task);
        return task;
    }
}
