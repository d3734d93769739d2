/*
 * Derives the flags, sizes, margins, paddings, gravity and side buttons of field views from the
 * attributes that an IXoneObject reports for a field name through FieldPropertyValue, and from a
 * LayoutNode. Every size string goes through toPixels, which falls back to the view's current
 * value when an attribute is absent or unreadable, so a call only overwrites what the definition
 * sets. Layout params are read from the view, changed and written back with setLayoutParams, and
 * applyLayout sizes before it sets margins on the same params. Many public methods forward their
 * arguments unchanged to one implementation, and the class keeps no state.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.interfaces.IXoneObject;

import java.util.Locale;

import layout.LayoutNode;

/**
 * What the field views share: the flags of a field (hidden, locked, ...) read from its layout
 * node and its definition, the size, margins and paddings that its width="...", height="...",
 * margin-*="..." and padding-*="..." attributes give, and the small image buttons beside it.
 *
 * Sizes in attributes are percents of the space given ("50%"), pixels ("120px") or plain
 * density-independent numbers ("120").
 */
public final class ViewUtils {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ViewUtils() {
    }

    // ---- flags of a field ----

    private static String attribute(IXoneObject obj, String name, String attr) {
        // A missing object or field name yields null, which isTrue reads as false and toPixels as
        // "keep the default", so it acts like an absent attribute.
        return obj == null || name == null ? null : obj.FieldPropertyValue(name, attr);
    }

