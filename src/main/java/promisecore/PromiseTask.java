package promisecore;

import com.pelvera.android.javascript.objects.promises.Promise;

import org.mozilla.javascript.JavaScriptException;

/**
 * Runs a promise chain on the promise pool: the source of the first promise is started and,
 * once it has settled, each pending promise of the shared Settlement gets the value through its
 * onFulfilled or onRejected handler, in chain order. A promise without the matching handler
 * passes the value and the rejected flag on unchanged.
 */
public class PromiseTask implements Runnable {

    private final Promise promise;

    public PromiseTask(Promise promise) {
        this.promise = promise;
    }

    @Override
    public void run() {
        Settlement settlement = promise.getResult();
        try {
            for (int i = 0; ; i++) {
                Promise p = settlement.get(i);
                if (p == null)
                    break;
                if (p.state != PromiseState.PENDING)
                    continue;
                PromiseSource source = p.getSource();
                if (source != null) {
                    try {
                        source.start(Promise.toFulfiller(p), Promise.toRejecter(p));
                    } catch (RuntimeException e) {
                        Promise.reject(p, errorValue(e));
                    }
                    settlement.awaitSettled(p);
                    continue;
                }
                boolean rejected = settlement.isRejected();
                Object value = settlement.getValue();
                ValueHandler handler = rejected ? p.getOnRejected() : p.getOnFulfilled();
                if (handler == null) {
                    if (rejected)
                        Promise.reject(p, value);
                    else
                        Promise.fulfill(p, value);
                    continue;
                }
                try {
                    Promise.fulfill(p, handler.handle(value));
                } catch (RuntimeException e) {
                    Promise.reject(p, errorValue(e));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object errorValue(RuntimeException e) {
        if (e instanceof JavaScriptException)
            return ((JavaScriptException) e).getValue();
        return e;
    }
}
