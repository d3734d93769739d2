/*
 * Turns one property of a data object into a configured Android button and re-applies it when the
 * host refreshes. createView or Refresh store the data object, layout node and sizing bases, then
 * applyConfig (first pass) or refreshState (later passes) read the property's attributes through
 * getProp and apply size, text style, text, background layers, elevation, sound, icons and
 * listeners. The cssItem, dataObject and propName fields must be set before any of these attribute
 * readers run. Script-callable methods may run off the UI thread and hand their work to it with
 * post or UiThreadRunner. In label-wrap mode the button sits inside a tagged LinearLayout, and
 * visibility and layout are then also applied to that wrapper.
 */
package com.pelvera.android.framework.views;


import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatButton;

import app.data.AttributeUtils;
import app.data.ButtonStyle;
import app.editor.RoundedOutlineProvider;
import app.resources.ThemeResources;
import app.script.ScriptObjectUtils;
import app.task.DrawableDecoder;
import app.task.ViewUtils;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import activitysupport.AppContext;
import activitysupport.DragMarginCalculator;
import activitysupport.ErrorReporter;
import activitysupport.FloatingView;
import activitysupport.ObjectListView;
import activitysupport.ObjectPropertySetter;
import activitysupport.PropertyDescriptor;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;

import threading.UiThreadRunner;

import common.FilePaths;
import utils.StringUtils;

import helpers.BitmapLoader;
import util.ColorParser;
import errors.ExceptionWrapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeObject;

import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.badge.BadgeDrawable;

import layout.LayoutNode;

import androidx.core.content.res.ResourcesCompat;

/**
 * The public fields are shared state for the configuration passes below; most of them are written
 * by createView or Refresh and read by every step that follows.
 */
@ScriptAllowed
public class XOneButton extends AppCompatButton implements IXoneView, ObjectPropertySetter, FloatingView, IXoneViewInfo {

    /**
     * Background resource used when neither an image nor a bgcolor attribute is set; applyConfig
     * resets it to ResDrawables.defaultBackground, so a value from setBackgroundResourceId only
     * takes effect in passes that do not reset it.
     */
    public int backgroundResId;
    public IXoneObject dataObject;
    public LayoutNode propertyItem;
    public ButtonStyle cssItem;
    public String propName;
    /**
     * Combined disabled state: it starts from the host's argument and is then set by the attribute
     * check and by externalEnabled; updateBackground and the clickable setup read it.
     */
    public boolean disabled;
    /**
     * Enable flag supplied from outside through setExternalEnabled; refreshState treats false as
     * disabled.
     */
    public boolean externalEnabled;
    public WebInteractionListener listener;
    /**
     * Set only at the end of a complete applyConfig, so hidden buttons and buttons without data
     * stay false; Refresh uses it to choose between createView and refreshState.
     */
    public boolean created;

    /**
     * Built lazily by getXoneViewInfo.
     */
    public DragMarginCalculator viewInfo;
    /**
     * Unpressed image of the latest updateBackground pass; addPressedDrawable reads it, so it must
     * be assigned just before that call.
     */
    public Drawable normalDrawable;

    public BadgeDrawable badgeDrawable;

    /**
     * resolveWidth pairs layoutY with cssWidthBase, and resolveHeight pairs layoutZ with
     * cssHeightBase.
     */
    public int layoutY;
    public int layoutZ;
    public int cssWidthBase;
    public int cssHeightBase;
    /**
     * Scale for the label-based width and the elevation; Refresh does not overwrite it or density
     * on later passes, so both keep their createView values.
     */
    public int widthMargin;
    public int density;

    /**
     * Width parsed in updateLayoutSize, possibly replaced by the image-fitted width; a negative
     * value makes updateLayoutSize fall back to the style's label width.
     */
    public int resolvedWidth;

    /**
     * When true, wrapInLinearLayout and bindObject do nothing, and refreshState leaves margins
     * alone.
     */
    public boolean floating;

    /**
     * File found by loadSound, or null when the sound attribute is empty.
     */
    public File soundResource;

    /**
     * Static so the posted runnable does not capture the button; it reaches it only through the
     * weak reference handed to Utils.setTextFromReference.
     */
    public static void postSetText(WeakReference<XOneButton> webViewWeakReference, String htmlCode) {
        Utils.setTextFromReference(webViewWeakReference, htmlCode);
    }

    /**
     * Only assigns the id; all attribute-driven setup waits for createView.
     */
    public XOneButton(Context context) {
        super(context);
        initId();
    }

    private void initId() {
        // Every instance gets the same id from ResIds.buttonId.
        setId(ResIds.buttonId);
    }