    private static boolean isTrue(String value) {
        if (value == null)
            return false;
        // Trimmed first, so " TRUE " counts as true; anything other than "true" in any case or
        // "1", such as "yes", is false.
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    /** Whether the field is hidden: by its layout node, as evaluated for the object. */
    public static boolean isHidden(IXoneObject obj, LayoutNode node, String name) {
        // The result comes from node.isHidden() alone; a null node means the field is shown.
        return node != null && node.isHidden();
    }

    /**
     * These four give the same answer as isHidden for the same arguments.
     */
    public static boolean shouldHide(IXoneObject obj, LayoutNode node, String name) { return isHidden(obj, node, name); }
    public static boolean isFieldHidden(IXoneObject obj, LayoutNode node, String name) { return isHidden(obj, node, name); }
    public static boolean isHiddenByLayout(IXoneObject obj, LayoutNode node, String name) { return isHidden(obj, node, name); }
    public static boolean checkStateFlag(IXoneObject obj, LayoutNode node, String name) { return isHidden(obj, node, name); }

    /** Whether the field takes no input: locked="true", or locked by its layout node. */
    public static boolean isDisabled(IXoneObject obj, LayoutNode node, String name) {
        // Either source locks the field; with a null node only the locked attribute decides, and
        // it must read "true" or "1".
        return (node != null && node.isDisabled()) || isTrue(attribute(obj, name, "locked"));
    }

    /**
     * These four give the same answer as isDisabled.
     */
    public static boolean isReadOnly(IXoneObject obj, LayoutNode node, String name) { return isDisabled(obj, node, name); }
    public static boolean isFieldReadOnly(IXoneObject obj, LayoutNode node, String name) { return isDisabled(obj, node, name); }
    public static boolean isReadOnlyField(IXoneObject obj, LayoutNode node, String name) { return isDisabled(obj, node, name); }
    public static boolean isReadOnlyLayout(IXoneObject obj, LayoutNode node, String name) { return isDisabled(obj, node, name); }

    /** A signature field can be signed unless it is locked. */
    public static boolean checkSignableFlag(IXoneObject obj, LayoutNode node, String name) {
        // With a null node and no locked attribute this is true.
        return !isDisabled(obj, node, name);
    }

    /** Whether the text of the field is hidden as typed (a password): cleartext="false" or encrypted. */
    public static boolean isTextHidden(IXoneObject obj, LayoutNode node, String name) {
        // password="true" or "1" hides the text, as does cleartext equal to "false" in any case;
        // that second test is not trimmed, so " false" does not match.
        return isTrue(attribute(obj, name, "password")) || "false".equalsIgnoreCase(attribute(obj, name, "cleartext"));
    }

    /** Whether the field offers a button that clears its text: cleartext="true". */
    public static boolean isClearText(IXoneObject obj, LayoutNode node, String name) {
        // The same cleartext attribute shows the clear button at "true" and hides typed text at
        // "false"; when it is absent neither happens.
        return isTrue(attribute(obj, name, "cleartext"));
    }

    /** Whether the field is drawn flat, without border or background: flat="true". */
    public static boolean isFlatItem(IXoneObject obj, LayoutNode node, String name) {
        return isTrue(attribute(obj, name, "flat"));
    }

    // ---- sizes ----

    /**
     * The pixels of a size attribute: a percent of the base, "px" as given, else density-independent
     * pixels; the default when the attribute is empty or unreadable.
     */
    public static int toPixels(Context context, String value, double base, int defaultValue) {
        // Callers pass the current width, margin or padding as the default, so a blank attribute
        // leaves it unchanged.
        if (value == null || value.trim().length() == 0)
            return defaultValue;
        // Lowercased with Locale.US so that "50PX" or "120DP" match their suffixes whatever the
        // device's locale.
        String v = value.trim().toLowerCase(Locale.US);
        try {
            // A percent is taken of the base: "50%" with a base of 400 gives 400 * 50 / 100 = 200
            // pixels.
            if (v.endsWith("%"))
                return (int) Math.round(base * Double.parseDouble(v.substring(0, v.length() - 1)) / 100.0);
            // Pixels are rounded and not scaled by density: "120.6px" gives 121.
            if (v.endsWith("px"))
                return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 2)));
            // The "dp" suffix is stripped, so "120dp" and "120" are read the same way below.
            if (v.endsWith("dp"))
                v = v.substring(0, v.length() - 2);
            double number = Double.parseDouble(v);
            // Negative numbers are returned truncated and unscaled, so "-1" and "-2" arrive as the
            // platform's MATCH_PARENT and WRAP_CONTENT values.
            if (number < 0)
                return (int) number;
            // Density-independent numbers are scaled by the display density: "120" on a display
            // with density 2.0 gives 240 pixels.
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) number,
                    context.getResources().getDisplayMetrics()));
        } catch (NumberFormatException e) {
            // A value that is not a number, such as "auto", keeps the default.
            return defaultValue;
        }
    }

    private static ViewGroup.LayoutParams paramsOf(View view) {
        // A view not yet added to a parent has no params; a fresh wrap-content MarginLayoutParams
        // lets margins be set, but it takes effect only once the caller passes it to
        // setLayoutParams.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null)
            params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return params;
    }

    /**
     * Sizes the view from the width and height attributes of its field, percents taken of the
     * width and height given, and sets its margins.
     */
    public static void applyLayout(View view, IXoneObject obj, String name, double width, double height,
                                   double a, double b, double c, double d) {
        // A null view is ignored.
        if (view == null)
            return;
        Context context = view.getContext();
        ViewGroup.LayoutParams params = paramsOf(view);
        // Width percents are taken of the width argument and height percents of the height
        // argument; a missing attribute keeps the current value.
        params.width = toPixels(context, attribute(obj, name, "width"), width, params.width);
        params.height = toPixels(context, attribute(obj, name, "height"), height, params.height);
        // This must come before applyMarginsOf, which reads the params from the view again; for a
        // view without params it would otherwise build a second fresh object and the size would be
        // lost.
        view.setLayoutParams(params);
        applyMarginsOf(view, obj, name, width, height);
    }

    /**
     * These seven pass all their arguments to applyLayout.
     */
    public static void applyItemLayout(View v, IXoneObject o, String n, double w, double h, double a, double b, double c, double d) { applyLayout(v, o, n, w, h, a, b, c, d); }
    public static void applyLayoutAttributes(View v, IXoneObject o, String n, double w, double h, double a, double b, double c, double d) { applyLayout(v, o, n, w, h, a, b, c, d); }
    public static void applyLayoutParams(View v, IXoneObject o, String n, double w, double h, double a, double b, double c, double d) { applyLayout(v, o, n, w, h, a, b, c, d); }
    public static void applyLayoutProperties(View v, IXoneObject o, String n, double w, double h, double a, double b, double c, double d) { applyLayout(v, o, n, w, h, a, b, c, d); }
    public static void applyBounds(View v, IXoneObject o, String n, double w, double h, double a, double b, double c, double d) { applyLayout(v, o, n, w, h, a, b, c, d); }
    public static void applyDimensions(View v, IXoneObject o, String n, double w, double h, double a, double b, double c, double d) { applyLayout(v, o, n, w, h, a, b, c, d); }
    public static void initLayout(View v, IXoneObject o, String n, double w, double h, double a, double b, double c, double d) { applyLayout(v, o, n, w, h, a, b, c, d); }

    /** The margins of the field's margin-left/top/right/bottom attributes. */
    public static void applyMargins(View view, IXoneObject obj, String name, double width, double height,
                                    double a, double b, double c, double d) {
        // Sets only the margins; the view's width and height stay as they are.
        applyMarginsOf(view, obj, name, width, height);
    }

    private static void applyMarginsOf(View view, IXoneObject obj, String name, double width, double height) {
        ViewGroup.LayoutParams params = paramsOf(view);
        // Params types without margins are left as they are.
        if (!(params instanceof ViewGroup.MarginLayoutParams))
            return;
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
        Context context = view.getContext();
        // Left and right margins take percents of the width, top and bottom of the height:
        // margin-left="10%" with a width of 300 gives 30 pixels.
        margins.leftMargin = toPixels(context, attribute(obj, name, "margin-left"), width, margins.leftMargin);
        margins.topMargin = toPixels(context, attribute(obj, name, "margin-top"), height, margins.topMargin);
        margins.rightMargin = toPixels(context, attribute(obj, name, "margin-right"), width, margins.rightMargin);
        margins.bottomMargin = toPixels(context, attribute(obj, name, "margin-bottom"), height, margins.bottomMargin);
        view.setLayoutParams(margins);
    }

    /** The paddings of the field's padding-left/top/right/bottom attributes. */
    public static void applyViewStyle(View view, IXoneObject obj, String name, double a, double b, double c, double d,
                                      double width, double height) {
        // Each padding falls back to the view's current one; the width and height used for
        // percents are the last two parameters.
        Context context = view.getContext();
        view.setPadding(toPixels(context, attribute(obj, name, "padding-left"), width, view.getPaddingLeft()),
                toPixels(context, attribute(obj, name, "padding-top"), height, view.getPaddingTop()),
                toPixels(context, attribute(obj, name, "padding-right"), width, view.getPaddingRight()),
                toPixels(context, attribute(obj, name, "padding-bottom"), height, view.getPaddingBottom()));
    }

    /** Paddings given as size values, percents taken of the width and height given. */
    public static void applyPadding(Object app, Context context, View view, String left, String top, String right, String bottom,
                                    double width, double height, double a, double b) {
        // The size strings are given directly instead of read from the object; a null or blank one
        // keeps that side's padding.
        view.setPadding(toPixels(context, left, width, view.getPaddingLeft()), toPixels(context, top, height, view.getPaddingTop()),
                toPixels(context, right, width, view.getPaddingRight()), toPixels(context, bottom, height, view.getPaddingBottom()));
    }

    /**
     * These three pass all their arguments to applyPadding.
     */
    public static void applyPaddings(Object app, Context c, View v, String l, String t, String r, String b, double w, double h, double x, double y) { applyPadding(app, c, v, l, t, r, b, w, h, x, y); }
    public static void applyTextPadding(Object app, Context c, View v, String l, String t, String r, String b, double w, double h, double x, double y) { applyPadding(app, c, v, l, t, r, b, w, h, x, y); }
    public static void applyTextBorders(Object app, Context c, View v, String l, String t, String r, String b, double w, double h, double x, double y) { applyPadding(app, c, v, l, t, r, b, w, h, x, y); }

    // ---- alignment ----

    public static int toGravity(String align) {
        // A null align gives START with no vertical bit, whereas a non-null value without a
        // vertical word gets CENTER_VERTICAL below.
        if (align == null)
            return Gravity.START;
        int gravity = 0;
        String a = align.toLowerCase(Locale.US);
        // Right or end wins over center, and center over the START fallback: "center|right" gives
        // END.
        if (a.contains("right") || a.contains("end"))
            gravity |= Gravity.END;
        else if (a.contains("center"))
            gravity |= Gravity.CENTER_HORIZONTAL;
        else
            gravity |= Gravity.START;
        // Top wins over bottom; with neither the view is centred vertically, so "center" gives
        // CENTER_HORIZONTAL | CENTER_VERTICAL and "left" gives START | CENTER_VERTICAL.
        if (a.contains("top"))
            gravity |= Gravity.TOP;
        else if (a.contains("bottom"))
            gravity |= Gravity.BOTTOM;
        else
            gravity |= Gravity.CENTER_VERTICAL;
        return gravity;
    }

    /** The gravity of the align value (left, center, right, top, bottom) added to the extra gravity. */
    public static void applyGravity(ViewGroup.LayoutParams params, String align, int extra) {
        // The extra bits are ORed in, so they can add gravity but never clear bits that the align
        // value set.
        int gravity = toGravity(align) | extra;
        // Only LinearLayout and FrameLayout params carry a gravity; other params are left
        // unchanged.
        if (params instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        else if (params instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) params).gravity = gravity;
    }

    /**
     * Both pass their arguments to applyGravity on the params.
     */
    public static void applyAlign(ViewGroup.LayoutParams params, String align, int extra) { applyGravity(params, align, extra); }
    public static void applyOrientation(ViewGroup.LayoutParams params, String align, int extra) { applyGravity(params, align, extra); }

    /** The gravity of the align value, for the view's content. */
    public static void applyGravity(View view, String align) {
        // Layouts and text views get gravity for their own content; any other view gets gravity
        // within its parent through its params, and nothing happens when it has none.
        if (view instanceof LinearLayout)
            ((LinearLayout) view).setGravity(toGravity(align));
        else if (view instanceof TextView)
            ((TextView) view).setGravity(toGravity(align));
        else if (view != null)
            applyGravity(view.getLayoutParams(), align, 0);
    }

    /**
     * All three only set gravity, the same as applyGravity on the view.
     */
    public static void applyAlign(View view, String align) { applyGravity(view, align); }
    public static void applyAlignment(View view, String align) { applyGravity(view, align); }
    public static void setFooterText(View view, String align) { applyGravity(view, align); }

    // ---- buttons beside a field ----

    /**
     * An image button with the app's image of the field attribute (else the drawable resource),
     * sized by the width and height attributes, added to the container; hidden while read-only.
     */
    public static ImageButton createImageButton(ViewGroup container, Context context, IXoneObject obj, View.OnClickListener listener,
                                                String name, int id, int drawableId, String widthAttr, String heightAttr,
                                                String imageAttr, boolean readOnly, double width, double height, double a, double b) {
        // findViewById also searches the container's descendants; an existing button with this id
        // is reused, so repeated calls update one button instead of adding more.
        ImageButton button = container.findViewById(id);
        if (button == null) {
            button = new ImageButton(context);
            button.setId(id);
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setBackground(new ColorDrawable(Color.TRANSPARENT));
            // A new button gets wrap-content LinearLayout params, which the sizing further down
            // starts from.
            container.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The tag holds the field name, so a listener shared by several buttons can tell which
        // field was clicked.
        button.setTag(name);
        button.setOnClickListener(listener);
        Drawable image = null;
        String imagePath = attribute(obj, name, imageAttr);
        // The app's image is looked up only when the attribute is set and the object has an owner
        // app.
        if (imagePath != null && imagePath.length() > 0 && obj.getOwnerApp() != null)
            image = DrawableDecoder.loadDrawable(context, obj.getOwnerApp().getAppPath(), imagePath, 0);
        // The app's image wins over the resource; with no image and a drawableId of 0, a reused
        // button keeps its previous image.
        if (image != null)
            button.setImageDrawable(image);
        else if (drawableId != 0)
            button.setImageResource(drawableId);
        // A reused button keeps its own params, so a missing width or height attribute leaves the
        // size it already had.
        ViewGroup.LayoutParams params = button.getLayoutParams();
        params.width = toPixels(context, attribute(obj, name, widthAttr), width, params.width);
        params.height = toPixels(context, attribute(obj, name, heightAttr), height, params.height);
        button.setLayoutParams(params);
        // GONE, not INVISIBLE, so a read-only field's button also gives up its space.
        button.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        return button;
    }

    public static ImageButton createButton(ViewGroup container, Context context, IXoneObject obj, View.OnClickListener listener,
                                           String name, int id, int drawableId, String widthAttr, String heightAttr,
                                           String imageAttr, boolean readOnly, double width, double height, double a, double b, int defaultSize) {
        // Passes the first fifteen arguments to createImageButton.
        return createImageButton(container, context, obj, listener, name, id, drawableId, widthAttr, heightAttr, imageAttr, readOnly, width, height, a, b);
    }

    /**
     * These aliases pass their arguments to createImageButton.
     */
    public static ImageButton createComboButton(ViewGroup c, Context ctx, IXoneObject o, View.OnClickListener l, String n, int id, int d,
                                                String wa, String ha, String ia, boolean ro, double w, double h, double a, double b) {
        return createImageButton(c, ctx, o, l, n, id, d, wa, ha, ia, ro, w, h, a, b);
    }

    public static ImageButton applyImage(ViewGroup c, Context ctx, IXoneObject o, View.OnClickListener l, String n, int id, int d,
                                         String wa, String ha, String ia, boolean ro, double w, double h, double a, double b) {
        return createImageButton(c, ctx, o, l, n, id, d, wa, ha, ia, ro, w, h, a, b);
    }

    public static ImageButton setupImageButton(ViewGroup c, Context ctx, IXoneObject o, View.OnClickListener l, String n, int id, int d,
                                               String wa, String ha, String ia, boolean enabled, double w, double h, double a, double b) {
        // This one takes an enabled flag and negates it, so enabled=false hides the button.
        return createImageButton(c, ctx, o, l, n, id, d, wa, ha, ia, !enabled, w, h, a, b);
    }

    public static ImageButton setupActionButton(ViewGroup c, Context ctx, IXoneObject o, View.OnClickListener l, String n, int id, int d,
                                                String wa, String ha, String ia, boolean ro, double w, double h, double a, double b) {
        return createImageButton(c, ctx, o, l, n, id, d, wa, ha, ia, ro, w, h, a, b);
    }

    /** The image of the field attribute on the image button, at the size given. */
    public static void loadButtonImage(Context context, IXoneObject obj, String name, String imageAttr, int width, int height, ImageView button) {
        String imagePath = attribute(obj, name, imageAttr);
        // Without an image attribute or an owner app the button keeps the image it has.
        if (imagePath == null || imagePath.length() == 0 || obj.getOwnerApp() == null)
            return;
        // The image is decoded at the width and height given, not at the button's current size.
        Drawable image = DrawableDecoder.loadDrawable(context, obj.getOwnerApp().getAppPath(), imagePath, 0, width, height, 1);
        if (image != null)
            button.setImageDrawable(image);
    }

    // ---- whole views and screens ----

    public static void clearBackground(View view) {
        view.setBackground(null);
    }

    /** A flat view: no background, no paddings. */
    public static void applyFlatLayout(View view) {
        // Clears both background and padding, so a flat field has no inset.
        view.setBackground(null);
        view.setPadding(0, 0, 0, 0);
    }

    /** Sizes a view in its parent from its field attributes, percents taken of the parent given. */
    public static void setupView(View view, Object parent, String name, double width, double height, double a, double b, double c, double d) {
        // The parent is either a View whose tag holds the object or the object itself; anything
        // else leaves the view as it is.
        Object tag = parent instanceof View ? ((View) parent).getTag() : parent;
        if (tag instanceof IXoneObject)
            applyLayout(view, (IXoneObject) tag, name, width, height, a, b, c, d);
    }

    /** The screen orientation that a definition names: portrait, landscape or sensor. */
    public static void loadOrientation(Activity activity, String orientation) {
        // A null orientation keeps the activity's current request.
        if (orientation == null)
            return;
        switch (orientation.toLowerCase(Locale.US)) {
            case "portrait":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "sensor":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            // Any other name leaves the orientation unchanged.
            default:
                break;
        }
    }

    /** The app's theme colour ("#RRGGBB") as the window background of the activity. */
    public static void applyTheme(Activity activity, String theme) {
        // Only values starting with "#" are parsed; named colours and null are skipped.
        if (activity == null || theme == null || !theme.startsWith("#"))
            return;
        try {
            // Color.parseColor accepts #RRGGBB and #AARRGGBB and throws IllegalArgumentException
            // on anything else, such as "#xyz".
            activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor(theme));
        } catch (IllegalArgumentException e) {
            // Not a colour: the theme of the manifest stays.
        }
    }

    /** The app's screen orientation (xoneApp.getStartupUrl: screen-orientation of app.xml), held by the activity. */
    public static void applyStartupUrl(Activity activity, String orientation) {
        // A null activity is ignored; otherwise this behaves as loadOrientation.
        if (activity != null)
            loadOrientation(activity, orientation);
    }
}
