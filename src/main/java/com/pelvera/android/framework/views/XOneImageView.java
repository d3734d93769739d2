/*
 * Binds an image view to one property of a data object and keeps its size, picture and animations
 * in step with that property. createView stores the layout inputs and calls applyProperties, which
 * reads the property's attributes, sizes the layout params and, unless the item is flat, calls
 * loadMedia. Later Refresh calls only go through updateSize and applySize. Local files are decoded
 * synchronously through setFileDrawable and createDrawable; anything else goes to an
 * AsyncMediaTask that is given this view as its MediaTarget. Script-facing methods move their work
 * to the main thread with post or UiThreadRunner, and most of them act only when the current
 * drawable is a LottieDrawable.
 */
package com.pelvera.android.framework.views;

import app.script.ScriptObjectUtils;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

import app.task.DrawableDecoder;
import app.task.ViewUtils;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import drawables.AnimatedGifDrawable;

import threading.UiThreadRunner;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import app.fields.FieldHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.task.AsyncMediaTask;

import app.views.PictureView;

import org.mozilla.javascript.NativeObject;

import activitysupport.WebInteractionListener;
import activitysupport.ErrorReporter;
import activitysupport.DragMarginCalculator;
import activitysupport.ObjectPropertySetter;
import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;

import layout.LayoutNode;

@ScriptAllowed
public final class XOneImageView extends AppCompatImageView implements IXoneView, ObjectPropertySetter, IXoneViewInfo, AsyncMediaTask.MediaTarget {
    /**
     * Created lazily by getXoneViewInfo from propName and dataObject as they are at that first
     * call.
     */
    public DragMarginCalculator viewInfo;
    public LayoutNode item;
    /**
     * Name of the layout node, set in createView; every attribute lookup on dataObject uses it as
     * the key, and applyProperties also sets it as the view tag.
     */
    public String propName;
    /**
     * Becomes the click and long-click listener when the data object defines those callbacks, and
     * receives openXoneObject after each layout pass.
     */
    public WebInteractionListener listener;
    public IXoneObject dataObject;
    /**
     * The four margins go to ViewUtils.applyLayout and are also passed when the width and height
     * strings are converted to pixels.
     */
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int marginLeft;
    /**
     * Passed with widthPx and heightPx to Utils.percentOf wherever a pixel size is turned into the
     * size that is actually used.
     */
    public int extraWidth;
    public int extraHeight;
    /**
     * When true, no media is loaded: applyProperties clears the background and applySize calls
     * ViewUtils.applyFlatLayout instead.
     */
    public boolean flat;
    /**
     * Set only at the end of applyProperties; until then Refresh sends every call to createView.
     */
    public boolean created;
    /**
     * Pixel sizes from the "width" and "height" attributes; a negative value makes the layout
     * param WRAP_CONTENT.
     */
    public int widthPx;
    public int heightPx;
    public boolean useCache;
    /**
     * Holds the aspectRatio argument of createView and Refresh, and is passed on to
     * DrawableDecoder.decodeFile and AsyncMediaTask.
     */
    public int repeatFrame;
    /**
     * 0, ValueAnimator.RESTART or ValueAnimator.REVERSE; setImageDrawable applies it only when it
     * is not 0.
     */
    public int repeatMode;
    /**
     * When true, createDrawable rewrites the source file with its rotated copy before decoding it.
     */
    public boolean analyzeExif;
    /**
     * Makes createDrawable pass a height limit of 0, and is required before "center_crop" is
     * applied.
     */
    public boolean keepAspectRatio;
    /**
     * When true, decode failures in setFileDrawable are rethrown instead of being replaced by the
     * error image.
     */
    public boolean abortOnError;
    /**
     * An empty value means there is no fallback image.
     */
    public String errorImage;
    /**
     * Set by setImage; once it is true, loadMedia and loadImage return without loading anything.
     */
    public boolean imageSet;