    /**
     * Sets compound drawables only when at least one of the four icon attributes is non-empty;
     * sides whose attribute is empty then get null, which clears them. With all four empty nothing
     * is called, so icons set earlier stay in place.
     */
    public final void applyIcons() {
        String iconLeft = getProp("icon-left");
        String iconTop = getProp("icon-top");
        String iconRight = getProp("icon-right");
        String iconBottom = getProp("icon-bottom");
        if (!TextUtils.isEmpty(iconLeft)
                || !TextUtils.isEmpty(iconTop)
                || !TextUtils.isEmpty(iconRight)
                || !TextUtils.isEmpty(iconBottom)) {
            AppContext app = getApp();
            Context context = getContext();
            Resources resources = context.getResources();
            int baseWidth = app.getThemeId();
            // The size is parsed with the theme id and cssWidthBase as bases and resolvedWidth in
            // the slot layoutY takes in resolveWidth, converted by Utils.toPixels and truncated to
            // int, so every icon is size by size.
            String iconSizeValue = getProp("icon-size");
            int iconSizeDimension = Utils.parseDimension(resources, iconSizeValue, baseWidth, resolvedWidth, cssWidthBase, -1);
            float sizePixels = Utils.toPixels(resources, iconSizeDimension);
            int size = (int) sizePixels;

            Drawable left = loadIcon(iconLeft, size);
            Drawable top = loadIcon(iconTop, size);
            Drawable right = loadIcon(iconRight, size);
            Drawable bottom = loadIcon(iconBottom, size);

            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    /**
     * Returns null for an empty name; otherwise the name is resolved against the user agent and
     * app files path, turned into a full path that depends on the login state, and loaded as a
     * square icon.
     */
    public final Drawable loadIcon(String fileName, int size) {
        if (TextUtils.isEmpty(fileName))
            return null;

        AppContext appContext = getApp();
        Context context = (Context) appContext;
        String resolvedName = Utils.resolveFileName(context, appContext.getUserAgent(), appContext.getAppFilesPath(), fileName, false, 2);
        String fullPath = FilePaths.getFullPath(context, resolvedName, appContext.isLoggedIn());
        return appContext.createIcon(context, fullPath, 0, size, size);
    }

    /**
     * Computes layout width and height from the width and height attributes and writes them,
     * scaled by density, into the layout params. With keep-aspect-ratio and a bitmap background,
     * the given dimension drives and scaleToFit on the bitmap supplies both final values; width
     * wins when both are set. Non-bitmap images use plain parsing.
     */
    private void updateLayoutSize() {
        AppContext appContext = getApp();

        ViewGroup.LayoutParams params = getLayoutParams();
        // A detached view has no params; WRAP_CONTENT LinearLayout params are created so the
        // writes below and later image loads have a target.
        if (params == null) {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(params);
        }

        String widthValue = getProp("width");
        String heightValue = getProp("height");
        int height;

        boolean keepRatio = StringUtils.toBoolean(getProp("keep-aspect-ratio"), false);
        if (!keepRatio) {
            resolvedWidth = resolveWidth(widthValue);
            height = resolveHeight(heightValue);
        } else {
            if (TextUtils.isEmpty(widthValue) && TextUtils.isEmpty(heightValue))
                throw new IllegalArgumentException("Attribute keep-aspect-ratio is set to true but no width or height attribute was defined");

            // loadDrawable reads params.width and params.height, which is why the params are
            // guaranteed non-null above.
            Drawable drawable = loadDrawable(cssItem.image, getLayoutParams());
            if (!(drawable instanceof BitmapDrawable)) {
                resolvedWidth = resolveWidth(widthValue);
                height = resolveHeight(heightValue);
            } else {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                // When a width is given, scaleToFit gets that width and 0 for height, and both
                // returned values replace the resolved ones, so the height attribute is ignored.
                if (!TextUtils.isEmpty(widthValue)) {
                    resolvedWidth = resolveWidth(widthValue);

                    if (bitmap != null) {
                        BitmapLoader.Size bitmapInfo = BitmapLoader.scaleToFit(bitmap, resolvedWidth, 0);
                        resolvedWidth = bitmapInfo.getWidth();
                        height = bitmapInfo.getHeight();
                    } else {
                        height = resolveHeight(heightValue);
                    }
                } else {
                    // Without a width, the parsed height drives and scaleToFit gets 0 for width.
                    height = resolveHeight(heightValue);

                    if (bitmap != null) {
                        BitmapLoader.Size bitmapInfo = BitmapLoader.scaleToFit(bitmap, 0, height);
                        resolvedWidth = bitmapInfo.getWidth();
                        height = bitmapInfo.getHeight();
                    } else {
                        resolvedWidth = resolveWidth(widthValue);
                    }
                }
            }
        }

        // A negative width leaves params.width untouched unless the style has a label width in
        // characters: the width of an M plus 2 pixels, times labelWidth, scaled by widthMargin.
        // For example labelWidth 10 with a 12-pixel M gives 140 before scaling, and setEms(9).
        if (resolvedWidth >= 0) {
            params.width = Utils.applyScale(resolvedWidth, density);
        } else if (cssItem.labelWidth >= 0) {
            Rect bounds = Utils.getTextBounds("M", Paint.Align.LEFT, getTextSize(), getTypeface());

            int letterWidth = bounds.width() + 2;
            params.width = Utils.applyScale(cssItem.labelWidth * letterWidth, widthMargin);

            // Above 2 the ems are one less than the label width, so 3 gives 2 ems while 2 and 1
            // are used as they are.
            if (cssItem.labelWidth > 2)
                setEms(cssItem.labelWidth - 1);
            else
                setEms(cssItem.labelWidth);
        }

        // A negative height leaves params.height as it was.
        if (height >= 0) {
            params.height = Utils.applyScale(height, density);
        }

        //noinspection ConstantConditions
        if (StringUtils.toBoolean(getProp("width-to-text"), false)) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Padding is reapplied only when at least one size resolved to a positive value; otherwise
        // the current padding is kept.
        if (resolvedWidth > 0 || height > 0) {
            ViewUtils.applyPadding(appContext,
                    getContext(),
                    this,
                    cssItem.lPadding,
                    cssItem.tPadding,
                    cssItem.rPadding,
                    cssItem.bPadding,
                    layoutY,
                    layoutZ,
                    cssWidthBase,
                    cssHeightBase);
        }
    }

    /**
     * All app lookups here go through the single xoneApp instance.
     */
    private static AppContext getApp() {
        return xoneApp.getInstance();
    }


    /**
     * Unwraps at most one ContextThemeWrapper level; a screen nested deeper yields null.
     */
    private ScreenController getActivity() {
        Context context = this.getContext();
        if (context instanceof ScreenController)
            return (ScreenController) context;

        if (context instanceof ContextThemeWrapper) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        if (context instanceof ScreenController)
            return (ScreenController) context;

        return null;
    }

    private Context getApplicationContext() {
        return this.getContext().getApplicationContext();
    }

    public BadgeDrawable getBadgeDrawable() {
        return badgeDrawable;
    }

    public void setBadgeDrawable(BadgeDrawable drawable) {
        this.badgeDrawable = drawable;
    }

    /**
     * First configuration pass, run from createView. Hidden buttons become GONE and return at
     * once, leaving created false. Otherwise the platform button styling is stripped before the
     * attribute-driven steps; without a data object or layout node it stops after that with
     * cssItem null.
     */
    private void applyConfig() {
        boolean isHidden = ViewUtils.isHidden(dataObject, propertyItem, propName);
        if (isHidden) {
            setVisibility(GONE);
            return;
        }

        setMinimumHeight(0);
        setMinHeight(0);
        setMinimumWidth(0);
        setMinWidth(0);
        setGravity(Gravity.CENTER);
        setBackgroundDrawable(null);
        setBackgroundColor(Color.TRANSPARENT);
        setAllCaps(false);


        // Elevation is zeroed from API 21 on, while the state-list animator is cleared only above
        // API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP)
                setStateListAnimator(null);
            setElevation(0);
        }

        backgroundResId = ResDrawables.defaultBackground;
        externalEnabled = true;
        cssItem = null;

        if (dataObject == null || propertyItem == null) {
            return;
        }
        // The style is always rebuilt from the data here, so a cssItem passed to createView is
        // discarded.
        cssItem = new ButtonStyle(dataObject, propertyItem, 1);

        disabled = ViewUtils.isDisabled(dataObject, propertyItem, propName);
        if (!disabled)
            disabled = !externalEnabled;

        // Wrapping happens before bindObject so its isInLabelWrap check can see the new wrapper
        // and lay it out instead of the button.
        if (cssItem.labelWrap)
            wrapInLinearLayout();

        bindObject();
        loadSound();
        // updateLayoutSize ensures layout params exist, which updateBackground and applyIcons need
        // for image sizes, so it must come before them.
        updateLayoutSize();

        boolean scaleFonts = shouldScaleFont(dataObject);
        AttributeUtils.applyTextStyle(this, cssItem, scaleFonts);

        // Text is set after applyTextStyle has applied the style.
        setPropertyValue(dataObject, propName);
        updateBackground();

        setEnabled(!disabled);
        // The tag equals propName, which is what isInLabelWrap compares against the wrapper's tag.
        setTag(propName);

        setOnClickListener(listener);
        setOnLongClickListener(listener);
        setOnTouchListener(listener);

        updateElevation();

        // An enabled button in an ObjectListView stays clickable but never takes focus; a disabled
        // one loses both click and focus.
        if (!disabled) {
            if (listener instanceof ObjectListView) {
                setClickable(true);
                setFocusable(false);
                setFocusableInTouchMode(false);
            }
        } else {
            setClickable(false);
            setFocusable(false);
            setFocusableInTouchMode(false);
        }

        applyIcons();
        // Re-setting the same params object requests a new layout so the values changed in place
        // above take effect.
        setLayoutParams(getLayoutParams());
        if (listener != null)
            listener.openXoneObject(getContext(), this, dataObject, propName, false, getVisibility());

        created = true;
    }

    /**
     * Static image loader sized by the given params; params must be non-null whenever fileName is
     * non-empty. A failed load returns null and is logged only in debug mode.
     */
    public static Drawable loadDrawable(String fileName, ViewGroup.LayoutParams params) {
        AppContext appContext = getApp();
        Context context = (Context) appContext;
        if (TextUtils.isEmpty(fileName))
            return null;

        String resolvedName = Utils.resolveFileName(context, appContext.getUserAgent(), appContext.getAppFilesPath(), fileName, false, 2);
        String fullPath = FilePaths.getFullPath(context, resolvedName, appContext.isLoggedIn());

        Drawable drawable;
        if ((drawable = appContext.createIcon(context, fullPath, 0, params.width, params.height)) != null) {
            return drawable;
        } else if (Utils.isDebugEnabled(context)) {
            Utils.log("XOneAndroidFramework", "Cannot load image file " + fullPath);
        }
        return null;
    }

    /**
     * False for a null object. Otherwise the collection's scale-fontsize attribute decides,
     * defaulting to whether the app is in the foreground; without a collection that foreground
     * flag alone decides.
     */
    public static boolean shouldScaleFont(IXoneObject xoneObject) {
        if (xoneObject == null)
            return false;

        AppContext appContext = xoneObject.getOwnerApp().getAndroidApp();

        IXoneCollection collection = xoneObject.getOwnerCollection();
        if (collection == null) {
            return appContext.isInForeground();
        }

        return StringUtils.toBoolean(collection.CollPropertyValue("scale-fontsize"), appContext.isInForeground());
    }

    /**
     * True only when the parent is a LinearLayout whose tag is the marker followed by this
     * button's tag, i.e. the wrapper made by wrapInLinearLayout after applyConfig tagged the
     * button with propName.
     */
    public final boolean isInLabelWrap() {
        ViewParent parent = this.getParent();
        if (parent instanceof LinearLayout) {
            Object tag = ((ViewGroup) parent).getTag();
            if (tag == null)
                return false;

            return tag.equals("##labelwrap-button-hack##" + this.getTag());
        }
        return false;
    }

    /**
     * On the main thread the click runs at once; otherwise it is posted and any exception goes to
     * handleError instead of the caller. Either way the button is returned for chaining, possibly
     * before the click has run.
     */
    @ScriptAllowed
    @Keep
    public XOneButton click() {
        if (Utils.isMainThread()) {
            performClick();
            return this;
        }
        post(() -> XOneButton.this.performClickSafely());

        return this;
    }

    public final void performClickSafely() {
        try {
            performClick();
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void createView(Context context,
                           AppContext appContext,
                           WebInteractionListener listener,
                           IXoneObject currentXoneObj,
                           LayoutNode layoutElement,
                           Boolean visible,
                           Boolean focusable,
                           Boolean clickable,
                           Boolean disabled,
                           PropertyDescriptor cssItem,
                           int layoutY,
                           int layoutZ,
                           int cssWidthBase,
                           int cssHeightBase,
                           int viewWidth,
                           List replaceList,
                           int widthMargin,
                           int density) {
        this.listener = listener;
        this.dataObject = currentXoneObj;
        this.propertyItem = layoutElement;
        this.disabled = disabled;
        if (cssItem instanceof ButtonStyle)
            this.cssItem = (ButtonStyle) cssItem;

        this.layoutY = layoutY;
        this.layoutZ = layoutZ;
        this.cssWidthBase = cssWidthBase;
        this.cssHeightBase = cssHeightBase;
        this.widthMargin = widthMargin;
        this.density = density;

        propName = propertyItem.getNode().getName();
        applyConfig();
    }

    /**
     * Only ACTION_DOWN is checked. Returning false for it means this view receives no more events
     * of that gesture, so the press goes to views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press on the transparent area of the enclosing page is not consumed
                ViewParent parent = getParent().getParent();
                if (parent instanceof EditFramePage && ((EditFramePage) parent).isTouchOnTransparentArea(event))
                    return false;
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * A non-clickable button reports the click as handled without running its listener; disabled
     * buttons are set non-clickable by applyConfig and refreshState.
     */
    @Override
    public boolean performClick() {
        if (!isClickable())
            return true;

        return super.performClick();
    }

    /**
     * Replaces the button in its parent with a LinearLayout holding it, at the same index and with
     * the button's former params, while the button gets WRAP_CONTENT params inside. Does nothing
     * when the parent is not a ViewGroup or the button is floating.
     */
    public final void wrapInLinearLayout() {
        ViewParent parent = getParent();
        if (!(parent instanceof ViewGroup))
            return;

        if (isFloating())
            return;

        ViewGroup parentGroup = (ViewGroup) parent;
        ViewGroup.LayoutParams params = getLayoutParams();
        int index = parentGroup.indexOfChild(this);
        parentGroup.removeView(this);

        LinearLayout wrapper = new LinearLayout(getContext());
        wrapper.addView(this, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The marker plus propName must equal what isInLabelWrap builds from the button's tag.
        wrapper.setTag("##labelwrap-button-hack##" + propName);

        parentGroup.addView(wrapper, index, params);
    }

    /**
     * Layout values go to the wrapper when label-wrapped, otherwise to the button; floating
     * buttons are skipped.
     */
    public final void bindObject() {
        if (isFloating()) {
            return;
        }

        if (isInLabelWrap())
            ViewUtils.applyLayout((View) getParent(), dataObject, propName, layoutY, layoutZ, cssWidthBase, cssHeightBase, widthMargin, density);
        else
            ViewUtils.applyLayout(this, dataObject, propName, layoutY, layoutZ, cssWidthBase, cssHeightBase, widthMargin, density);
    }

    /**
     * True when any per-corner radius or the uniform radius is positive.
     */
    public final boolean hasCornerRadius() {
        return cssItem.cornerRadiusTopLeft > 0 ||
                cssItem.cornerRadiusTopRight > 0 ||
                cssItem.cornerRadiusBottomLeft > 0 ||
                cssItem.cornerRadiusBottomRight > 0 ||
                cssItem.cornerRadius > 0;
    }

    /**
     * Adds the layer for an image: the plain normalDrawable when there is no separate selected
     * image or it is the same file, otherwise a state list with normalDrawable unpressed and the
     * selected image pressed. An empty imageFileName adds nothing; if the pressed image fails to
     * load, only the unpressed state is present.
     */
    public final void addPressedDrawable(List<Drawable> layers, ButtonStyle cssItem, String imageFileName, ViewGroup.LayoutParams params) {
        if (TextUtils.isEmpty(imageFileName))
            return;

        String selectedImageFileName = cssItem.imageSelected;
        if (TextUtils.isEmpty(selectedImageFileName) || imageFileName.equals(selectedImageFileName)) {
            if (normalDrawable != null)
                layers.add(normalDrawable);
            return;
        }

        Context context = getApplicationContext();
        AppContext appContext = getApp();

        StateListDrawable layer = new StateListDrawable();
        // A negative attribute matches when the state is absent, here meaning not pressed.
        layer.addState(new int[]{-android.R.attr.state_pressed}, normalDrawable);
        if (!TextUtils.isEmpty(selectedImageFileName)) {
            String selectedFile = Utils.resolveFileName((Context) appContext, appContext.getUserAgent(), appContext.getAppFilesPath(), selectedImageFileName, false, 2);
            String selectedFullPath = FilePaths.getFullPath(context, selectedFile, appContext.isLoggedIn());
            Drawable pressedDrawable = appContext.createIcon(context, selectedFullPath, 0, params.width, params.height);
            if (pressedDrawable != null)
                layer.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        }

        layers.add(layer);
    }

    /**
     * Adds the theme's selectableItemBackground from API 21 on; the TypedArray is recycled in
     * finally even if reading fails.
     */
    public final void addRippleDrawable(List<Drawable> layers) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        try {
            Drawable selectableItemBackground = a.getDrawable(0);
            if (selectableItemBackground != null)
                layers.add(selectableItemBackground);
        } finally {
            a.recycle();
        }
    }

    /**
     * Builds background layers in order: optional rounded shape, then image or color background,
     * then ripple, with earlier layers drawn below later ones. Zero layers clear the background,
     * one is set directly, more are combined in a LayerDrawable.
     */
    public final void updateBackground() {
        ViewGroup.LayoutParams params = getLayoutParams();

        String imageFileName = cssItem.image;
        // Text colors apply only with a positive label width, the same case in which
        // setPropertyValue shows text.
        if (cssItem.labelWidth > 0) {
            applyTextColors();
        }

        List<Drawable> layers = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasCornerRadius()) {
            setOutlineProvider(new RoundedOutlineProvider(cssItem.cornerRadius));
            setClipToOutline(true);

            float c = (float) cssItem.cornerRadius;
            // Eight values give an x and a y radius for each of the four corners, all equal here.
            float[] rad = new float[]{c, c, c, c, c, c, c, c};
            Drawable shape = DrawableDecoder.createShape(null, cssItem.borderWidth, Color.TRANSPARENT, rad, cssItem.cornerRadius);
            layers.add(shape);
        }

        //noinspection ConstantConditions
        String disabledImageFileName = getProp("img-disabled");
        boolean useRipple = StringUtils.toBoolean(getProp("ripple-effect"), true);

        // The disabled image is used only when img-disabled is non-empty and the button is
        // disabled; the file actually loaded is cssItem.imageDisabled.
        if (!TextUtils.isEmpty(disabledImageFileName) && disabled) {
            normalDrawable = loadDrawable(cssItem.imageDisabled, params);
            addPressedDrawable(layers, cssItem, cssItem.imageDisabled, params);
        } else if (!TextUtils.isEmpty(imageFileName)) {
            normalDrawable = loadDrawable(imageFileName, params);
            addPressedDrawable(layers, cssItem, imageFileName, params);
        } else {
            //noinspection ConstantConditions
            String bgcolor = AttributeUtils.getAttribute(dataObject, propName, "", "bgcolor");

            //noinspection ConstantConditions
            String bgcolorPressed = AttributeUtils.getAttribute(dataObject, propName, "", "bgcolor-pressed");

            //noinspection ConstantConditions
            String bgcolorDisabled = AttributeUtils.getAttribute(dataObject, propName, "", "bgcolor-disabled");



            // Without bgcolor the themed resource backgroundResId is used.
            if (TextUtils.isEmpty(bgcolor)) {
                setClickable(true);

                Resources res = getResources();
                Drawable selectorDrawable = ResourcesCompat.getDrawable(res, backgroundResId, null);
                if (selectorDrawable != null)
                    layers.add(selectorDrawable);
            } else {
                setClickable(true);

                // A bgcolor that parses to one transparent color gives a plain transparent layer,
                // with no state colors or border.
                int[] colors = ColorParser.parseColorList(bgcolor, 1);
                if (colors.length == 1 && colors[0] == Color.TRANSPARENT) {
                    layers.add(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    // Radii pairs go top-left, top-right, bottom-right, bottom-left. A uniform
                    // cornerRadius other than -1 wins; otherwise per-corner radii are used;
                    // otherwise all stay 0.
                    float[] oldRoundedCorners = new float[8];
                    if (AttributeUtils.isRounded(cssItem) && cssItem.cornerRadius != -1) {
                        float newRadius = (float) cssItem.cornerRadius;
                        oldRoundedCorners = new float[]{newRadius, newRadius, newRadius, newRadius, newRadius, newRadius, newRadius, newRadius};
                    } else if (AttributeUtils.isRounded(cssItem) && hasCornerRadius()) {
                        oldRoundedCorners[0] = cssItem.cornerRadiusTopLeft;
                        oldRoundedCorners[1] = cssItem.cornerRadiusTopLeft;
                        oldRoundedCorners[2] = cssItem.cornerRadiusTopRight;
                        oldRoundedCorners[3] = cssItem.cornerRadiusTopRight;
                        oldRoundedCorners[4] = cssItem.cornerRadiusBottomRight;
                        oldRoundedCorners[5] = cssItem.cornerRadiusBottomRight;
                        oldRoundedCorners[6] = cssItem.cornerRadiusBottomLeft;
                        oldRoundedCorners[7] = cssItem.cornerRadiusBottomLeft;
                    }

                    int[] bgcolorChanged = ColorParser.parseColors(bgcolor);
                    // Missing pressed or disabled colors fall back to the normal colors, so those
                    // states then look unchanged.
                    int[] bgcolorPressedCut = TextUtils.isEmpty(bgcolorPressed) ? bgcolorChanged : ColorParser.parseColors(bgcolorPressed);
                    int[] bgcolorDisabledCut = TextUtils.isEmpty(bgcolorDisabled) ? bgcolorChanged : ColorParser.parseColors(bgcolorDisabled);
                    Drawable drawable = DrawableDecoder.createStateBackground(
                            bgcolorChanged,
                            bgcolorPressedCut,
                            bgcolorDisabledCut,
                            cssItem.borderWidth,
                            ColorParser.parseColor(cssItem.borderColor, colors[0]),
                            oldRoundedCorners,
                            cssItem.cornerRadius);
                    layers.add(drawable);
                }
            }
        }

        if (useRipple) {
            addRippleDrawable(layers);
        }

        int count = layers.size();
        if (count == 0) {
            setBackgroundDrawable(null);
        } else if (count == 1) {
            setBackgroundDrawable(layers.get(0));
        } else {
            LayerDrawable layerDrawable = new LayerDrawable(layers.toArray(new Drawable[0]));
            setBackgroundDrawable(layerDrawable);
        }
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssItem;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    /**
     * The badge is created and attached once, themed by badgeTheme, and reused afterwards. A
     * negative count clears the number. Returns null only to match the result-returning runner.
     */
    public final Object updateBadge(boolean visible, int count, int position, int textColor, int backgroundColor, int length) {
        BadgeDrawable badgeDrawable = getBadgeDrawable();

        if (badgeDrawable == null) {
            Context context = getContext();
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, ThemeResources.badgeTheme);
            badgeDrawable = BadgeDrawable.create(wrapper);
            BadgeUtils.attachBadgeDrawable(badgeDrawable, this);
            setBadgeDrawable(badgeDrawable);
        }

        badgeDrawable.setVisible(visible);
        if (count >= 0)
            badgeDrawable.setNumber(count);
        else
            badgeDrawable.clearNumber();

        badgeDrawable.setBadgeGravity(position);
        badgeDrawable.setBadgeTextColor(textColor);
        badgeDrawable.setBackgroundColor(backgroundColor);
        badgeDrawable.setMaxCharacterCount(length);
        return null;
    }

    public final void setEnabledState(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * Expects one script object with optional visible, value, align, textColor, backgroundColor
     * and maxCharacters. For example align bottom_left gives BOTTOM|START, while any unlisted
     * text, including the default top|right, keeps TOP|END.
     */
    @ScriptAllowed
    @Keep
    public XOneButton setBadge(Object... args) {
        final int index = 0;
        Utils.checkArguments("SetBadge", args);
        Utils.checkArgumentCount("SetBadge", args, index + 1);
        NativeObject options = (NativeObject) args[index];

        final boolean visible = ScriptObjectUtils.getBoolean(options, "visible", false);
        final int count = ScriptObjectUtils.getInt(options, "value", 0);
        String align = ScriptObjectUtils.getString(options, "align", "top|right");
        String textColorCode = ScriptObjectUtils.getString(options, "textColor", "#FFFFFF");
        String backgroundColorCode = ScriptObjectUtils.getString(options, "backgroundColor", "#FF0000");
        final int length = ScriptObjectUtils.getInt(options, "maxCharacters", 4);

        int position = Gravity.TOP | Gravity.END;
        switch (align) {
            case "top_left":
                position = Gravity.TOP | Gravity.START;
                break;
            case "top_right":
                position = Gravity.TOP | Gravity.END;
                break;
            case "bottom_left":
                position = Gravity.BOTTOM | Gravity.START;
                break;
            case "bottom_right":
                position = Gravity.BOTTOM | Gravity.END;
                break;
        }

        // Unparsable colors fall back to white text on red.
        final int newTextColor = StringUtils.toColor(textColorCode, Color.WHITE);
        final int newBackgroundColor = StringUtils.toColor(backgroundColorCode, Color.RED);
        final int newPosition = position;

        UiThreadRunner.runWithResult(() -> updateBadge(
                visible,
                count,
                newPosition,
                newTextColor,
                newBackgroundColor,
                length));

        return this;
    }

    public final void setTextColorValue(int textColor) {
        setTextColor(textColor);
    }

    @ScriptAllowed
    @Keep
    public XOneButton setText(Object... args) {
        Utils.checkArgumentRange("SetText", args, 0, 1);
        // A missing argument gives null text.
        String text = StringUtils.asString(Utils.getArgument(args, 0, null), null);

        if (Utils.isMainThread()) {
            setText(text);
            return this;
        }

        // The posted runnable holds the button only weakly.
        WeakReference<XOneButton> webViewWeakReference = new WeakReference<>(this);
        post(() -> XOneButton.postSetText(webViewWeakReference, text));
        return this;
    }

    @ScriptAllowed
    @Keep
    public XOneButton setTextForecolor(Object... args) {
        Utils.checkArgumentCount("SetTextForecolor", args, 1);
        Object value = Utils.getArgument(args, 0, null);
        int newColor;

        if (value == null)
            throw new IllegalArgumentException("SetTextForecolor()" + ": Color value cannot be null");

        // Strings go through Color.parseColor, which throws IllegalArgumentException for unknown
        // formats; numbers are taken as an ARGB int.
        if (value instanceof CharSequence) {
            String sValue = value.toString();
            newColor = Color.parseColor(sValue);
        } else if (value instanceof Number) {
            newColor = ((Number) value).intValue();
        } else {
            throw new IllegalArgumentException("SetTextForecolor(): Unknown argument of type " + value.getClass().getSimpleName());
        }

        final int finalNewColor = newColor;
        if (Utils.isMainThread()) {
            setTextColor(finalNewColor);
            return this;
        }
        post(() -> setTextColorValue(finalNewColor));
        return this;
    }

    @ScriptAllowed
    @Keep
    public XOneButton setButtonEnabled(Object... args) {
        Utils.checkArgumentCount("SetButtonEnabled", args, 1);
        // The argument must be a Boolean or the cast throws; only the view's enabled flag changes,
        // not the disabled field or clickable state.
        final boolean enabled = (boolean) args[0];
        UiThreadRunner.run(() -> setEnabledState(enabled));
        return this;
    }

    public void setBackgroundResourceId(int id) {
        this.backgroundResId = id;
    }

    /**
     * With a positive label width the text is the title, or the caption when the title is empty;
     * text-spanned HTML is parsed and recentered. Otherwise the text is cleared. Needs cssItem.
     */
    @Override
    public void setPropertyValue(IXoneObject xoneObject, String propName) {
        if (cssItem.labelWidth > 0) {
            String text = xoneObject.FieldPropertyValue(propName, "title");
            if (TextUtils.isEmpty(text))
                text = xoneObject.FieldPropertyValue(propName, "caption");

            String spanned = xoneObject.FieldPropertyValue(propName, "text-spanned");
            if ("HTML".equals(spanned)) {
                setText(Html.fromHtml(text));
                setGravity(Gravity.CENTER);
            } else {
                setText(text);
            }
        } else {
            setText((CharSequence) null);
        }
    }

    /**
     * Any failure, including a null dataObject, is rethrown wrapped by ExceptionWrapper.
     */
    public final String getProp(String name) {
        try {
            return dataObject.FieldPropertyValue(propName, name);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Applies a positive parsed elevation and adds 20 to the top margin and elevation plus 10 to
     * the bottom margin; for an elevation of 4 pixels the bottom grows by 14. The offsets are
     * added to the current margins.
     */
    public final void updateElevation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        if (TextUtils.isEmpty(cssItem.elevation))
            return;

        Context context = getContext();

        int baseWidth = getApp().getThemeId();
        int elevationDip = Utils.parseSize(context, cssItem.elevation, baseWidth, layoutY, cssWidthBase);
        int elevationPx = Utils.applyScale(elevationDip, widthMargin);
        if (elevationPx <= 0)
            return;

        setElevation(elevationPx);

        ViewGroup.LayoutParams p = this.getLayoutParams();
        if (p instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) p;
            mlp.setMargins(mlp.leftMargin, mlp.topMargin + 20, mlp.rightMargin, mlp.bottomMargin + elevationPx + 10);
        }
    }

    /**
     * ColorStateList picks the first matching state, so pressed is listed before enabled. Unset
     * pressed and disabled colors fall back to forecolor, which defaults to black.
     */
    public final void applyTextColors() {
        int forecolor = StringUtils.toColor(cssItem.forecolor, Color.BLACK);
        int disabledColor = StringUtils.toColor(cssItem.forecolorDisabled, forecolor);
        int pressedColor = StringUtils.toColor(cssItem.forecolorPressed, forecolor);

        int[] colors = new int[]{pressedColor, forecolor, disabledColor};

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };

        ColorStateList colorStates = new ColorStateList(states, colors);
        setTextColor(colorStates);
    }

    /**
     * Stores the new context; before the first complete pass it runs createView with false flags,
     * afterwards refreshState. widthMargin and density are stored only through createView.
     */
    @Override
    public void Refresh(Context context,
                        AppContext appContext,
                        WebInteractionListener listener,
                        IXoneObject currentXoneObj,
                        LayoutNode layoutElement,
                        Boolean disabledArg,
                        PropertyDescriptor cssItem,
                        int layoutY,
                        int layoutZ,
                        int cssWidthBase,
                        int cssHeightBase,
                        int viewWidth,
                        List replaceList,
                        int widthMargin,
                        int density) {
        this.listener = listener;
        this.dataObject = currentXoneObj;
        this.propertyItem = layoutElement;
        this.disabled = disabledArg;
        if (cssItem instanceof ButtonStyle)
            this.cssItem = (ButtonStyle) cssItem;

        this.layoutY = layoutY;
        this.layoutZ = layoutZ;
        this.cssWidthBase = cssWidthBase;
        this.cssHeightBase = cssHeightBase;

        if (!created) {
            Context c = getContext();
            AppContext currentApp = getApp();
            Boolean FALSE = false;
            createView(c, currentApp, listener, currentXoneObj, layoutElement, FALSE, FALSE, FALSE, disabledArg, cssItem, layoutY, layoutZ, cssWidthBase, cssHeightBase, viewWidth, replaceList, widthMargin, density);
        } else {
            refreshState();
        }
    }

    /**
     * Later configuration pass: rebuilds the style and reapplies layout, text, background and
     * elevation, but neither wraps nor sets icons or listeners. disabled can only become true
     * here, from externalEnabled or the attributes. The listener is called without a null check.
     */
    public final void refreshState() {
        if (dataObject == null || propertyItem == null) {
            return;
        }

        propName = propertyItem.getNode().getName();

        cssItem = new ButtonStyle(dataObject, propertyItem, 1);

        boolean isHidden = ViewUtils.isHidden(dataObject, propertyItem, propName);
        if (!disabled)
            disabled = !externalEnabled;
        if (!disabled)
            disabled = ViewUtils.isDisabled(dataObject, propertyItem, propName);

        boolean scaleFonts = shouldScaleFont(dataObject);
        AttributeUtils.applyTextStyle(this, cssItem, scaleFonts);

        bindObject();
        loadSound();
        updateLayoutSize();
        setPropertyValue(dataObject, propName);
        updateBackground();

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        updateElevation();

        setEnabled(!disabled);
        setClickable(!disabled);

        // A hidden button keeps its visibility here, but its margins and padding are zeroed unless
        // it is floating.
        if (isHidden && layoutParams instanceof ViewGroup.MarginLayoutParams && !isFloating()) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
            setPadding(0, 0, 0, 0);
        }

        setLayoutParams(layoutParams);
        listener.openXoneObject(getContext(), this, dataObject, propName, isHidden, getVisibility());
    }

    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);

        // The label-wrap container gets the same visibility so it takes no space when the button
        // is gone.
        if (isInLabelWrap()) {
            ViewParent parent = getParent();
            ((ViewGroup) parent).setVisibility(v);
        }
    }

