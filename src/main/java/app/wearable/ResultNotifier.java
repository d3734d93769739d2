/*
 * Notifier whose a passes the given object to b_2.a and then calls dispatch(null) on the held
 * ChannelEventParcelable; b does nothing.
 */
package app.wearable;

import android.support.v4.media.session.b_2;

public final class ResultNotifier implements p3.j_2.b_2 {

    public final ChannelEventParcelable callback;

    public ResultNotifier(ChannelEventParcelable callback) {
        this.callback = callback;
    }

    @Override
    public final void a(Object object) {
        b_2.a(object);
        callback.dispatch(null);
    }

    @Override
    public final void b() {}

}
