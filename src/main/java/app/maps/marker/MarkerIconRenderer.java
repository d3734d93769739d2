/*
 * Draws marker icons off-screen. A vertical LinearLayout holds one TextView, and the setters
 * change it: they store the size and text, or push background, colour, text size and gravity
 * straight onto the views. Nothing is drawn until render(), which applies the stored text to the
 * label, lays the container out at the stored size and paints it into a transparent ARGB_8888
 * bitmap. The same views are reused for every render, so background, colour, text size and gravity
 * carry over to the next render unless they are set again.
 */
package app.maps.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MarkerIconRenderer {
    public final LinearLayout container;
    public final TextView label;
    /**
     * Size in pixels, or MATCH_PARENT to size that side from the content. Both start at 0 and must
     * be set before render(), because Bitmap.createBitmap rejects a zero width or height.
     */
    public int width;
    public int height;
    public CharSequence text;

    public MarkerIconRenderer(Context context) {
        LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(containerLayout);

        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setTextColor(0xFF7F7F7F);
        label.setIncludeFontPadding(false);
        label.setPadding(0, 0, 0, 0);
        // setTextAlignment exists only from API 17 (JELLY_BEAN_MR1), so older devices keep the
        // default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            label.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
        container.addView(label, labelLayout);
    }

    // Lays the view out at the set size (or its measured size when a side is MATCH_PARENT) and draws it to a bitmap.
    public Bitmap render() {
        // New layout params are built on every call so that the latest width and height reach the
        // container.
        LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(width, height);
        container.setLayoutParams(containerLayout);
        if (label != null) {
            label.setText(text);
        }
        // A MATCH_PARENT side is measured UNSPECIFIED, so the content decides its size; any other
        // value forces that exact size. Example: width 120 and height MATCH_PARENT measure the
        // container exactly 120 wide and as tall as the label's text.
        int measuredWidth = width == LinearLayout.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int measuredHeight = height == LinearLayout.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        container.measure(measuredWidth, measuredHeight);
        // If either side is MATCH_PARENT, both fields are overwritten with the measured size. For
        // an EXACTLY side this is the set value. The overwrite persists, so a later render uses
        // these numbers rather than MATCH_PARENT unless the size is set again.
        if (width == LinearLayout.LayoutParams.MATCH_PARENT
                || height == LinearLayout.LayoutParams.MATCH_PARENT) {
            width = container.getMeasuredWidth();
            height = container.getMeasuredHeight();
        }
        // Layout must run before draw so the label gets its position inside the container; without
        // it, nothing is placed where draw expects it.
        container.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Pixels that the background and text do not cover stay transparent in the marker image.
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        container.draw(canvas);
        return bitmap;
    }

    public void setBackground(Drawable background) {
        // A null drawable removes the background, so when a file cannot be loaded the label is
        // drawn on a transparent bitmap.
        container.setBackgroundDrawable(background);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public void setGravity(int gravity) {
        // The container's gravity places the label inside the fixed-size box, for example centred
        // or at the bottom.
        container.setGravity(gravity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            label.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    public void setTextColor(int textColor) {
        if (label == null)
            return;

        label.setTextColor(textColor);
    }

    public void setTextSize(float textSize) {
        if (label == null)
            return;

        // The size is in sp, so it scales with the user's font size setting.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }
}
