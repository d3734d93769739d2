/*
 * Shows an image field of a data object in a zoomable image view, sized from the field's width and
 * height properties. createView stores the layout inputs and runs applyProperties once. Later
 * Refresh calls go through reloadImage and applyLayout, which recompute the size and reuse the
 * display flags read the first time. Both paths reach loadScaled, which decodes an existing local
 * file straight into the view through decodeDrawable. Otherwise it starts an AsyncMediaTask with
 * this view as its MediaTarget. When called from another thread, reloadImage, clearImage and
 * setImage post their view changes to the main thread.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import threading.UiThreadRunner;

import utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import app.task.AsyncMediaTask;

import app.views.BaseImageView;
import app.views.PictureView;

import activitysupport.ErrorReporter;
import activitysupport.ObjectPropertySetter;
import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;

import drawables.AnimatedGifDrawable;

import app.fields.FieldHelper;

import layout.LayoutNode;

import app.task.DrawableDecoder;
import app.task.ViewUtils;

@ScriptAllowed
public final class XOneImageViewZoom extends BaseImageView implements IXoneView, ObjectPropertySetter, AsyncMediaTask.MediaTarget {
    public WebInteractionListener controller;
    public IXoneObject dataObject;
    public String propName;
    public LayoutNode viewItem;
    
    /**
     * Span and sample sizes feed getDimensionPxWithBaseAll. Each pixel size goes through
     * Utils.percentOf with its unit value before it becomes a layout or decode size. imageQuality
     * goes to the decoder and to AsyncMediaTask.
     */
    public int spanWidth, spanHeight, sampleWidth, sampleHeight, imageQuality, widthUnit, heightUnit;
    /**
     * Resolved pixel sizes; a negative value makes that layout side WRAP_CONTENT instead of a
     * fixed size.
     */
    public int widthPx;
    public int heightPx;
    /**
     * State flag of the field; while it is set, no image is loaded and the background is only
     * cleared.
     */
    public boolean cached;
    public boolean useCache;
    public boolean analyzeExif;
    public boolean keepAspect;
    public boolean abortOnError;
    public String errorImage;
    /**
     * Set only after applyProperties returns, so Refresh keeps taking the full createView path
     * until one such call completes.
     */
    public boolean created;

    public XOneImageViewZoom(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    private <T extends XoneBaseActivity> T getActivity() {
        return (T) getContext();
    }

    /**
     * Reads every field property the view uses. Layout params are set before loadScaled, so later
     * loads that read getLayoutParams, such as setPropertyValue and onMediaLoaded, see the new
     * size. openXoneObject runs last, with the cached flag and the current visibility.
     */
    private void applyProperties() {

        setBackgroundResource(0);
        setBackgroundColor(Color.TRANSPARENT);
        setAdjustViewBounds(false);

        propName = viewItem.getField().getName();

        cached = ViewUtils.checkStateFlag(dataObject, viewItem, propName);

        ViewUtils.applyLayoutParams(this, dataObject, propName, spanWidth, spanHeight, sampleWidth, sampleHeight, widthUnit, heightUnit);

        final Context context = getContext();

        // Width is resolved with the theme id as its base value and height with the version code,
        // each together with its span and sample size.
        widthPx = Utils.getDimensionPxWithBaseAll(context, dataObject.FieldPropertyValue(propName, "width"),
                xoneApp.getInstance().getThemeId(), spanWidth, sampleWidth);

        heightPx = Utils.getDimensionPxWithBaseAll(context, dataObject.FieldPropertyValue(propName, "height"),
                xoneApp.getInstance().getVersionCode(), spanHeight, sampleHeight);

        final boolean zoomDoubleTap = StringUtils.getBooleanOrDefault(dataObject.FieldPropertyValue(propName, "zoom-on-double-tap"), false);
        // use-cache defaults to true; the other flags default to false and error-image to an empty
        // string.
        useCache = StringUtils.getBooleanOrDefault(dataObject.FieldPropertyValue(propName, "use-cache"), true);
        analyzeExif = StringUtils.getBooleanOrDefault(dataObject.FieldPropertyValue(propName, "analyze-exif-metadata"), false);
        keepAspect = StringUtils.getBooleanOrDefault(dataObject.FieldPropertyValue(propName, "keep-aspect-ratio"), false);
        abortOnError = StringUtils.getBooleanOrDefault(dataObject.FieldPropertyValue(propName, "abort-on-error"), false);
        errorImage = StringUtils.getStringOrDefault(dataObject.FieldPropertyValue(propName, "error-image"), "");

        final ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // A view that has no layout params yet skips sizing here, so only the decode size computed
        // below applies.
        if (layoutParams != null) {
            if (widthPx >= 0) {
                layoutParams.width = (Utils.percentOf(widthPx, widthUnit));
            } else {
                layoutParams.width = (ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (heightPx >= 0) {
                layoutParams.height = (Utils.percentOf(heightPx, heightUnit));
            } else {
                layoutParams.height = (ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            setLayoutParams(layoutParams);
        }

        setTag(propName);

        if (cached) {
            setBackgroundResource(0);
        } else {

            Point p = new Point(widthPx, heightPx);

            // With a kept aspect ratio only the larger side constrains the image
            if (keepAspect) {
                // Ties go to the width: 400x300 and 300x300 give (400, 0), while 200x500 gives (0,
                // 500).
                if (widthPx >= heightPx)
                    p = new Point(widthPx, 0);
                else
                    p = new Point(0, heightPx);
            }

            loadScaled(Utils.percentOf(p.x, widthUnit), Utils.percentOf(p.y, heightUnit));
        }

        setDoubleTapToZoom(zoomDoubleTap);

        controller.openXoneObject(context, this, dataObject, propName, cached, getVisibility());
    }

    /**
     * Recomputes the state flag and the pixel sizes, then applies them through applyLayout.
     * keepAspect, useCache and the other flags from applyProperties stay as they were.
     */
    private void reloadImage() {
        cached = ViewUtils.checkStateFlag(dataObject, viewItem, propName);

        ViewUtils.applyLayoutParams(this, dataObject, propName, spanWidth, spanHeight, sampleWidth, sampleHeight, widthUnit, heightUnit);

        final String widthRaw = dataObject.FieldPropertyValue(propName, "width");
        final String heightRaw = dataObject.FieldPropertyValue(propName, "height");

        final Context context = getContext();
        final xoneApp application = xoneApp.getInstance();
        final int baseWidth = application.getThemeId();
        final int baseHeight = application.getVersionCode();

        widthPx = Utils.getDimensionPxWithBaseAll(context, widthRaw, baseWidth, spanWidth, sampleWidth);
        heightPx = Utils.getDimensionPxWithBaseAll(context, heightRaw, baseHeight, spanHeight, sampleHeight);

        // View layout is changed only on the main thread. From other threads, applyLayoutSafe is
        // posted so that an exception is reported through handleError instead of being thrown on
        // the message queue.
        if (Utils.isMainThread()) {
            applyLayout();
        } else {
            post(this::applyLayoutSafe);
        }
    }

    /**
     * The first call runs createView. Later calls store the new inputs and reload without
     * re-reading the display flags.
     */
    @Override
    public void Refresh(Context context, AppContext application, WebInteractionListener itemController, IXoneObject obj, LayoutNode item,
                        Boolean enabled, PropertyDescriptor editorSpan, int spanW, int spanH, int sampleW, int sampleH, int quality, List externalItemsNames, final int wUnit, final int hUnit) {

        if (!isCreated()) {
            createView(getContext(), application, itemController, obj, item, false, false, false, enabled, editorSpan, spanW, spanH, sampleW, sampleH, quality, externalItemsNames, wUnit, hUnit);
        } else {
            controller = itemController;
            dataObject = obj;
            viewItem = item;
            spanWidth = spanW;
            spanHeight = spanH;
            sampleWidth = sampleW;
            sampleHeight = sampleH;
            imageQuality = quality;
            widthUnit = wUnit;
            heightUnit = hUnit;

            reloadImage();
        }
    }

    @Override
    public void setExternalEnabled(boolean enabled) {}

    /**
     * Loads the file behind field name of objItem, sized to the current layout params.
     * loadDrawableInto returns true, so the AsyncMediaTask starts only when no existing local file
     * is found.
     */
    @Override
    public void setPropertyValue(IXoneObject objItem, String name) {

        if (objItem == null) {
            return;
        }

        final IXoneApp appDetails = objItem.getOwnerApp();
        String filename = FieldHelper.resolveUrlOrPath(appDetails.getApplicationName(), appDetails.getAppPath(), objItem, name, objItem.FieldPropertyValue(name, "path"));

        // Fall back to the application's files folder when the resolved path does not exist
        if (!TextUtils.isEmpty(filename) && !(new File(filename)).exists()) {
            // The fallback takes the path property, or the field's raw value when that is empty,
            // under <appPath>/files/. If that file is missing too, filename keeps the first
            // resolved path.
            String pathPropValue = objItem.FieldPropertyValue(name, "path");

            if (TextUtils.isEmpty(pathPropValue))
                pathPropValue = objItem.GetRawStringField(name);

            final String checkPath = objItem.getOwnerApp().getAppPath() + "/files/" + pathPropValue;

            if ((new File(checkPath)).exists()) {
                filename = checkPath;
            }
        }

        if (!StringUtils.isEmpty(filename)) {
            final File f = new File(filename);

            if (f.exists() && f.isFile()) {
                ViewGroup.LayoutParams params = getLayoutParams();
                if (loadDrawableInto(f.getAbsolutePath(), params.width, params.height)) {
                    return;
                }
            }
        }

        // The task gets this view as target, the cache/media folder, and the sample size, quality
        // and flags read in applyProperties.
        new AsyncMediaTask(objItem, name, this, "cache/media", sampleWidth, sampleHeight, imageQuality, useCache, keepAspect, abortOnError, errorImage).runSeriallyAsyncTask();
    }

    /**
     * On the main thread both the background and the drawable are removed. From another thread
     * only the drawable is cleared, on the UI thread.
     */
    @ScriptAllowed
    public void clearImage() {
        if (Utils.isMainThread()) {
            setBackground(null);
            clearDrawable();
        } else {
            UiThreadRunner.runOnUiThread(this::clearDrawable);
        }
    }

    @Override
    public void createView(Context context, AppContext application, WebInteractionListener itemController, IXoneObject obj, LayoutNode item,
                           Boolean expanded, Boolean signed, Boolean timestamped, Boolean enabled, PropertyDescriptor editorSpan, int spanW, int spanH, int sampleW, int sampleH, int quality, List externalItemsNames, final int wUnit, final int hUnit) {

        controller = itemController;
        dataObject = obj;
        viewItem = item;
        spanWidth = spanW;
        spanHeight = spanH;
        sampleWidth = sampleW;
        sampleHeight = sampleH;
        imageQuality = quality;
        widthUnit = wUnit;
        heightUnit = hUnit;

        applyProperties();

        created = true;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return null;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Repeats the sizing and loading steps of applyProperties without re-reading flags, setting
     * the tag or setting double-tap zoom. It expects the view to already have layout params.
     */
    public final void applyLayout() {
        ViewGroup.LayoutParams params = getLayoutParams();

        if (widthPx >= 0) {
            params.width = (Utils.percentOf(widthPx, widthUnit));
        } else {
            params.width = (ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (heightPx >= 0) {
            params.height = (Utils.percentOf(heightPx, heightUnit));
        } else {
            params.height = (ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setLayoutParams(params);

        if (cached) {
            ViewUtils.clearBackground(this);
        } else {
            Point p = new Point(widthPx, heightPx);

            if (keepAspect) {
                if (widthPx >= heightPx)
                    p = new Point(widthPx, 0);
                else
                    p = new Point(0, heightPx);
            }

            loadScaled(Utils.percentOf(p.x, widthUnit), Utils.percentOf(p.y, heightUnit));
        }


        // Unlike applyProperties, this step tolerates a missing controller.
        if (controller != null)
            controller.openXoneObject(getContext(), this, dataObject, propName, cached, getVisibility());
    }

    /**
     * Runnable posted by reloadImage; any exception thrown by applyLayout goes to handleError.
     */
    public final void applyLayoutSafe() {
        try {
            applyLayout();
        } catch (Exception throwable) {
            handleError(throwable);
        }
    }

    /**
     * Tries the field's file synchronously and otherwise fetches it. An http or https value is
     * turned into that URL's path in the cache/media folder, so an earlier cached copy is shown
     * without a new fetch.
     */
    public final void loadScaled(final int width, final int height) {
        final IXoneObject object = getDataObject();

        if (object == null) {
            return;
        }

        String filename = FieldHelper.getFieldFilePath(xoneApp.getInstance(), object, propName);
        if (filename.startsWith("http://") || filename.startsWith("https://")) {
            filename = AsyncMediaTask.buildCachePath(filename, "cache/media");
        }

        if (!StringUtils.isEmpty(filename)) {
            File f = new File(filename);

            if (f.exists() && f.isFile()) {
                if (loadDrawableInto(f.getAbsolutePath(), width, height)) {
                    return;
                }
            }
        }

        // Reached when the path is empty or names no existing regular file.
        new AsyncMediaTask(object, propName, this, "cache/media", sampleWidth, sampleHeight, imageQuality, useCache, keepAspect, abortOnError, errorImage).runSeriallyAsyncTask();
    }

    @SneakyThrows
    public final Drawable decodeDrawable(String filename, final int width, final int height) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }

        final xoneApp application = xoneApp.getInstance();
        final Context context = getContext();

        // Replace the original file with its EXIF-rotated copy when one was produced
        if (analyzeExif && !TextUtils.isEmpty(filename)) {
            File f = new File(filename);
            // The rotated copy is written beside the original as rotated_<name> and then copied
            // over the original, so later decodes of the same path read the copy.
            File rotatedFile = new File(f.getParentFile(), "rotated_" + f.getName());
            boolean rotated;
            try {
                rotated = PictureView.autoRotateImage(f, rotatedFile);
            } catch (java.io.IOException e) {
                // An unreadable file is shown as it is
                rotated = false;
            }

            if (rotated) {

                // If the original cannot be deleted, the decode stops with an IOException instead
                // of showing the unrotated file.
                if (f.delete()) {
                    Utils.copyFile(rotatedFile, f);
                } else {
                    throw new IOException("Cannot delete file " + f.getAbsolutePath());
                }
            }
        }

        // For example, width 300 and height 200 with keepAspect decode with height 0. With width
        // 0, the height of 200 is kept.
        final String newPath = Utils.getIconPath(application.getUserAgent(), application.getAppFilesPath(), filename);

        // With keep-aspect-ratio and a width given, the height is passed as 0 so only the width
        // constrains the decode.
        return DrawableDecoder.decodeScaledDrawable(context, application.getAppFilesPath(), newPath, 0, width, keepAspect && width > 0 ? 0 : height, imageQuality);

    }

    /**
     * Script entry that takes exactly one non-null argument: a file name or tag, resolved against
     * the app files folder and shown at the view's resolved size. On the main thread it decodes
     * and sets the image directly. Elsewhere decoding runs on the calling thread, and only
     * setDrawableAsync is sent to the UI thread.
     */
    @ScriptAllowed
    public void setImage(final Object... arguments) throws IOException {
        final String scriptName = "SetImage";
        Utils.checkArgsNotNull(scriptName, arguments);
        Utils.checkArgCount(scriptName, arguments, 1);

        final String filenameOrTag = StringUtils.getStringOrDefault(arguments[0], "");
        final xoneApp app = xoneApp.getInstance();

        final String filePath = Utils.getFileFromExecutionPath(app.getUserAgent(), app.getAppFilesPath(), filenameOrTag, false).getAbsolutePath();
        final int width = Utils.percentOf(widthPx, widthUnit);
        final int height = Utils.percentOf(heightPx, heightUnit);

        if (Utils.isMainThread()) {
            if (!loadDrawableInto(filePath, width, height)) {
                throw new IOException("Cannot load image file " + filePath);
            }
        } else {
            final Drawable drawable = decodeDrawable(filePath, width, height);
            UiThreadRunner.runOnUiThread(() -> setDrawableAsync(drawable));
        }
    }

    /**
     * Shows the error through the hosting activity when getActivity returns one; otherwise the
     * stack trace is printed.
     */
    public void handleError(Throwable e) {
        final ErrorReporter reporter = getActivity();

        if (reporter != null) {
            reporter.showError(e);
        } else {
            e.printStackTrace();
        }
    }

    public final void clearDrawable() {
        applyDrawable(null);
    }

    public final void setDrawableAsync(final Drawable drawable) {
        applyDrawable(drawable);
    }

    /**
     * Decodes on the calling thread and returns true even when decodeDrawable returns null; in
     * that case setImageDrawable(null) clears the image.
     */
    public final boolean loadDrawableInto(final String filePath, final int width, final int height) {
        final Drawable drawable = decodeDrawable(filePath, width, height);

        // An animated GIF switches the view to a software layer. Other drawables leave the layer
        // type unchanged, so a view that once showed a GIF stays on the software layer.
        if (drawable instanceof AnimatedGifDrawable) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        setImageDrawable(drawable);
        return true;
    }

    /** Shows a media file that an AsyncMediaTask got for this view, at the view's size. */
    @Override
    public void onMediaLoaded(String path) {
        // Without layout params, both decode sizes are 0.
        loadDrawableInto(path, getLayoutParams() == null ? 0 : getLayoutParams().width,
                getLayoutParams() == null ? 0 : getLayoutParams().height);
    }

    /**
     * Shared by clearDrawable and setDrawableAsync; same layer handling as loadDrawableInto, but
     * with no decoding.
     */
    public final void applyDrawable(final Drawable drawable) {
        if (drawable instanceof AnimatedGifDrawable) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        setImageDrawable(drawable);
    }
}