    public XOneImageView(Context context) {
        super(context);
        // Every instance gets the same fixed id.
        setId(ResIds.IMAGE_VIEW_ID);
    }

    /**
     * Returns the current drawable when it is Animatable and null otherwise; stopDrawableAnimation
     * relies on this, so it acts on any animatable drawable, not just Lottie ones.
     */
    private Animatable getAnimatableDrawable() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            return (Animatable) drawable;
        }

        return null;
    }

    /**
     * Resolves errorImage to a file path and decodes it at the stored widthPx and heightPx.
     * Returns null when no error image is configured or the path cannot be resolved.
     */
    @Nullable
    private Drawable getErrorImageDrawable() {
        if (TextUtils.isEmpty(errorImage)) {
            return null;
        }

        xoneApp app = xoneApp.getInstance();
        String imagePath = Utils.resolvePath(app, app.getUserAgent(), app.getAppFilesPath(),
                errorImage, false, 2);
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }

        return createDrawable(new File(imagePath), widthPx, heightPx);
    }

    /**
     * Returns null for any drawable that is not a LottieDrawable, so every Lottie control method
     * becomes a no-op for static images and GIFs.
     */
    private LottieDrawable getLottieDrawable() {
        Drawable drawable = getDrawable();
        if (drawable instanceof LottieDrawable) {
            return (LottieDrawable) drawable;
        }

        return null;
    }

    /**
     * Every field is set before loadMedia runs, because loadMedia, createDrawable and
     * AsyncMediaTask all read them. created is set last, so an exception thrown part way through
     * leaves the view uncreated and the next Refresh calls createView again.
     */
    private void applyProperties() {
        int alignM;
        ViewUtils.applyLayout(this, dataObject, propName, marginLeft, marginTop, marginRight, marginBottom, extraWidth, extraHeight);
        AppContext appContext = xoneApp.getInstance();
        Context ctx = getContext();

        // These two values are passed as the bases against which the width and height attribute
        // strings are resolved.
        final int baseWidth = appContext.getThemeId();
        final int baseHeight = appContext.getVersionCode();

        analyzeExif = StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "analyze-exif-metadata"), false);
        boolean keepAspectRatioTyped = StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "keep-aspect-ratio"), false);
        keepAspectRatio = keepAspectRatioTyped;
        abortOnError = StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "abort-on-error"), false);
        errorImage = StringUtils.getString(dataObject.FieldPropertyValue(propName, "error-image"), "");
        String repeatModeStr = StringUtils.getString(dataObject.FieldPropertyValue(propName, "repeat-mode"), "");

        // Maps "restart" to RESTART and "reverse" to REVERSE. Any other value, including an empty
        // one, becomes 0, which tells setImageDrawable to leave the Lottie drawable's own repeat
        // mode alone.
        switch (repeatModeStr) {
            case "restart":
                alignM = ValueAnimator.RESTART;
                break;
            case "reverse":
                alignM = ValueAnimator.REVERSE;
                break;
            default:
                alignM = 0;
                break;
        }

        repeatMode = alignM;
        widthPx = Utils.getDimensionPxWithBaseAll(ctx, dataObject.FieldPropertyValue(propName, "width"), baseWidth, marginLeft, marginRight);
        heightPx = Utils.getDimensionPxWithBaseAll(ctx, dataObject.FieldPropertyValue(propName, "height"), baseHeight, marginTop, marginBottom);
        // Unlike the other flags, use-cache defaults to true when the attribute is missing.
        useCache = StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "use-cache"), true);

        String scaleType = StringUtils.getString(dataObject.FieldPropertyValue(propName, "scale-type"), "");
        // CENTER_CROP is applied only when keep-aspect-ratio is true and scale-type is exactly
        // "center_crop"; otherwise the scale type is left unchanged.
        if (keepAspectRatio && android.text.TextUtils.equals(scaleType, "center_crop")) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Layout params can be null before the view has been added to a parent. In that case
        // sizing is skipped, but widthPx and heightPx are still stored for loadMedia.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            if (widthPx >= 0) {
                lp.width = Utils.percentOf(widthPx, extraWidth);
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if (heightPx >= 0) {
                lp.height = Utils.percentOf(heightPx, extraHeight);
            } else {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            setLayoutParams(lp);
        }

        setTag(propName);
        if (flat) {
            setBackgroundResource(0);
        } else {
            loadMedia();
        }

        // The shared listener is attached only for events the data object actually defines a
        // callback for.
        if (dataObject.getEventCallback("onclick", propName) != null) {
            setOnClickListener(listener);
        }

        if (dataObject.getEventCallback("onlongclick", propName) != null) {
            setOnLongClickListener(listener);
        }

        if (listener != null) {
            listener.openXoneObject(ctx, this, dataObject, propName, flat, getVisibility());
        }

        // Marks creation as complete, so the next Refresh takes the update path.
        created = true;
    }

    /**
     * Recomputes only the size the same way applyProperties does. Every other attribute, such as
     * exif analysis, repeat mode or error image, keeps the value it had at creation.
     */
    private void updateSize() {
        AppContext appContext = xoneApp.getInstance();
        ViewUtils.applyLayout(this, dataObject, propName, marginLeft, marginTop, marginRight, marginBottom, extraWidth, extraHeight);

        final String widthStr = dataObject.FieldPropertyValue(propName, "width");
        final String heightStr = dataObject.FieldPropertyValue(propName, "height");

        Context ctx = getContext();
        final int baseWidth = appContext.getThemeId();
        final int baseHeight = appContext.getVersionCode();

        widthPx = Utils.getDimensionPxWithBaseAll(ctx, widthStr, baseWidth, marginLeft, marginRight);
        heightPx = Utils.getDimensionPxWithBaseAll(ctx, heightStr, baseHeight, marginTop, marginBottom);

        // Layout params may be changed only on the main thread. From other threads the work is
        // posted through applySizeSafely, so failures are reported by handleError.
        if (Utils.isMainThread()) {
            applySize();
        } else {
            post(this::applySizeSafely);
        }
    }

    /**
     * Unlike applyProperties, this does not check the layout params for null, so the view must
     * already have a parent when it runs.
     */
    private void applySize() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (widthPx >= 0) {
            lp.width = Utils.percentOf(widthPx, extraWidth);
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (heightPx >= 0) {
            lp.height = Utils.percentOf(heightPx, extraHeight);
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(lp);

        if (flat) {
            ViewUtils.applyFlatLayout(this);
        } else {
            loadMedia();
        }

        if (listener != null) {
            listener.openXoneObject(getContext(), this, dataObject, propName, flat, getVisibility());
        }
    }

    /**
     * An exception thrown from a posted runnable would otherwise reach the main looper; here it is
     * shown to the user instead.
     */
    private void applySizeSafely() {
        try {
            applySize();
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Used by setAnimationFrame's posted runnable.
     */
    public static void setLottieFrame(LottieDrawable drawable, int frame) {
        drawable.setFrame(frame);
    }

    /**
     * Used by clearDrawable and setDrawableAsync; the drawable still passes through the overridden
     * setImageDrawable.
     */
    private void applyDrawable(Drawable drawable) {
        // The software layer is set for AnimatedGifDrawable and is not reset for later non-animated
        // drawables.
        if (drawable instanceof AnimatedGifDrawable) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        setImageDrawable(drawable);
    }

    public void stopDrawableAnimation() {
        Animatable animatable = getAnimatableDrawable();
        if (animatable != null) {
            animatable.stop();
        }
    }

    /**
     * Runs only on the main thread; callers post it there when needed. A speed of 0 keeps the
     * drawable's current speed. For example, with reverse true and speed 2, setSpeed(2) is applied
     * and then reverseAnimationSpeed turns it into -2.
     */
    public final void playLottie(boolean reverse, float speed, int repeatCount, String repeatModeStr, int fromFrame, int toFrame) {
        LottieDrawable drawable = getLottieDrawable();
        if (drawable == null) {
            return;
        }

        if (speed != 0) {
            drawable.setSpeed(speed);
        }

        // The speed is reversed only when its sign disagrees with the requested direction. When it
        // is 0, neither branch runs.
        float drawableSpeed = drawable.getSpeed();
        if (drawableSpeed > 0) {
            if (reverse) {
                drawable.reverseAnimationSpeed();
            }
        } else if (drawableSpeed < 0) {
            if (!reverse) {
                drawable.reverseAnimationSpeed();
            }
        }

        drawable.setRepeatCount(repeatCount);
        // Frame bounds are set only for values above 0, so a 0 leaves any minimum or maximum frame
        // from an earlier call in place.
        if (fromFrame > 0) {
            drawable.setMinFrame(fromFrame);
        }

        if (toFrame > 0) {
            drawable.setMaxFrame(toFrame);
        }

        // An empty string leaves the drawable's mode unchanged. Unlike the mapping in
        // applyProperties, an unknown value falls back to RESTART here.
        if (!TextUtils.isEmpty(repeatModeStr)) {
            int alignM;
            switch (repeatModeStr) {
                case "restart":
                    alignM = ValueAnimator.RESTART;
                    break;
                case "reverse":
                    alignM = ValueAnimator.REVERSE;
                    break;
                default:
                    alignM = ValueAnimator.RESTART;
                    break;
            }

            drawable.setRepeatMode(alignM);
        }

        drawable.playAnimation();
    }

    /**
     * Tries a local file first: the resolved URL, or, when that file is missing, appPath/files/
     * plus the "path" attribute or the raw field value. An existing regular file is decoded at
     * once, and setFileDrawable always returns true, so the method then returns. Every other case,
     * including a null dataObj, goes to AsyncMediaTask.
     */
    public final void loadImage(IXoneObject dataObj, String propertyName, boolean throwOnError) {
        if (imageSet) {
            return;
        }

        try {
            if (dataObj != null) {
                IXoneApp xoneApp = dataObj.getOwnerApp();
                String url = FieldHelper.resolveUrlOrPath(xoneApp.getApplicationName(), xoneApp.getAppPath(),
                        dataObj, propertyName, dataObj.FieldPropertyValue(propertyName, "path"));
                // Fall back to the file inside the app's files folder
                if (!TextUtils.isEmpty(url) && !new File(url).exists()) {
                    String path = dataObj.FieldPropertyValue(propertyName, "path");
                    if (TextUtils.isEmpty(path)) {
                        path = dataObj.GetRawStringField(propertyName);
                    }

                    String fn = dataObj.getOwnerApp().getAppPath() + "/files/" + path;
                    if (new File(fn).exists()) {
                        url = fn;
                    }
                }

                if (!StringUtils.isEmpty(url)) {
                    File file = new File(url);
                    // Tentativo mediante XOne framework
                    if (file.exists() &&
                            file.isFile()) {
                        // Reads the layout params without a null check, so the view needs a parent
                        // when a local file is found.
                        if (setFileDrawable(file, getLayoutParams().width, getLayoutParams().height)) {
                            return;
                        }
                    }
                }
            }

            // This view is passed as the MediaTarget, so the loaded media reaches onMediaLoaded.
            AsyncMediaTask asyncTask = new AsyncMediaTask(dataObj, propertyName, this, "cache/media",
                    marginRight, marginBottom, repeatFrame, useCache, keepAspectRatio, abortOnError, errorImage);
            asyncTask.runSeriallyAsyncTask();
        } catch (Exception ex) {
            // throwOnError decides whether the caller gets an unchecked wrapped exception or the
            // error goes to handleError.
            if (throwOnError) {
                throw ExceptionWrapper.wrap(ex);
            } else {
                handleError(ex);
            }
        }
    }

    public void resumeLottie() {
        LottieDrawable drawable = getLottieDrawable();
        if (drawable == null) {
            return;
        }

        drawable.resumeAnimation();
    }

    public void stopLottie() {
        LottieDrawable drawable = getLottieDrawable();
        if (drawable == null) {
            return;
        }

        drawable.stop();
        // After stopping, the drawable is rewound to frame 0, as setLottieFrame does.
        drawable.setFrame(0);
    }

    @Override
    public void Refresh(Context ctx, AppContext appContext, WebInteractionListener webListener,
                        IXoneObject dataObj, LayoutNode layoutNode, @Nullable Boolean flat,
                        PropertyDescriptor dragInfo,
                        int marginLeft, int marginTop, int marginRight, int marginBottom, int aspectRatio,
                        List<app.webcommand.ViewRequest> xoneviews, int extraWidth, int extraHeight) {
        // On the first call the view is built with false for the three Boolean flags. The view's
        // own context is used, and the ctx argument is ignored.
        if (!created) {
            //noinspection ConstantConditions
            createView(this.getContext(), appContext, webListener, dataObj, layoutNode, false, false, false,
                    flat, dragInfo, marginLeft, marginTop, marginRight, marginBottom, aspectRatio,
                    xoneviews, extraWidth, extraHeight);
            return;
        }

        this.listener = webListener;
        this.dataObject = dataObj;
        this.item = layoutNode;
        // propName keeps the value from creation, and flat is recomputed from the data rather than
        // taken from the flat parameter.
        this.flat = ViewUtils.isFlatItem(dataObj, layoutNode, propName);
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.repeatFrame = aspectRatio;
        this.extraWidth = extraWidth;
        this.extraHeight = extraHeight;

        // Reloads media unless the item is flat.
        updateSize();
    }

    @Override
    public void setPropertyValue(final IXoneObject dataObj, final String propertyName) {
        // On the main thread, load errors propagate to the caller. When posted, they go through
        // loadImageAsync and are reported by handleError.
        if (Utils.isMainThread()) {
            loadImage(dataObj, propertyName, true);
        } else {
            post(() -> loadImageAsync(dataObj, propertyName));
        }
    }

    /**
     * Only the drawable is removed; imageSet stays as it was.
     */
    @ScriptAllowed
    public void clearImage() {
        if (Utils.isMainThread()) {
            clearDrawable();
        } else {
            UiThreadRunner.run(this::clearDrawable);
        }
    }

    @Override
    public void createView(Context ctx, AppContext appContext, WebInteractionListener webListener,
                           IXoneObject dataObj, LayoutNode layoutNode, @Nullable Boolean items3D, @Nullable Boolean isAjaxCall, Boolean webpull,
                           @Nullable Boolean flat, PropertyDescriptor dragInfo, int marginLeft, int marginTop,
                           int marginRight, int marginBottom, int aspectRatio, List<app.webcommand.ViewRequest> xoneviews,
                           int extraWidth, int extraHeight) {

        // Clears any background resource and makes the background transparent before properties
        // are applied.
        setBackgroundResource(0);
        setBackgroundColor(Color.TRANSPARENT);

        setAdjustViewBounds(false);

        this.listener = webListener;
        this.dataObject = dataObj;
        this.item = layoutNode;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.repeatFrame = aspectRatio;
        this.extraWidth = extraWidth;
        this.extraHeight = extraHeight;

        // propName must be set before isFlatItem and applyProperties, because both look up
        // attributes by it.
        propName = layoutNode.getNode().getName();

        this.flat = ViewUtils.isFlatItem(this.dataObject, this.item, propName);

        applyProperties();
    }

    /**
     * An unchecked cast of the view's context: if the context is not of the type the caller
     * expects, the failure happens at the call site.
     */
    public <T extends XoneBaseActivity> T getActivity() {
        return (T) this.getContext();
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return null;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    // Restituisce 0 in caso di immagini statiche e non lottie
    @ScriptAllowed
    @SuppressLint("NewApi")
    public float getMaxFrameCount() {
        LottieDrawable drawable = getLottieDrawable();
        if (drawable == null) {
            return 0;
        }

        // A drawable without a composition also reports 0 frames.
        LottieComposition composition = drawable.getComposition();
        if (composition == null) {
            return 0;
        }

        return composition.getEndFrame();
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public DragMarginCalculator getXoneViewInfo() {
        // Built only once, so a dataObject replaced later by Refresh is not reflected in it.
        if (viewInfo == null) {
            viewInfo = new DragMarginCalculator("prop", this.propName, this.dataObject);
        }

        return viewInfo;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        // Do nothing.
    }

    /**
     * Calls stop on any Animatable drawable and does not rewind it, unlike stopAnimation.
     */
    @ScriptAllowed
    public void pauseAnimation() {
        if (Utils.isMainThread()) {
            stopDrawableAnimation();
        } else {
            post(this::stopDrawableAnimation);
        }
    }

    /**
     * @param params 0) {
     *               reverse:boolean,
     *               speed:Number,
     *               repeatCount:Number,
     *               repeatMode: string restart, reverse,
     *               fromFrame:Number,
     *               toFrame:Number
     *               }
     */
    @ScriptAllowed
    public void playAnimation(Object... params) {
        Utils.checkArgRange("PlayAnimation", params, 0, 1);

        Object optionsArg = Utils.getObjectArg(params, 0, null);

        boolean reverse = false;
        float speed = 1;
        int repeatCount = 0;
        String repeatMode = "restart";
        int fromFrame = 0;
        int toFrame = 0;

        if (optionsArg instanceof NativeObject) {
            NativeObject options = (NativeObject) optionsArg;

            reverse = ScriptObjectUtils.getBoolean(options, "reverse", false);
            speed = ScriptObjectUtils.getFloat(options, "speed", 1);
            repeatCount = ScriptObjectUtils.getInt(options, "repeatCount", 0);
            repeatMode = ScriptObjectUtils.getString(options, "repeatMode", "restart");
            fromFrame = ScriptObjectUtils.getInt(options, "fromFrame", 0);
            toFrame = ScriptObjectUtils.getInt(options, "toFrame", 0);
        }

        // Direction is controlled only by reverse, so zero or negative speeds are rejected before
        // playLottie is reached.
        if (speed <= 0) {
            throw new IllegalArgumentException("PlayAnimation" + "(): Speed argument must be positive");
        }

        if (Utils.isMainThread()) {
            playLottie(reverse, speed, repeatCount, repeatMode, fromFrame, toFrame);
        } else {
            // The options are reassigned inside the branch above, so they are not effectively
            // final; they must be copied before the lambda can capture them.
            final boolean reverseFinal = reverse;
            final float speedFinal = speed;
            final int repeatCountFinal = repeatCount;
            final String repeatModeFinal = repeatMode;
            final int fromFrameFinal = fromFrame;
            final int toFrameFinal = toFrame;
            post(() -> playLottieAsync(reverseFinal, speedFinal, repeatCountFinal, repeatModeFinal, fromFrameFinal, toFrameFinal));
        }
    }

    @ScriptAllowed
    public void resumeAnimation() {
        if (Utils.isMainThread()) {
            resumeLottie();
        } else {
            post(this::resumeLottie);
        }
    }

    /**
     * Path resolution order: the field's file path, mapped to the media cache for http and https
     * URLs. When that is empty, the raw property value is used: a Uri is shown directly, bypassing
     * the decoder, and text is resolved as a file, falling back to errorImage only when the text
     * is not empty.
     */
    public final void loadMedia() {
        if (imageSet) {
            return;
        }

        int widthPercent = Utils.percentOf(widthPx, extraWidth);
        int heightPercent = Utils.percentOf(heightPx, extraHeight);

        AppContext appContext = xoneApp.getInstance();
        if (dataObject == null) {
            return;
        }

        String path = FieldHelper.getFieldFilePath(appContext, dataObject, propName);
        if (path.startsWith("http://") || path.startsWith("https://")) {
            path = AsyncMediaTask.getCachePath(path, "cache/media");
        }

        if (TextUtils.isEmpty(path)) {
            Object fieldObj = dataObject.GetPropertyValue(propName);
            if (fieldObj instanceof Uri) {
                Uri fieldUri = (Uri) fieldObj;
                setImageURI(fieldUri);
                return;
            } else if (fieldObj instanceof CharSequence) {
                String fieldStr = fieldObj.toString();

                String userAgent = appContext.getUserAgent();
                String appFilesPath = appContext.getAppFilesPath();

                // Tentativo mediante XOne framework
                File path_file = Utils.getFileOrNull(userAgent, appFilesPath, fieldStr);

                // Fall back to the error image if the file cannot be found
                if (path_file == null &&
                        !TextUtils.isEmpty(fieldStr) &&
                        !TextUtils.isEmpty(errorImage)) {
                    path_file = Utils.getFileSafeFromExecutionPath(userAgent, appFilesPath, errorImage, true);
                }

                if (path_file != null) {
                    path = path_file.getAbsolutePath();
                }
            }
        }

        // With no path, setFileDrawable(null) ends up setting a null drawable, which clears the
        // image.
        if (TextUtils.isEmpty(path)) {
            setFileDrawable(null, widthPercent, heightPercent);
        } else {
            File file = new File(path);
            if (file.exists() &&
                    file.isFile()) {
                long fileSize = file.length();
                // A zero-byte file is logged and skipped, leaving the previous drawable on screen.
                if (fileSize <= 0) {
                    Utils.logMessage("XOneAndroidFramework", "Attempting to load image file "
                            + file.getAbsolutePath() + " but it has a size of 0 bytes");
                    return;
                }

                if (setFileDrawable(file, widthPercent, heightPercent)) {
                    return;
                }
            }

            // Reached only when the path is not an existing regular file, because setFileDrawable
            // always returns true.
            new AsyncMediaTask(this.dataObject, this.propName, this, "cache/media", marginRight, marginBottom, repeatFrame, useCache, keepAspectRatio, abortOnError, errorImage).runSeriallyAsyncTask();
        }
    }

    /**
     * Returns null for a null file and throws an unchecked wrapped exception on IOException.
     */
    @Nullable
    public final Drawable createDrawable(File file, int width, int height) {
        if (file == null) {
            return null;
        }

        try {
            // When the rotation succeeds, the original file is deleted and replaced by a copy of
            // rotated_<name>, so the source is changed in place and the rotated copy stays beside
            // it.
            if (analyzeExif) {
                File rotatedFile = new File(file.getParentFile(), "rotated_" + file.getName());
                if (PictureView.autoRotateImage(file, rotatedFile)) {
                    if (!file.delete()) {
                        throw new IOException("Cannot delete file " + file.getAbsolutePath());
                    }

                    Utils.copyFile(rotatedFile, file);
                }
            }

            Context context = getContext();
            AppContext appContext = xoneApp.getInstance();
            // With keepAspectRatio only the width limits the decoded size; for example, width 300
            // and height 200 are decoded with a height limit of 0.
            int heightLimitFinal = keepAspectRatio ? 0 : height;
            return DrawableDecoder.decodeFile(context, appContext.getAppFilesPath(), file.getAbsolutePath(), 0, width, heightLimitFinal, repeatFrame);
        } catch (IOException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Reports through the hosting activity when there is one, and otherwise only prints the stack
     * trace.
     */
    public void handleError(Throwable ex) {
        ErrorReporter activity = getActivity();
        if (activity != null) {
            activity.showError(ex);
            return;
        }

        ex.printStackTrace();
    }

    @ScriptAllowed
    @SuppressLint("NewApi")
    public void setAnimationFrame(Object... params) {
        // Exactly one argument is required; it is converted to an int frame number.
        Utils.checkArgCount("SetAnimationFrame", params, 1);

        int frame = NumberUtils.toInt(params[0]);

        LottieDrawable drawable = getLottieDrawable();
        if (drawable == null) {
            return;
        }

        // The drawable is captured now but the frame is set in a posted runnable, even on the main
        // thread. If the drawable is replaced in between, the frame goes to the old one.
        post(() -> setLottieFrame(drawable, frame));
    }

    /**
     * Resolves the argument as a path and shows it at the stored size. Off the main thread the
     * file is decoded on the calling thread, where abortOnError and the error image are not
     * consulted, and only the finished drawable is handed to the UI thread.
     */
    @ScriptAllowed
    public void setImage(Object... params) {
        Utils.checkArgsNotNull("SetImage", params);
        Utils.checkArgCount("SetImage", params, 1);

        String path = StringUtils.getString(params[0], "");

        // Tentativo mediante XOne framework
        xoneApp app = xoneApp.getInstance();
        File path_file = Utils.getFileFromExecutionPath(app.getUserAgent(), app.getAppFilesPath(), path, false);
        int widthPx = Utils.percentOf(this.widthPx, extraWidth);
        int heightPx = Utils.percentOf(this.heightPx, extraHeight);
        if (Utils.isMainThread()) {
            if (!setFileDrawable(path_file, widthPx, heightPx)) {
                throw ExceptionWrapper.create("Cannot load image file " + path_file.getAbsolutePath());
            }
        } else {
            Drawable d = createDrawable(path_file, widthPx, heightPx);
            UiThreadRunner.run(() -> setDrawableAsync(d));
        }

        // Set after the work is started, not after it completes. From then on loadMedia and
        // loadImage leave this image in place.
        imageSet = true;
    }

    /**
     * A repeatMode of 0 comes from an empty or unknown "repeat-mode" and means no override. Only
     * Lottie drawables receive the repeat mode, and every image path goes through here, including clearDrawable
     * with null.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (repeatMode != 0 &&
                drawable instanceof LottieDrawable) {
            ((LottieDrawable) drawable).setRepeatMode(repeatMode);
        }

        super.setImageDrawable(drawable);
    }

    @ScriptAllowed
    public void stopAnimation() {
        if (Utils.isMainThread()) {
            stopLottie();
        } else {
            post(this::stopLottie);
        }
    }

    /**
     * The software layer set for an earlier GIF remains after clearing.
     */
    public final void clearDrawable() {
        applyDrawable(null);
    }

    public final void playLottieAsync(boolean reverse, float speed, int repeatCount, String repeatMode, int fromFrame, int toFrame) {
        playLottie(reverse, speed, repeatCount, repeatMode, fromFrame, toFrame);
    }

    /**
     * Passes throwOnError false because posted work has no caller to throw to.
     */
    public final void loadImageAsync(IXoneObject dataObj, String propertyName) {
        loadImage(dataObj, propertyName, false);
    }

    public final void setDrawableAsync(Drawable drawable) {
        applyDrawable(drawable);
    }

    /**
     * Returns true whenever it does not throw. A null file or a failed decode can leave a null
     * drawable, which clears the image. On failure, abortOnError rethrows; otherwise the error
     * image is used.
     */
    public final boolean setFileDrawable(File file, int widthPx, int heightPx) {
        Drawable d;
        try {
            d = createDrawable(file, widthPx, heightPx);
            if (d instanceof AnimatedGifDrawable) {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception ex) {
            if (abortOnError) {
                throw ExceptionWrapper.wrap(ex);
            }

            ex.printStackTrace();
            d = getErrorImageDrawable();
        }

        setImageDrawable(d);
        return true;
    }

    /** Shows a media file that an AsyncMediaTask got for this view, at the view's size. */
    @Override
    public void onMediaLoaded(String path) {
        // Uses the current layout-param size, or 0 for both dimensions when the view has no layout
        // params.
        setFileDrawable(new File(path), getLayoutParams() == null ? 0 : getLayoutParams().width,
                getLayoutParams() == null ? 0 : getLayoutParams().height);
    }
}
