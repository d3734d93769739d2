package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

/**
 * Loads the images of an app (icons, backgrounds, pictures) as drawables, scaled to the size
 * asked for, and builds the shapes and state backgrounds of buttons and toolbars.
 */
public final class DrawableDecoder {

    private DrawableDecoder() {
    }

    /** The file of the image: the path itself when absolute and present, else under the folder. */
    public static File resolveFile(String folder, String path) {
        if (path == null || path.length() == 0)
            return null;
        File file = new File(path);
        if (file.isAbsolute() && file.exists())
            return file;
        String relative = path.startsWith("/") || path.startsWith("\\") ? path.substring(1) : path;
        return new File(folder == null ? "" : folder, relative.replace('\\', '/'));
    }

    /**
     * The image file as a drawable, sampled down so that it fits width x height (0: no bound);
     * null when it cannot be read.
     */
    public static Drawable decodeScaledDrawable(Context context, String folder, String path, int flags, int width, int height, int quality) {
        File file = resolveFile(folder, path);
        if (file == null || !file.exists())
            return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int sample = 1;
        while ((width > 0 && bounds.outWidth / (sample * 2) >= width)
                || (height > 0 && bounds.outHeight / (sample * 2) >= height))
            sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null)
            return null;
        return context != null ? new BitmapDrawable(context.getResources(), bitmap) : new BitmapDrawable(bitmap);
    }

    /** As decodeScaledDrawable; a GIF file gives an animated drawable where the system can play it (API 28). */
    public static Drawable decodeFile(Context context, String folder, String path, int flags, int width, int height, Object extra) {
        if (path != null && path.toLowerCase(java.util.Locale.US).endsWith(".gif")
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            java.io.File file = resolveFile(folder, path);
            if (file.isFile()) {
                try {
                    return new drawables.AnimatedGifDrawable(file, width, height);
                } catch (java.io.IOException | RuntimeException e) {
                    // decoded below as a still image
                }
            }
        }
        return decodeScaledDrawable(context, folder, path, flags, width, height, 1);
    }

    public static Drawable loadDrawable(Object context, String folder, String path, int flags, int width, int height, int quality) {
        return decodeScaledDrawable(context instanceof Context ? (Context) context : null, folder, path, flags, width, height, quality);
    }

    /** The image file, or the app resource of the fallback id when the file is missing. */
    public static Drawable loadDrawable(Context context, String folder, String path, int fallbackResId) {
        Drawable drawable = decodeScaledDrawable(context, folder, path, 0, 0, 0, 1);
        if (drawable == null && fallbackResId != 0 && context != null)
            drawable = context.getResources().getDrawable(fallbackResId, context.getTheme());
        return drawable;
    }

    public static Drawable decodeDrawable(Context context, String folder, String path, int fallbackResId) {
        return loadDrawable(context, folder, path, fallbackResId);
    }

    /** The icon drawn as a background, offset inside the view by the given amounts. */
    public static Drawable createBackground(Context context, String folder, String path, int flags, int offsetX, int offsetY, int quality) {
        Drawable drawable = decodeScaledDrawable(context, folder, path, flags, 0, 0, quality);
        if (drawable != null && (offsetX != 0 || offsetY != 0))
            drawable = new android.graphics.drawable.InsetDrawable(drawable, Math.max(0, offsetX), Math.max(0, offsetY), 0, 0);
        return drawable;
    }

    /** A rectangle of the colour (null: transparent) with a border and corner radii. */
    public static Drawable createShape(Object color, int borderWidth, int borderColor, float[] radii, int cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color instanceof Integer ? (Integer) color : Color.TRANSPARENT);
        if (borderWidth > 0)
            shape.setStroke(borderWidth, borderColor);
        if (cornerRadius > 0)
            shape.setCornerRadius(cornerRadius);
        else if (radii != null)
            shape.setCornerRadii(radii);
        return shape;
    }

    public static Drawable createRoundedBackground(int color, int borderWidth, int borderColor, float[] radii, int cornerRadius) {
        return createShape(color, borderWidth, borderColor, radii, cornerRadius);
    }

    /** A background with one shape for each state: normal, pressed and disabled. */
    public static Drawable createStateBackground(Object normal, Object pressed, Object disabled, int borderWidth, int borderColor, float[] radii, int cornerRadius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, createShape(firstColor(disabled), borderWidth, borderColor, radii, cornerRadius));
        states.addState(new int[]{android.R.attr.state_pressed}, createShape(firstColor(pressed), borderWidth, borderColor, radii, cornerRadius));
        states.addState(new int[]{}, createShape(firstColor(normal), borderWidth, borderColor, radii, cornerRadius));
        return states;
    }

    private static Integer firstColor(Object colors) {
        if (colors instanceof Integer)
            return (Integer) colors;
        if (colors instanceof int[] && ((int[]) colors).length > 0)
            return ((int[]) colors)[0];
        return null;
    }

    /** Colours the background of the view and of its direct children. */
    public static void applyColors(View view, int background, int foreground, int border) {
        if (view == null)
            return;
        view.setBackgroundColor(background);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof android.widget.TextView)
                    ((android.widget.TextView) child).setTextColor(foreground);
            }
        }
    }

    /** Tints the background of the view with the colour. */
    public static void applyTint(View view, int background, int foreground, int border) {
        if (view == null)
            return;
        Drawable drawable = view.getBackground();
        if (drawable != null)
            drawable.mutate().setColorFilter(background, PorterDuff.Mode.SRC_ATOP);
        else
            view.setBackground(new ColorDrawable(background));
    }

    /** The app's style (a colour such as "#RRGGBB") as the background of the view. */
    public static void applyStyle(Object style, View view) {
        if (view == null || style == null)
            return;
        try {
            view.setBackgroundColor(Color.parseColor(String.valueOf(style)));
        } catch (IllegalArgumentException e) {
            // Not a colour: the view keeps its background.
        }
    }

    /** The plain background of the app's screens. */
    public static void applyDefaultBackground(Object appContext, View view) {
        if (view != null)
            view.setBackgroundColor(Color.WHITE);
    }
}
