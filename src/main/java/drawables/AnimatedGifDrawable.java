/*
 * Decodes the GIF once at construction through ImageDecoder, scaled by a header listener, and
 * wraps the result. setVisible then starts or stops the animation to follow visibility.
 */
package drawables;

import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import java.io.File;
import java.io.IOException;

/**
 * A GIF file as a drawable that plays its animation, scaled to the given width (and height; 0
 * keeps the aspect ratio). It starts playing when it becomes visible.
 */
public class AnimatedGifDrawable extends DrawableWrapper {

    public AnimatedGifDrawable(final File source, final int width, final int height) throws IOException {
        super(decode(source, width, height));
    }

    /**
     * The listener runs after the header is read and before pixels are decoded; a height given
     * without a width is ignored. A 200 by 100 GIF with width 100 and height 0 becomes 100 by 50,
     * and Math.max keeps very wide images at least one pixel high.
     */
    private static Drawable decode(final File source, final int width, final int height) throws IOException {
        final ImageDecoder.Source src = ImageDecoder.createSource(source);
        return ImageDecoder.decodeDrawable(src, (decoder, info, s) -> {
            final int w = info.getSize().getWidth();
            final int h = info.getSize().getHeight();
            if (width > 0 && w > 0) {
                final int targetHeight = height > 0 ? height : Math.max(1, h * width / w);
                decoder.setTargetSize(width, targetHeight);
            }
        });
    }

    @Override
    public boolean setVisible(final boolean visible, final boolean restart) {
        final boolean changed = super.setVisible(visible, restart);
        final Drawable drawable = getDrawable();
        // A single-frame file decodes to a still drawable, which is left alone.
        if (drawable instanceof AnimatedImageDrawable) {
            if (visible) {
                ((AnimatedImageDrawable) drawable).start();
            } else {
                ((AnimatedImageDrawable) drawable).stop();
            }
        }
        return changed;
    }
}