    public File getSound() {
        return soundResource;
    }

    /**
     * An empty sound attribute clears soundResource; otherwise the file is looked up with layout
     * type 1, and no match throws.
     */
    public final void loadSound() {
        String soundFileName = getProp("sound");
        if (TextUtils.isEmpty(soundFileName)) {
            soundResource = null;
            return;
        }

        xoneApp app = xoneApp.getInstance();
        int layoutType = 1;
        soundFileName = Utils.findFile(app.getUserAgent(), app.getAppFilesPath(), soundFileName, layoutType);
        if (TextUtils.isEmpty(soundFileName))
            throw ExceptionWrapper.create("Cannot find sound file " + soundFileName);

        soundResource = new File(soundFileName);
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        this.externalEnabled = enabled;
    }

    @Override
    public boolean isFloating() {
        return floating;
    }

    @Override
    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    /**
     * Returns the parsed height; updateLayoutSize treats negative results as not set.
     */
    public final int resolveHeight(String value) {
        xoneApp xoneApp = com.pelvera.android.framework.xoneApp.getInstance();
        Resources resources = getResources();
        return Utils.parseDimension(resources, value, xoneApp.getVersionCode(), layoutZ, cssHeightBase, -1);
    }

    public final int resolveWidth(String value) {
        xoneApp xoneApp = com.pelvera.android.framework.xoneApp.getInstance();
        Resources resources = getResources();
        return Utils.parseDimension(resources, value, xoneApp.getThemeId(), layoutY, cssWidthBase, -1);
    }

    /**
     * Created once with the propName current at the first call.
     */
    @Override
    public DragMarginCalculator getXoneViewInfo() {
        if (viewInfo == null)
            viewInfo = new DragMarginCalculator("prop", propName, dataObject);
        return viewInfo;
    }

    /**
     * Null is ignored; errors go to the app's reporter, or are printed when it is null.
     */
    public void handleError(Throwable e) {
        if (e == null)
            return;

        ErrorReporter reporter = (ScreenController) xoneApp.getInstance().getFragmentManager();
        if (reporter != null)
            reporter.showError(e);
        else
            e.printStackTrace();
    }
}
