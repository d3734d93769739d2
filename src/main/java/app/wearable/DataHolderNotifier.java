/*
 * Implements the p3.j_2.b_2 notifier interface around one DataHolder, and both of its callbacks
 * close that holder: a wraps it in l4.g_2 inside a try whose finally closes it, and b closes it
 * directly.
 */
package app.wearable;

import android.support.v4.media.session.b_2;

import com.google.android.gms.common.data.DataHolder;

public final class DataHolderNotifier implements p3.j_2.b_2 {

    public final DataHolder dataHolder;

    public DataHolderNotifier(DataHolder dataHolder) {this.dataHolder = dataHolder;}

    @Override
    public final void a(Object object) {
        b_2.a(object);
        try {
            new l4.g_2(dataHolder);
            // always ends in a NullPointerException; the holder is still closed
            throw null;
        } finally {
            dataHolder.close();
        }
    }

    @Override
    public final void b() {
        // b closes the holder without passing anything to a listener.
        dataHolder.close();
    }
}
