// Stand-in for androidx.core.view.GravityCompat: the framework's relative gravities.
package androidx.core.view;

import android.view.Gravity;

public final class GravityCompat {

    public static final int RELATIVE_LAYOUT_DIRECTION = Gravity.RELATIVE_LAYOUT_DIRECTION;
    public static final int START = Gravity.START;
    public static final int END = Gravity.END;

    private GravityCompat() {
    }

    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }
}
