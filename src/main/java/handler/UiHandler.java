package handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A handler on the main thread that holds its screen weakly and hands each message to
 * handleMessage(screen, message) while the screen lives; messages that arrive after it is gone
 * are dropped.
 */
public abstract class UiHandler extends Handler {
    private final WeakReference<Object> contextRef;

    protected UiHandler(Object context) {
        super(Looper.getMainLooper());
        contextRef = new WeakReference<>(context);
    }

    public Object getContext() {
        return contextRef.get();
    }

    @Override
    public final void handleMessage(Message msg) {
        final Object context = contextRef.get();
        if (context != null) {
            handleMessage(context, msg);
        }
    }

    public abstract void handleMessage(Object context, Message msg);
}
