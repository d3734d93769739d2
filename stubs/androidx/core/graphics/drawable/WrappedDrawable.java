package androidx.core.graphics.drawable;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for AndroidX's WrappedDrawable: a drawable that draws another one.
 */
public interface WrappedDrawable {
    Drawable getWrappedDrawable();

    void setWrappedDrawable(Drawable drawable);
}
