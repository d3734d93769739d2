/*
 * Gives a view a rounded-rectangle outline that covers its full current width and height, using
 * the radius fixed at construction.
 */
package app.editor;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final float radius;

    public RoundedOutlineProvider(float radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // A zero radius or a null argument returns early and leaves the outline as it was passed
        // in.
        if (view == null || outline == null || radius == 0f) {
            return;
        }

        int w = view.getWidth();
        int h = view.getHeight();

        outline.setRoundRect(0, 0, w, h, radius);
    }
}
