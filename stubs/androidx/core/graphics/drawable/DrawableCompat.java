// Stand-in for androidx.core.graphics.drawable.DrawableCompat: on the API levels here a drawable needs no wrapping, so wrap gives it back.
package androidx.core.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {

    private DrawableCompat() {
    }

    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }
}
