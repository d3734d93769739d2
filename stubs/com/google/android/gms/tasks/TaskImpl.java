// Part of the stand-in for com.google.android.gms.tasks: the one Task the stand-ins hand out, ended once with a result or an exception.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

final class TaskImpl<TResult> extends Task<TResult> {

    private static final Executor MAIN = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    private final Object mLock = new Object();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;
    private final List<Runnable> mPending = new ArrayList<>();

    boolean trySetResult(TResult result) {
        return complete(result, null);
    }

    boolean trySetException(Exception e) {
        return complete(null, e);
    }

    private boolean complete(TResult result, Exception e) {
        List<Runnable> pending;
        synchronized (mLock) {
            if (mComplete) {
                return false;
            }
            mComplete = true;
            mResult = result;
            mException = e;
            mLock.notifyAll();
            pending = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable r : pending) {
            r.run();
        }
        return true;
    }

    void awaitCompletion() throws InterruptedException {
        synchronized (mLock) {
            while (!mComplete) {
                mLock.wait();
            }
        }
    }

    boolean awaitCompletion(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (mLock) {
            while (!mComplete) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                mLock.wait(left);
            }
        }
        return true;
    }

    private void whenDone(final Executor executor, final Runnable action) {
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                executor.execute(action);
            }
        };
        synchronized (mLock) {
            if (!mComplete) {
                mPending.add(dispatch);
                return;
            }
        }
        dispatch.run();
    }

    @Override
    public boolean isComplete() {
        synchronized (mLock) {
            return mComplete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (mLock) {
            return mComplete && mException == null;
        }
    }

    @Override
    public boolean isCanceled() {
        // Always false, because nothing here can cancel a task; a library Task can be canceled
        // through a CancellationToken, and isCanceled then reports true.
        return false;
    }

    @Override
    public TResult getResult() {
        synchronized (mLock) {
            if (!mComplete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (mException != null) {
                throw new RuntimeExecutionException(mException);
            }
            return mResult;
        }
    }

    @Override
    public Exception getException() {
        synchronized (mLock) {
            return mException;
        }
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(MAIN, listener);
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, final OnSuccessListener<? super TResult> listener) {
        whenDone(executor, new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(getResult());
                }
            }
        });
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(MAIN, listener);
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, final OnFailureListener listener) {
        whenDone(executor, new Runnable() {
            @Override
            public void run() {
                Exception e = getException();
                if (e != null) {
                    listener.onFailure(e);
                }
            }
        });
        return this;
    }

    @Override
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenDone(MAIN, new Runnable() {
            @Override
            public void run() {
                listener.onComplete(TaskImpl.this);
            }
        });
        return this;
    }
}
