/*
 * Shows a signature field as the background of a frame layout, with sign and delete buttons in its
 * top-end corner. createView and every Refresh reset the stored inputs and run applyView.
 * applyView sizes the layout, starts an ImageViewLoadTask on the background executor, and builds
 * or reuses the button container. The buttons stay visible while the field holds no value. Once a
 * signature is stored they are hidden, and a touch briefly fades them in. clearImage and setImage
 * change the field value and post a reload to the UI thread.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import threading.UiThreadRunner;

import utils.StringUtils;

import app.animation.AnimationFactory;

import java.io.File;
import java.util.List;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;

import layout.LayoutNode;

import app.task.ImageViewLoadTask;

import app.task.ViewUtils;

@ScriptAllowed
public final class XOneSignView extends FrameLayout implements IXoneView {
    public WebInteractionListener controller;
    public IXoneObject dataObject;
    public String propName;
    public int spanWidth, spanHeight;
    public boolean created;
    /**
     * Set to true by createView. setExternalEnabled can change it, and applyView reads it only
     * while signable is still false.
     */
    public boolean externalEnabled;
    /**
     * Holds the two buttons; it is found by id ResIds.signButtonsContainer or built by
     * addImageViews.
     */
    public ViewGroup signContainer;
    /**
     * Passed to both buttons when addImageViews builds them.
     */
    public boolean signable;
    public LayoutNode viewItem;

    public int sampleWidth, sampleHeight;
    public int widthUnit, heightUnit;

    /**
     * Read in applyView and passed on to ImageViewLoadTask.
     */
    public boolean abortOnError, hideNoPicture;
    /**
     * Raw bgcolor property; applyBackground uses it when no drawable is available.
     */
    public String bgColor;

    public XOneSignView(Context context) {
        super(context);
    }

    /**
     * The size and flags are read before loadImage uses them. addImageViews must run before
     * signContainer is shown or hidden, because it sets that field. getLayoutParams is used
     * directly, so the view needs layout params before createView.
     */
    private void applyView() {
        final boolean hidden = ViewUtils.checkStateFlag(dataObject, viewItem, propName);

        // signable stays true when enabled was passed. Otherwise it becomes true when external
        // enabling is off, and failing that, it comes from the field's signable flag.
        if (!signable) {
            signable = !externalEnabled;
        }

        if (!signable) {
            signable = ViewUtils.checkSignableFlag(dataObject, viewItem, propName);
        }

        ViewUtils.applyLayoutParams(this, dataObject, propName, spanWidth, spanHeight, sampleWidth, sampleHeight, widthUnit, heightUnit);

        final int width = Utils.getDimensionPxWithBaseAll(getContext(), dataObject.FieldPropertyValue(propName, "width"),
                xoneApp.getInstance().getThemeId(), spanWidth, sampleWidth);

        final int height = Utils.getDimensionPxWithBaseAll(getContext(), dataObject.FieldPropertyValue(propName, "height"),
                xoneApp.getInstance().getVersionCode(), spanHeight, sampleHeight);

        abortOnError = StringUtils.getBooleanOrDefault(dataObject.FieldPropertyValue(propName, "abort-on-error"), false);
        hideNoPicture = StringUtils.getBooleanOrDefault(dataObject.FieldPropertyValue(propName, "hide-no-picture"), false);

        bgColor = dataObject.FieldPropertyValue(propName, "bgcolor");

        final ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // A negative size makes that side WRAP_CONTENT; otherwise the size goes through
        // Utils.percentOf with its unit.
        if (width >= 0) {
            layoutParams.width = (Utils.percentOf(width, widthUnit));
        } else {
            layoutParams.width = (LayoutParams.WRAP_CONTENT);
        }

        if (height >= 0) {
            layoutParams.height = (Utils.percentOf(height, heightUnit));
        } else {
            layoutParams.height = (LayoutParams.WRAP_CONTENT);
        }

        setLayoutParams(layoutParams);

        setTag(propName);

        loadImage();

        addImageViews();

        // Buttons stay visible only while no signature is stored
        if (TextUtils.isEmpty(dataObject.GetRawStringField(propName))) {
            signContainer.setVisibility(VISIBLE);
        } else {
            signContainer.setVisibility(GONE);
        }

        // The touch handler is set on every applyView, but it only acts while the buttons are
        // hidden.
        setOnTouchListener(this::onSignTouch);

        // A set state flag hides the whole view and removes its current background.
        if (hidden) {
            setVisibility(GONE);
            setBackground(null);
        } else {
            setVisibility(VISIBLE);
        }

        created = true;
    }

    /**
     * Posted by clearImage; exceptions thrown while starting the load go to handleError instead of
     * the message queue.
     */
    private void reloadSafe() {
        try {
            loadImage();
        } catch (Exception throwable) {
            handleError(throwable);
        }
    }

    /**
     * Always rebuilds through createView, which resets created and externalEnabled, so a value set
     * by setExternalEnabled does not survive a refresh.
     */
    @Override
    public void Refresh(Context context, AppContext application, WebInteractionListener itemController, IXoneObject obj, LayoutNode item,
                        Boolean enabled, PropertyDescriptor editorSpan, int spanW, int spanH, int sampleW, int sampleH, int quality, List externalItemsNames, final int wUnit, final int hUnit) {
        createView(context, application, itemController, obj, item, false, false, false, enabled, editorSpan, spanW, spanH, sampleW, sampleH, quality, externalItemsNames, wUnit, hUnit);
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        externalEnabled = enabled;
    }

    /**
     * Loads the field's picture through ImageViewLoadTask with the cache/media folder and the
     * hide-no-picture and abort-on-error flags. The field name comes from viewItem rather than
     * from propName.
     */
    public void loadImage() {
        new ImageViewLoadTask(dataObject, this, viewItem.getField().getName(), null, hideNoPicture, false, false, abortOnError, "cache/media").runExecutor(UiThreadRunner.getBackgroundExecutor());
    }

    /**
     * A null drawable keeps the previous background unless bgcolor is set, in which case that
     * color is applied.
     */
    public void applyDrawable(final Drawable drawable) {
        if (drawable == null) {
            applyBackground();
            return;
        }

        setBackground(drawable);
    }

    /**
     * Clears the stored value and then reloads on the UI queue; it does nothing without a data
     * object. Button visibility is re-evaluated only by applyView.
     */
    @ScriptAllowed
    public void clearImage() {
        if (dataObject == null) {
            return;
        }

        dataObject.SetPropertyValue(propName, null);
        post(this::reloadSafe);
    }

    /**
     * Resets created until applyView finishes and sets externalEnabled to true, then stores the
     * inputs that applyView reads.
     */
    @Override
    public void createView(Context context, AppContext application, WebInteractionListener itemController, IXoneObject obj, LayoutNode item,
                           Boolean expanded, Boolean pbxoned, Boolean timeStamped, Boolean enabled, PropertyDescriptor parentNodeInstance, int spanW, int spanH, int sampleW, int sampleH, int quality, List externalItemsNames, final int wUnit, final int hUnit) {

        created = false;
        externalEnabled = true;
        controller = itemController;
        dataObject = obj;
        viewItem = item;
        spanWidth = spanW;
        spanHeight = spanH;
        sampleWidth = sampleW;
        sampleHeight = sampleH;
        propName = item.getField().getName();
        signable = enabled;

        widthUnit = wUnit;
        heightUnit = hUnit;

        applyView();
    }

    /**
     * Reuses an existing container with the same id and returns, keeping its buttons as they were
     * built. Otherwise it adds a wrap-content LinearLayout at the top-end with 5 dp margins. It
     * then builds the sign and delete buttons from the img-width, img-height and image properties
     * and the current signable value.
     */
    public final void addImageViews() {
        if ((signContainer = findViewById(ResIds.signButtonsContainer)) != null) {
            return;
        }

        signContainer = new LinearLayout(getContext());

        signContainer.setId(ResIds.signButtonsContainer);

        final FrameLayout.LayoutParams signContainerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        signContainerParams.gravity = (Gravity.TOP | Gravity.END);

        final int px = (int) (Utils.dpToPx(getContext(), 5.0F));
        signContainerParams.setMargins(px, px, px, px);

        addView(signContainer, signContainerParams);

        ViewUtils.setupImageButton(signContainer, getContext(), dataObject, controller, propName, ResIds.signButton, ResDrawables.signIcon,
                "img-width", "img-height", "img-sign", signable, spanWidth, spanHeight, sampleWidth, sampleHeight);
        ViewUtils.setupImageButton(signContainer, getContext(), dataObject, controller, propName, ResIds.deleteButton, ResDrawables.deleteIcon,
                "img-width", "img-height", "img-delete", signable, spanWidth, spanHeight, sampleWidth, sampleHeight);
    }

    public void handleError(Throwable e) {
        final Context context = getContext();

        if (context instanceof ErrorReporter) {
            ((ErrorReporter) context).showError(e);
        } else {
            e.printStackTrace();
        }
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

    /**
     * Fades the buttons out over 1000 ms and hides them; it runs 2000 ms after onSignTouch shows
     * them.
     */
    public final void fadeOutPlaceholder() {
        signContainer.setAnimation(AnimationFactory.createAnimation(getContext(), "##ALPHA_OUT##", 1000));
        signContainer.setVisibility(GONE);
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    public final void reloadSafeAsync() {
        try {
            loadImage();
        } catch (Exception throwable) {
            handleError(throwable);
        }
    }

    /**
     * An empty bgcolor leaves the background untouched; an unparsable one gives color 0, which is
     * fully transparent.
     */
    public final void applyBackground() {
        if (TextUtils.isEmpty(bgColor)) {
            return;
        }

        setBackgroundColor(StringUtils.parseColorOrDefault(bgColor, 0));
    }

    // Briefly shows the hidden buttons on touch and fades them out again
    public final boolean onSignTouch(View sourceView, MotionEvent motionEvent) {
        // While the buttons are showing, as they are before a signature is stored, the touch is
        // ignored. The method returns false in both cases, so the touch is never consumed.
        if (signContainer.getVisibility() != View.GONE) {
            return false;
        }

        signContainer.setAnimation(AnimationFactory.createAnimation(getContext(), "##ALPHA_IN##", 300));
        signContainer.setVisibility(VISIBLE);

        // Without a controller or UI handler, the buttons fade in but are not hidden again.
        if (controller != null && controller.getUiHandler() != null) {
            controller.getUiHandler().postDelayed(this::fadeOutPlaceholder, 2000);
        }

        return false;
    }

    /**
     * Stores the resolved absolute path of the single argument as the field value and posts a
     * reload. Without a data object the file is still resolved, but nothing changes.
     */
    @ScriptAllowed
    public void setImage(final Object... arguments) {
        final String scriptName = "SetImage";
        Utils.checkArgsNotNull(scriptName, arguments);
        Utils.checkArgCount(scriptName, arguments, 1);

        final String filenameOrTag = StringUtils.getStringOrDefault(arguments[0], "");
        final xoneApp app = xoneApp.getInstance();
        final File f = Utils.getFileFromExecutionPath(app.getUserAgent(), app.getAppFilesPath(), filenameOrTag, false);

        if (dataObject == null) {
            return;
        }

        dataObject.SetPropertyValue(propName, f.getAbsolutePath());
        post(this::reloadSafeAsync);
    }
}
