/*
 * Hosts a video property of a bound data object inside a ConstraintLayout. createView stores its
 * inputs and builds the view through initializeView, and Refresh stores them again and re-reads
 * the property through updateView. Both paths read the source, background, colour, button images,
 * read-only state and size from dataObject, then size this view and any child player. Unless the
 * property is hidden, they load the background, create or toggle a video button and a delete
 * button in a horizontal bar, and post a VideoLoader when playerMode is 1. Script-callable methods
 * post playback commands to a child VideoView and do nothing when there is none.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.executor.VideoLoader;
import app.fields.FieldHelper;
import app.task.ViewUtils;

import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;

import common.FilePaths;
import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import layout.LayoutNode;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.List;

@ScriptAllowed
public final class XOneVideo extends ConstraintLayout implements IXoneView {
    /**
     * Pixel bounds passed to Utils.getDimensionPxWithBaseAll when width and height are resolved,
     * and to ViewUtils.applyMargins.
     */
    public int minWidth;
    public int minHeight;
    public int maxWidth;
    public int maxHeight;
    /**
     * Scales given to Utils.percentOf in applyLayoutParams, which turns the resolved width and
     * height into layout sizes; they also go to applyMargins.
     */
    public int widthScale;
    public int heightScale;

    /**
     * Set only at the end of createView and reported by isCreated; Refresh leaves it unchanged.
     */
    public boolean created;
    /**
     * externalEnabled is reset to true by initializeView and changed by setExternalEnabled; when
     * it is false, fallback becomes true on the next build and every touch is intercepted.
     * keepAspectRatio is read only in initializeView, and updateView reuses it unchanged.
     */
    public boolean externalEnabled, fallback, keepAspectRatio;
    /**
     * Only the value 1 makes initializeView and updateView post a VideoLoader; any other value
     * posts nothing.
     */
    public int playerMode;

    /**
     * Pixel size resolved from the width and height properties. A negative value makes
     * applyLayoutParams use WRAP_CONTENT, and loadBackground scales the image to this size only
     * when both values are positive.
     */
    public int width;
    public int height;

    public IXoneObject dataObject;
    /**
     * Name of the layout node's property; it keys every FieldPropertyValue lookup and is the tag
     * set on this view and on each button.
     */
    public String propName;

    public String videoImage;
    /**
     * Absolute file path or network URL from getVideoFileOrUrl, or an empty string when nothing
     * resolves; it is handed to VideoLoader.
     */
    public String videoSource;
    public String deleteImage;

    public boolean readOnly;
    public boolean autoplay;
    public String backgroundImage;
    public String foreColor;

    public boolean hidden;

    public LayoutNode layoutNode;
    public WebInteractionListener webListener;
    /**
     * Created lazily by createButtons and added to this layout once; createButton appends each new
     * button to it, so createButtons must run before createButton.
     */
    public LinearLayout buttonBar;
    public ImageButton deleteButton;
    public ImageButton videoButton;

    /**
     * Nothing is built here. createView must run first, because updateView reads externalEnabled
     * and keepAspectRatio but never sets them, and a false externalEnabled forces fallback.
     */
    public XOneVideo(Context context) {
        super(context);
    }

    /**
     * Replaces the stored inputs and rebuilds through updateView; context, appContext,
     * propertyDescriptor and webDisplayRequests are not read. fallbackArg is unboxed, so a null
     * value throws a NullPointerException.
     */
    @Override
    public void Refresh(Context context, AppContext appContext, WebInteractionListener webInteractionListener, IXoneObject modelObject, LayoutNode layoutNode, Boolean fallbackArg, PropertyDescriptor propertyDescriptor, int minWidthArg, int minHeightArg, int maxWidthArg, int maxHeightArg, int playerModeArg, List webDisplayRequests, int widthScaleArg, int heightScaleArg) {
        this.webListener = webInteractionListener;
        this.dataObject = modelObject;
        this.layoutNode = layoutNode;

        this.fallback = fallbackArg;

        this.minWidth = minWidthArg;
        this.minHeight = minHeightArg;
        this.maxWidth = maxWidthArg;
        this.maxHeight = maxHeightArg;
        this.playerMode = playerModeArg;

        this.widthScale = widthScaleArg;
        this.heightScale = heightScaleArg;

        // The layout node must have a property, because its name keys every later lookup.
        this.propName = layoutNode.getProperty().getName();

        updateView();
    }

    /**
     * Takes the same inputs as Refresh plus visible, focusable and clickable, which are not read.
     * It builds through initializeView and only then marks the view as created.
     */
    @Override
    public void createView(Context context, AppContext appContext, WebInteractionListener webInteractionListener, IXoneObject modelObject, LayoutNode layoutNode, Boolean visible, Boolean focusable, Boolean clickable, Boolean fallbackArg, PropertyDescriptor propertyDescriptor, int minWidthArg, int minHeightArg, int maxWidthArg, int maxHeightArg, int playerModeArg, List webDisplayRequests, int widthScaleArg, int heightScaleArg) {
        this.webListener = webInteractionListener;
        this.dataObject = modelObject;
        this.layoutNode = layoutNode;
        this.fallback = fallbackArg;

        this.minWidth = minWidthArg;
        this.minHeight = minHeightArg;
        this.maxWidth = maxWidthArg;
        this.maxHeight = maxHeightArg;
        this.playerMode = playerModeArg;

        this.widthScale = widthScaleArg;
        this.heightScale = heightScaleArg;

        this.propName = layoutNode.getProperty().getName();
        initializeView();

        created = true;
    }

    /**
     * Re-reads the same properties as initializeView except keep-aspect-ratio, and keeps
     * externalEnabled as last set. Its single button condition has the same outcome as the nested
     * checks in initializeView.
     */
    private void updateView() {
        AppContext appContext = getApp();

        autoplay = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "autoplay"), false);

        videoSource = getVideoFileOrUrl();
        backgroundImage = dataObject.FieldPropertyValue(propName, "imgbk");
        foreColor = dataObject.FieldPropertyValue(propName, "forecolor");
        videoImage = dataObject.FieldPropertyValue(propName, "img-video");
        deleteImage = dataObject.FieldPropertyValue(propName, "img-delete");

        // As in initializeView, readOnly is checked before showing the buttons. On refresh they
        // appear only when the property is not read-only and fallback is false.
        readOnly = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "readonly"), false);

        // These sizes drive applyLayoutParams and loadBackground; the min and max bounds come from
        // the last Refresh or createView.
        width = Utils.getDimensionPxWithBaseAll((Context) appContext, dataObject.FieldPropertyValue(propName, "width"), appContext.getThemeId(), minWidth, maxWidth);
        height = Utils.getDimensionPxWithBaseAll((Context) appContext, dataObject.FieldPropertyValue(propName, "height"), appContext.getVersionCode(), minHeight, maxHeight);

        hidden = ViewUtils.isHidden(dataObject, layoutNode, propName);
        // fallback was just set from fallbackArg, so the result is fallbackArg OR not
        // externalEnabled OR disabled. Example: false, externalEnabled true and not disabled gives
        // false; disabling the property on a later refresh gives true.
        this.fallback = (this.fallback ? true : !externalEnabled) || ViewUtils.isDisabled(dataObject, layoutNode, propName);

        // applyLayoutParams reads getLayoutParams without a null check, so this view must already
        // have layout params from its parent.
        ViewUtils.applyMargins(this, dataObject, propName, minWidth, minHeight, maxWidth, maxHeight, widthScale, heightScale);

        applyLayoutParams();

        // Si es hidden, nos vamos
        if (hidden) {
            this.setVisibility(GONE);
            // Buttons are toggled only as a pair; when just one of them exists, neither is
            // touched.
            if (deleteButton != null && videoButton != null) {
                deleteButton.setVisibility(GONE);
                videoButton.setVisibility(GONE);
            }
            return;
        }

        // Cargamos el background
        loadBackground();

        // Creamos o mostramos los botones, o los ocultamos
        if (!this.fallback && !readOnly) {
            // When both fields are null, the buttons were never made, and createButtons builds the
            // bar and assigns both fields.
            if (deleteButton == null && videoButton == null) {
                this.createButtons();
                deleteButton.setVisibility(VISIBLE);
                videoButton.setVisibility(VISIBLE);
            } else if (deleteButton != null && videoButton != null) {
                deleteButton.setVisibility(VISIBLE);
                videoButton.setVisibility(VISIBLE);
            }
        } else {
            if (deleteButton != null && videoButton != null) {
                deleteButton.setVisibility(GONE);
                videoButton.setVisibility(GONE);
            }
        }

        // Obtenemos la ruta del video y la cargamos en el view.
        if (playerMode == 1)
            webListener.getUiHandler().postAtFrontOfQueue(new VideoLoader(webListener.getXoneActivity(),
                    dataObject, webListener.getWebViewVideoPlayers(), this,
                    propName, this.fallback, autoplay, videoSource, keepAspectRatio));

        // Reached only when the property is not hidden; this undoes a GONE left by an earlier
        // hidden refresh.
        this.setVisibility(VISIBLE);
    }

    /**
     * externalEnabled is set to true before fallback is computed, so at creation fallback comes
     * only from fallbackArg or the disabled state.
     */
    private void initializeView() {
        externalEnabled = true;
        AppContext appContext = getApp();

        autoplay = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "autoplay"), false);

        videoSource = getVideoFileOrUrl();
        backgroundImage = dataObject.FieldPropertyValue(propName, "imgbk");
        foreColor = dataObject.FieldPropertyValue(propName, "forecolor");
        videoImage = dataObject.FieldPropertyValue(propName, "img-video");
        deleteImage = dataObject.FieldPropertyValue(propName, "img-delete");

        readOnly = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "readonly"), false);

        width = Utils.getDimensionPxWithBaseAll(this.getContext(), dataObject.FieldPropertyValue(propName, "width"), appContext.getThemeId(), minWidth, maxWidth);
        height = Utils.getDimensionPxWithBaseAll(this.getContext(), dataObject.FieldPropertyValue(propName, "height"), appContext.getVersionCode(), minHeight, maxHeight);
        // Read only here, so a change to keep-aspect-ratio takes effect on createView but not on
        // Refresh.
        keepAspectRatio = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "keep-aspect-ratio"), true);

        hidden = ViewUtils.isHidden(dataObject, layoutNode, propName);
        this.fallback = (this.fallback ? true : !externalEnabled) || ViewUtils.isDisabled(dataObject, layoutNode, propName);

        ViewUtils.applyMargins(this, dataObject, propName, minWidth, minHeight, maxWidth, maxHeight, widthScale, heightScale);

        applyLayoutParams();

        // Only initializeView sets this tag; the buttons carry the same tag through createButton.
        setTag(propName);

        // Si es hidden, nos vamos
        if (hidden) {
            setVisibility(GONE);
            if (deleteButton != null && videoButton != null) {
                deleteButton.setVisibility(GONE);
                videoButton.setVisibility(GONE);
            }
            return;
        }

        // Cargamos el background
        loadBackground();

        // Creamos o mostramos los botones, o los ocultamos
        if (!readOnly) {
            if (!this.fallback) {
                if (deleteButton == null && videoButton == null) {
                    createButtons();
                    deleteButton.setVisibility(VISIBLE);
                    videoButton.setVisibility(VISIBLE);
                } else if (deleteButton != null && videoButton != null) {
                    deleteButton.setVisibility(VISIBLE);
                    videoButton.setVisibility(VISIBLE);
                }
            } else {
                if (deleteButton != null && videoButton != null) {
                    deleteButton.setVisibility(GONE);
                    videoButton.setVisibility(GONE);
                }
            }
        } else {
            if (deleteButton != null && videoButton != null) {
                deleteButton.setVisibility(GONE);
                videoButton.setVisibility(GONE);
            }
        }

        // Obtenemos la ruta del video y la cargamos en el view.
        if (playerMode == 1)
            webListener.getUiHandler().postAtFrontOfQueue(new VideoLoader(webListener.getXoneActivity(),
                    dataObject, webListener.getWebViewVideoPlayers(), this,
                    propName, this.fallback, autoplay, videoSource, keepAspectRatio));

        setVisibility(VISIBLE);
    }

    /**
     * Returns early when imgbk is empty or resolves to an empty path. When both sizes are known,
     * the drawable is loaded now at that size. Otherwise the load is posted, so setBackgroundImage
     * reads getWidth and getHeight later, when layout may have set them.
     */
    private void loadBackground() {
        if (TextUtils.isEmpty(backgroundImage))
            return;

        final AppContext appContext = getApp();

        final String backgroundUrlOrPath = FieldHelper.resolveUrlOrPath(appContext.getUserAgent(), appContext.getAppFilesPath(), dataObject, propName, backgroundImage);
        if (TextUtils.isEmpty(backgroundUrlOrPath))
            return;

        if (width > 0 && height > 0) {
            this.setBackground(appContext.loadScaledDrawable(backgroundUrlOrPath, 0, width, height, false));
        } else {
            post(() -> setBackgroundImage(appContext, backgroundUrlOrPath));
        }
    }

    /**
     * Any exception from seekTo is printed and swallowed, so a failing seek never reaches the
     * caller of seek.
     */
    public static void seekSafely(VideoView videoView, int msec) {
        try {
            videoView.seekTo(msec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero and positive sizes are scaled with percentOf, and negative sizes become WRAP_CONTENT.
     * The result is copied to the child player, which gets FrameLayout params when it has none,
     * and a VideoView's surface is fixed to the same size.
     */
    private void applyLayoutParams() {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (width >= 0) {
            layoutParams.width = Utils.percentOf(width, widthScale);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (height >= 0) {
            layoutParams.height = Utils.percentOf(height, heightScale);
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        this.setLayoutParams(layoutParams);

        // With no video_view or web_video_player child, only this view is sized.
        View view = getVideoPlayer();
        if (view == null)
            return;

        ViewGroup.LayoutParams playerParams = view.getLayoutParams();
        if (playerParams == null) {
            playerParams = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
        } else {
            playerParams.width = layoutParams.width;
            playerParams.height = layoutParams.height;
        }

        view.setLayoutParams(playerParams);

        if (view instanceof VideoView) {
            VideoView videoView = ((VideoView) view);
            SurfaceHolder holder = videoView.getHolder();
            if (holder != null) {
                // Fixing the surface holder's size makes the video surface match the size just
                // given to the view.
                holder.setFixedSize(layoutParams.width, layoutParams.height);
            }
        }
    }

    private Context getAppContext() {
        return getContext().getApplicationContext();
    }

    /**
     * Prefers the path property and falls back to the raw field value. A value starting with http,
     * https or rtsp is returned as a URL after a Uri round trip. Anything else must resolve to a
     * file through Utils.getFileOrNull, or the result is an empty string. Exceptions are rethrown
     * through ExceptionWrapper.wrap.
     */
    private String getVideoFileOrUrl() {
        try {
            // A null dataObject or propName gives an empty source rather than an exception.
            if (dataObject == null || propName == null)
                return "";

            String path = dataObject.FieldPropertyValue(propName, "path");
            final AppContext app = getApp();
            final String userAgent = app.getUserAgent();
            final String appFilesPath = app.getAppFilesPath();

            if (StringUtils.isEmpty(path)) {
                path = dataObject.GetRawStringField(propName);
            }

            if (TextUtils.isEmpty(path))
                return "";

            if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("rtsp://")) {
                return Uri.parse(path).toString();
            }

            final File file = Utils.getFileOrNull(userAgent, appFilesPath, path);
            if (file == null)
                return "";

            return file.getAbsolutePath();
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Looks up video_view first, then web_video_player. The unchecked cast lets the caller choose
     * the type, so a wrong type fails where the result is used.
     */
    private <T extends View> T getVideoPlayer() {
        View videoView = findViewById(com.pelvera.android.framework.ResIds.video_view);
        if (videoView == null) {
            videoView = findViewById(com.pelvera.android.framework.ResIds.web_video_player);
        }

        return (T) videoView;
    }

    /**
     * Only the video_view child counts, and only if it is a VideoView; every playback method
     * returns a neutral value or does nothing when this is null.
     */
    private VideoView getVideoView() {
        View videoView = findViewById(com.pelvera.android.framework.ResIds.video_view);
        if (!(videoView instanceof VideoView))
            return null;

        return (VideoView) videoView;
    }

    /**
     * Read at once, unlike the control methods below, which post their calls.
     */
    @ScriptAllowed
    public boolean isPlaying() {
        final VideoView videoView = getVideoView();
        if (videoView == null)
            return false;

        return videoView.isPlaying();
    }

    /**
     * Returns 0 when there is no VideoView; otherwise returns the player's position in
     * milliseconds.
     */
    @ScriptAllowed
    public int getCurrentPosition() {
        final VideoView videoView = getVideoView();
        if (videoView == null)
            return 0;

        return videoView.getCurrentPosition();
    }

    @ScriptAllowed
    public int getDuration() {
        final VideoView videoView = getVideoView();
        if (videoView == null)
            return 0;

        return videoView.getDuration();
    }

    /**
     * Posting defers stopPlayback to this view's message queue, so the call returns before
     * playback changes; pause, resume, start, suspend and seek work the same way.
     */
    @ScriptAllowed
    public void stop() {
        final VideoView videoView = getVideoView();
        if (videoView == null)
            return;

        post(videoView::stopPlayback);
    }

    @ScriptAllowed
    public void pause() {
        final VideoView videoView = getVideoView();
        if (videoView == null)
            return;

        post(videoView::pause);
    }

    @ScriptAllowed
    public void resume() {
        final VideoView videoView = getVideoView();
        if (videoView == null)
            return;

        post(videoView::resume);
    }

    @ScriptAllowed
    public void start() {
        final VideoView videoView = getVideoView();
        if (videoView == null)
            return;

        post(videoView::start);
    }

    @ScriptAllowed
    public void suspend() {
        final VideoView videoView = getVideoView();
        if (videoView == null)
            return;

        post(videoView::suspend);
    }

    /**
     * checkArgCount requires exactly one argument, which is converted to milliseconds with 0
     * passed as toInt's default.
     */
    @ScriptAllowed
    public void seek(Object... parameters) {
        Utils.checkArgCount("Seek", parameters, 1);
        final int msec = NumberUtils.toInt(parameters[0], 0);

        final VideoView videoView = getVideoView();
        if (videoView == null)
            return;

        post(() -> seekSafely(videoView, msec));
    }

    /**
     * Always returns true because the request is only posted. getBaseActivity casts the context
     * directly, so this view must have been created with an XoneBaseActivity context or a
     * ClassCastException is thrown.
     */
    @ScriptAllowed
    public boolean enterPipMode() {
        final XoneBaseActivity activity = getBaseActivity();
        post(activity::enterPipMode);

        return true;
    }

    /**
     * Reuses an existing child with the same id, so repeated createButtons calls add no
     * duplicates. A new button gets its icon with forecolor applied, the property tag and
     * webListener as click handler. It gets an explicit size only when fallback is false, has the
     * theme's selectable background layered on, and is appended to buttonBar.
     */
    public final ImageButton createButton(int width, int height, int buttonId, int drawableId) {
        ImageButton imageButton = findViewById(buttonId);
        if (imageButton != null)
            return imageButton;

        Drawable drawable = getButtonDrawable(buttonId, drawableId, width, height);

        // Forecolor si está asignada.
        if (drawable != null && !StringUtils.isEmpty(foreColor)) {
            // Color.parseColor throws IllegalArgumentException for an unparsable forecolor;
            // SRC_ATOP tints only the icon's opaque pixels.
            drawable.setColorFilter(Color.parseColor(foreColor), PorterDuff.Mode.SRC_ATOP);
        }

        imageButton = new ImageButton(getContext());
        imageButton.setId(buttonId);

        imageButton.setBackground(drawable);
        imageButton.setTag(propName);
        imageButton.setOnClickListener(webListener);

        // In fallback, the button is still added to the bar but is hidden and gets no explicit
        // size.
        if (fallback) {
            imageButton.setVisibility(GONE);
        } else {
            imageButton.setVisibility(VISIBLE);
            ViewGroup.LayoutParams layoutParams = imageButton.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = height;
            } else {
                layoutParams = new ConstraintLayout.LayoutParams(width, height);
            }

            imageButton.setLayoutParams(layoutParams);
        }

        applySelectableBackground(imageButton);

        buttonBar.addView(imageButton);

        return imageButton;
    }

    /**
     * Layers the view's current background under the theme's selectableItemBackground, so press
     * feedback draws over the icon. It is skipped below Lollipop, and the TypedArray is recycled
     * in finally even if getDrawable throws.
     */
    public static void applySelectableBackground(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        final Context context = view.getContext();
        final int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
        try {
            final Drawable selectableItemBackground = typedArray.getDrawable(0);
            final Drawable[] drawables = new Drawable[]{
                    view.getBackground(),
                    selectableItemBackground
            };

            final LayerDrawable layerDrawable = new LayerDrawable(drawables);
            view.setBackground(layerDrawable);
        } finally {
            Utils.recycleTypedArray(typedArray);
        }
    }

    /**
     * Builds the bar once, end-aligned and filling this layout, then makes the video button before
     * the delete button, so the video button comes first in the bar. Button sizes come from
     * img-width and img-height in dp, with 48 as the default, and are converted with Utils.dpToPx.
     */
    public final void createButtons() {
        final Context ctx = getContext();
        if (buttonBar == null) {
            buttonBar = new LinearLayout(ctx);
            buttonBar.setOrientation(LinearLayout.HORIZONTAL);
            buttonBar.setId(com.pelvera.android.framework.ResIds.button_bar);

            // Alineación al final (derecha).
            buttonBar.setGravity(Gravity.END);

            LinearLayout.LayoutParams execLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            buttonBar.setLayoutParams(execLayout);
            addView(buttonBar);
        }

        int imgWidth = XoneBaseActivity.getPropertyInt(dataObject, propName, "img-width", 48),
                imgHeight = XoneBaseActivity.getPropertyInt(dataObject, propName, "img-height", 48);

        imgWidth = (int) Utils.dpToPx(ctx, imgWidth);
        imgHeight = (int) Utils.dpToPx(ctx, imgHeight);

        videoButton = createButton(imgWidth, imgHeight, com.pelvera.android.framework.ResIds.video_button, ResDrawables.ic_video);
        deleteButton = createButton(imgWidth, imgHeight, com.pelvera.android.framework.ResIds.delete_button, ResDrawables.ic_delete);
    }

    /**
     * Affects touch interception at once, but affects fallback and the buttons only on the next
     * Refresh; createView resets it to true.
     */
    @Override
    public void setExternalEnabled(boolean enabled) {
        this.externalEnabled = enabled;
    }

    /**
     * Returning true while disabled sends every touch to this layout's own onTouchEvent, so the
     * player and the buttons receive none.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!this.externalEnabled)
            return true;

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * No descriptor is kept, so this always returns null.
     */
    @Override
    public PropertyDescriptor getCssItem() {
        return null;
    }

    /**
     * Resolves the path through Utils.resolvePath and then FilePaths.resolve with the app name,
     * and asks the app context for an icon of w by h; getButtonDrawable treats a null result as
     * missing.
     */
    public final Drawable createIconDrawable(String path, int w, int h) {
        final AppContext ctx = getApp();
        final Context context = (Context) ctx;
        return ctx.createIcon(context, FilePaths.resolve(context, Utils.resolvePath(context, ctx.getUserAgent(), ctx.getAppFilesPath(), path, false, 2), ctx.getAppName()),
                0, w, h);
    }

    /**
     * A custom img-video or img-delete icon wins, and the bundled drawableId is used when it
     * yields null. Any other buttonId returns null.
     */
    public final Drawable getButtonDrawable(int buttonId, int drawableId, int width, int height) {
        Drawable drawable = null;
        if (buttonId == com.pelvera.android.framework.ResIds.video_button) {
            drawable = createIconDrawable(videoImage, width, height);
            if (drawable == null)
                drawable = ResourcesCompat.getDrawable(getResources(), drawableId, null);
        } else if (buttonId == com.pelvera.android.framework.ResIds.delete_button) {
            drawable = createIconDrawable(deleteImage, width, height);
            if (drawable == null)
                drawable = ResourcesCompat.getDrawable(getResources(), drawableId, null);
        }

        return drawable;
    }

    @Override
    public boolean isCreated() {
        return this.created;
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
     * Casts the application context, so the Application object must implement AppContext or a
     * ClassCastException is thrown.
     */
    public AppContext getApp() {
        return (AppContext) getAppContext();
    }

    /**
     * Forwards to the hosting activity when one is found and otherwise prints the stack trace.
     * getActivity can return any Activity, and this cast expects an XoneBaseActivity.
     */
    public void handleError(Exception ex) {
        XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        if (activity != null) {
            activity.handleError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    /**
     * Takes a fast path when the context itself is an XoneBaseActivity; the caller chooses the
     * return type through an unchecked cast.
     */
    public <T extends ScreenController> T getActivity() {
        final Context context = getContext();
        if (context instanceof XoneBaseActivity)
            return (T) context;

        Context ctx = context;
        // Unwraps ContextWrapper layers until it finds an Activity. If none is found, null is
        // returned.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity)
                return (T) ctx;

            ctx = ((ContextWrapper) ctx).getBaseContext();
        }

        return null;
    }

    /**
     * Unlike getActivity, this does no unwrapping and casts the context itself.
     */
    public XoneBaseActivity getBaseActivity() {
        Context context = getContext();
        return (XoneBaseActivity) context;
    }

    /**
     * Uses the view's current laid-out size. Failures go to handleError rather than propagating,
     * which matters because loadBackground runs this from a posted runnable.
     */
    public final void setBackgroundImage(AppContext app, String backgroundUrlOrPath) {
        try {
            this.setBackground(app.loadScaledDrawable(backgroundUrlOrPath, 0, this.getWidth(), this.getHeight(), false));
        } catch (Exception e) {
            handleError(e);
        }
    }
}
