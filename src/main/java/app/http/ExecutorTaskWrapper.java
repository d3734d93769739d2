/*
 * Adapts an HttpCall and its arguments to AsyncTask2. call() returns HttpCall.invokeQuietly(task,
 * param, params) unchanged.
 */
package app.http;

import async.AsyncTask2;

public final class ExecutorTaskWrapper implements AsyncTask2 {

    public final HttpCall task;
    public final Object param;
    public final Object[] params;

    public ExecutorTaskWrapper(final HttpCall task_, final Object param_, final Object[] params_) {
      this.task = task_;
      this.param = param_;
      this.params = params_;
    }

    @Override
    public final Object call() {
        return HttpCall.invokeQuietly(task, param, params);
    }
  }
