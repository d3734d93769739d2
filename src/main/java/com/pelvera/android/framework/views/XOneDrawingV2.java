/*
 * Presents a bound data property as a drawing canvas. Refresh and createView store the data
 * object, property context and parent sizes, then getAttributes reads the property's field
 * settings (image, colors, margins, size, zoom, stroke, filter) and applyLayout applies them.
 * Drawing is delegated to the Drawer built in the constructor; script calls such as addLine,
 * addText and addImage queue drawer work onto the UI thread and mark drawingPresent. saveDrawing
 * captures the drawer's bitmap, optionally rescales it to fileSize, writes it under the app files
 * path, stores the file name in the property and plays a shrink animation. initView must run
 * before reloadView, because applyLayout needs the layoutParams that initView creates.
 */
package com.pelvera.android.framework.views;

import app.script.ScriptObjectUtils;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import drawing.ContentFrameAdapter;
import drawing.Drawer;
import drawing.FilterEffect;
import drawing.SelectableView;
import drawing.TextItem;
import drawing.ViewComponent;
import drawing.ViewListener;

import threading.UiThreadRunner;

import utils.NumberUtils;
import utils.StringUtils;

import helpers.BitmapLoader;
import errors.ExceptionWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

import activitysupport.AnimationListener;
import activitysupport.AppContext;
import activitysupport.DrawingScriptApi;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;

import app.task.ViewUtils;
import app.views.DrawingAnimationListener;

import org.mozilla.javascript.NativeObject;

import layout.LayoutNode;

/**
 * Exposed to scripts; the ScriptAllowed members form the script-facing drawing API, and most
 * setters return this so calls can be chained.
 */
@ScriptAllowed
public final class XOneDrawingV2 extends SelectableView implements IXoneView, DrawingScriptApi, ViewComponent {
    /**
     * Set true only at the end of initView, so a failed initialization leaves it false and the
     * next Refresh runs initView again instead of reloadView.
     */
    public boolean created;
    public int parentWidth;
    public int parentHeight;
    public int parentMaxWidth;
    public int parentMaxHeight;
    /**
     * Starts from the caller's value; getAttributes can turn it on but not off, and updateEnabled
     * disables the view while it is set.
     */
    public boolean readOnly;
    public File imageFile;
    public int layoutWidth;
    public int layoutHeight;
    public IXoneObject dataObject;
    public LayoutNode propertyContext;
    public String propName;
    public int leftMargin;
    public int topMargin;
    public int rightMargin;
    public int bottomMargin;
    public int backgroundColor;
    public int strokeColor;
    public int strokeWidth;
    public float maxZoom;
    public boolean keepAspectRatio;
    public String filterName;
    /**
     * Set by shrinkScale and cleared by resetScale, so the scale-back animation runs only after a
     * shrink.
     */
    public boolean scaled;
    public Drawer drawer;
    public LinearLayout.LayoutParams layoutParams;
    public boolean zoomEnabled;
    /**
     * True once content has been added and not yet saved or cleared; saveDrawing refuses to write
     * while it is false.
     */
    public boolean drawingPresent;
    /**
     * Position captured after layout by getViewPosition; zoomTo uses it as the resting point and
     * as the base for centering.
     */
    public float viewX;
    public float viewY;
    /**
     * Target pixel size for saved images; set from file-width and file-height when both are given,
     * and replaced by the loaded image's size whenever an image file is shown.
     */
    public BitmapLoader.Size fileSize;
    public boolean zooming;

    /**
     * Builds the drawer immediately, so it exists before createView, Refresh or any script call
     * reaches it.
     */
    public XOneDrawingV2(Context context) {
        super(context);
        createDrawer();
    }

    /**
     * Animates back to full size with an overshoot; it does nothing unless shrinkScale ran first,
     * which keeps unrelated animation ends from rescaling the view.
     */
    private void resetScale(Animator animation) {
        if (!scaled) return;

        ViewPropertyAnimator animate = animate();
        animate.setInterpolator(new OvershootInterpolator());
        animate.scaleX(1f);
        animate.scaleY(1f);

        scaled = false;
    }

    /**
     * Shrinks to 70% with deceleration after a successful save and flags the shrink so resetScale
     * can undo it.
     */
    private void shrinkScale() {
        ViewPropertyAnimator animate = animate();
        animate.setInterpolator(new DecelerateInterpolator());
        animate.scaleX(0.7f);
        animate.scaleY(0.7f);

        scaled = true;
    }

    /**
     * Hidden views get GONE and return before any attributes are read; visible ones are fully
     * initialized on the first call and only re-read and re-applied afterwards.
     */
    @Override
    public void Refresh(Context context, AppContext app, WebInteractionListener listener, IXoneObject dataObject, LayoutNode propertyContext, Boolean readOnly, PropertyDescriptor cssItem, int parentWidth, int parentHeight, int parentMaxWidth, int parentMaxHeight, int selectedIndex, List selectedItems, int maxZoom, int zoomEnable) {
        this.dataObject = dataObject;
        this.propertyContext = propertyContext;
        this.readOnly = readOnly;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        this.parentMaxWidth = parentMaxWidth;
        this.parentMaxHeight = parentMaxHeight;

        boolean shouldHide = shouldHide();
        updateVisibility(shouldHide);
        if (shouldHide) return;

        if (!created) {
            initView();
        } else {
            reloadView();
        }
    }

    @Override
    public void createView(Context context, AppContext appCtx, WebInteractionListener listener, IXoneObject dataObject, LayoutNode propertyContext, Boolean isBasedOnDataTableCol, Boolean isAlias, Boolean isFilterViewField, Boolean readOnly, PropertyDescriptor cssItem, int parentWidth, int parentHeight, int parentMaxWidth, int parentMaxHeight, int selectedIndex, List selectedItems, int maxZoom, int zoomEnable) {
        this.dataObject = dataObject;
        this.propertyContext = propertyContext;
        this.readOnly = readOnly;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        this.parentMaxWidth = parentMaxWidth;
        this.parentMaxHeight = parentMaxHeight;

        // Unlike Refresh, a hidden property returns here without changing visibility, leaving
        // created false so a later Refresh runs initView.
        if (shouldHide()) return;

        initView();
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return null;
    }

    @Override
    public void onEvent(ContentFrameAdapter event) {
    }

    @Override
    public void onEventAfter(ContentFrameAdapter event, int adapterPosition) {
    }

    @Override
    public void onViewEvent(View view, String event, int adapterPosition) {
    }

    @Override
    public void onEventUpdate(ContentFrameAdapter event, int adapterPosition) {
    }

    @Override
    public void onDrawingChanged(ContentFrameAdapter event) {
        // Only brush strokes mark the canvas as having content here; other content sets the flag
        // in the script method that adds it.
        if (event == ContentFrameAdapter.BrushDrawing)
            drawingPresent = true;
    }

    private void updateEnabled() {
        setEnabled(!readOnly);
    }

    private void updateVisibility(boolean shouldHide) {
        if (shouldHide) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Static hook for the animation listener; forwards to resetScale, which ignores the call when
     * no shrink is pending.
     */
    public static void onScaleAnimationEnd(XOneDrawingV2 view, Animator animation) {
        view.resetScale(animation);
    }

    private AppContext getApp() {
        return (AppContext) getContext().getApplicationContext();
    }

    private IXoneApp getAppData() {
        return getApp().getXoneApp();
    }

    /**
     * Reads the bound property's field settings into the view's fields; it must run before
     * applyLayout, which copies these values onto the view and drawer.
     */
    private void getAttributes() {
        propName = propertyContext.getProperty().getName();

        String imageUri = getFieldProperty("img");
        String backgroundColorValue = getFieldProperty("bgcolor");
        backgroundColor = StringUtils.getColorOrDefault(backgroundColorValue, 0);

        AppContext app = getApp();
        IXoneApp appData = getAppData();
        imageFile = null;
        // The image path is resolved against the application path; a missing file or a directory
        // yields null, which applyLayout treats as no image.
        if (!TextUtils.isEmpty(imageUri)) {
            if (appData == null)
                throw new NullPointerException("appData == null");
            imageFile = Utils.getFileFromPaths(appData.getApplicationName(), appData.getAppPath(), imageUri, false, 2);
            if (!imageFile.exists() || !imageFile.isFile())
                imageFile = null;
        }

        // The data-driven read-only check is consulted only when the caller passed false, so a
        // caller's true is not overridden.
        if (!readOnly)
            readOnly = ViewUtils.isReadOnly(dataObject, propertyContext, propName);

        String topMarginText = getFieldProperty("tmargin");
        Context context = getContext();
        int screenWidth = app.getScreenWidth();
        int screenHeight = app.getScreenHeight();
        // Each margin is resolved against the screen and parent sizes of its own axis: left and
        // right use widths, top and bottom use heights.
        leftMargin = Utils.getDimensionPxWithBase(context, getFieldProperty("lmargin"), screenWidth, parentWidth, parentMaxWidth);
        topMargin = Utils.getDimensionPxWithBase(context, topMarginText, screenHeight, parentHeight, parentMaxHeight);
        rightMargin = Utils.getDimensionPxWithBase(context, getFieldProperty("rmargin"), screenWidth, parentWidth, parentMaxWidth);
        bottomMargin = Utils.getDimensionPxWithBase(context, getFieldProperty("bmargin"), screenHeight, parentHeight, parentMaxHeight);
        zoomEnabled = StringUtils.getBooleanOrDefault(getFieldProperty("zoom-enable"), true);
        maxZoom = NumberUtils.getFloatOrDefault(getFieldProperty("zoom-max-scale"), 3);
        keepAspectRatio = StringUtils.getBooleanOrDefault(getFieldProperty("keep-aspect-ratio"), true);

        // An unset top margin becomes 2dp instead of the helper's result; at a display density of
        // 3 this gives 6 pixels.
        if (TextUtils.isEmpty(topMarginText))
            topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());

        layoutWidth = Utils.getDimensionPxWithBaseAll(context, getFieldProperty("width"), screenWidth, parentWidth, parentMaxWidth);
        layoutHeight = Utils.getDimensionPxWithBaseAll(context, getFieldProperty("height"), screenHeight, parentHeight, parentMaxHeight);

        int fileWidth = NumberUtils.getIntOrDefault(getFieldProperty("file-width"), -1);
        int fileHeight = NumberUtils.getIntOrDefault(getFieldProperty("file-height"), -1);
        // The size is set only when both values are present; with one or none, fileSize keeps its
        // previous value.
        if (fileWidth != -1 && fileHeight != -1)
            fileSize = new BitmapLoader.Size(fileWidth, fileHeight);

        // Any parse failure, including a missing or malformed value, falls back to black.
        try {
            String strokeColorStr = getFieldProperty("stroke-color");
            strokeColor = Color.parseColor(strokeColorStr);
        } catch (Exception e) {
            strokeColor = Color.BLACK;
        }

        strokeWidth = NumberUtils.getIntOrDefault(getFieldProperty("stroke-width"), 10);

        filterName = StringUtils.getStringOrDefault(getFieldProperty("image-filter"), "");
    }

    /**
     * Captures the drawer's content and rescales it when fileSize differs: a 1080x720 capture with
     * fileSize 800x600 becomes an 800x600 bitmap and the original is recycled. The caller owns the
     * returned bitmap.
     */
    private Bitmap getResultBitmap() {
        Bitmap bitmap = drawer.captureBitmap();
        if (bitmap == null) {
            throw new IllegalStateException("Cannot capture image");
        }

        if (fileSize != null && (bitmap.getWidth() != fileSize.width() || bitmap.getHeight() != fileSize.height())) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, fileSize.width(), fileSize.height(), true);
            BitmapLoader.recycle(bitmap);
            bitmap = scaledBitmap;
        }

        return bitmap;
    }

    /**
     * Runs through post in applyLayout so getX and getY reflect the position after layout.
     */
    private void getViewPosition() {
        viewX = getX();
        viewY = getY();
    }

    /**
     * Needs the layoutParams created in initView. Stroke color and width are applied to the drawer
     * here, so changed field settings take effect on each reload.
     */
    private void applyLayout() {
        layoutParams.width = layoutWidth;
        layoutParams.height = layoutHeight;
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        drawer.setColor(strokeColor);
        setBackgroundColor(backgroundColor);

        if (imageFile != null) {
            try {
                // Loading the image also overwrites fileSize, so saved drawings take the shown
                // image's dimensions rather than file-width and file-height.
                fileSize = BitmapLoader.loadFile(imageFile);
            } catch (FileNotFoundException e) {
                throw ExceptionWrapper.wrap(e);
            }

            ImageView imageSrc = getSource();
            // FIT_CENTER keeps proportions inside the view; otherwise FIT_XY stretches the image,
            // and the image view is sized to the layout width and height so the stretch fills the
            // whole area.
            if (keepAspectRatio) {
                imageSrc.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageSrc.setScaleType(ImageView.ScaleType.FIT_XY);
                ViewGroup.LayoutParams srcLayout = imageSrc.getLayoutParams();
                srcLayout.width = layoutWidth;
                srcLayout.height = layoutHeight;
                imageSrc.setLayoutParams(srcLayout);
            }

            imageSrc.setImageURI(Uri.fromFile(imageFile));
        } else {
            // Without an image file any previously shown image is removed, so a reload reflects a
            // cleared img setting.
            getSource().setImageDrawable(null);
        }

        setLayoutParams(layoutParams);

        drawer.setBrushSize(strokeWidth);
        // Maps the lowercase setting to a FilterEffect constant; names not listed leave filter
        // null and no filter is applied. The constant is handed to setFilterEffect, which applies
        // it on the UI thread.
        if (!TextUtils.isEmpty(filterName)) {
            FilterEffect filter = null;
            switch (filterName) {
                case "auto_fix":
                    filter = FilterEffect.AutoFix;
                    break;

                case "brightness":
                    filter = FilterEffect.Brightness;
                    break;

                case "black_and_white":
                    filter = FilterEffect.BlackAndWhite;
                    break;

                case "contrast":
                    filter = FilterEffect.Contrast;
                    break;

                case "documentary":
                    filter = FilterEffect.Documentary;
                    break;

                case "due_tone":
                    filter = FilterEffect.DueTone;
                    break;

                case "fill_light":
                    filter = FilterEffect.FillLight;
                    break;

                case "fish_eye":
                    filter = FilterEffect.FishEye;
                    break;

                case "flip_horizontal":
                    filter = FilterEffect.FlipHorizontal;
                    break;

                case "flip_vertical":
                    filter = FilterEffect.FlipVertical;
                    break;

                case "grain":
                    filter = FilterEffect.Grain;
                    break;

                case "gray_scale":
                    filter = FilterEffect.GrayScale;
                    break;

                case "lomish":
                    filter = FilterEffect.Lomish;
                    break;

                case "none":
                    filter = FilterEffect.None;
                    break;

                case "negative":
                    filter = FilterEffect.Negative;
                    break;

                case "posterize":
                    filter = FilterEffect.Posterize;
                    break;

                case "rotate":
                    filter = FilterEffect.Rotate;
                    break;

                case "saturate":
                    filter = FilterEffect.Saturate;
                    break;

                case "sepia":
                    filter = FilterEffect.Sepia;
                    break;

                case "sharpen":
                    filter = FilterEffect.Sharpen;
                    break;

                case "temperature":
                    filter = FilterEffect.Temperature;
                    break;

                case "tint":
                    filter = FilterEffect.Tint;
                    break;

                case "vignette":
                    filter = FilterEffect.Vignette;
                    break;

                case "cross_proccess":
                    filter = FilterEffect.CrossProccess;
                    break;
            }

            if (filter != null)
                setFilterEffect(filter);
        }

        post(this::getViewPosition);
    }

    /**
     * Creates missing parent folders; a null file, a file without parent or an existing parent
     * needs no work, and a failed mkdirs aborts with an exception.
     */
    private static void ensureParentDir(File file) {
        if (file == null) return;

        File parent = file.getParentFile();
        if (parent == null) return;
        if (parent.exists()) return;

        if (!parent.mkdirs())
            throw ExceptionWrapper.create("Cannot create missing parent folders for file " + file.getAbsolutePath());
    }

    /**
     * Resets created first so isCreated reports false while setup runs; if any step throws, the
     * flag stays false.
     */
    private void initView() {
        created = false;

        getAttributes();

        setTag(propName);

        // The layout parameters are created once here and reused by later applyLayout calls from
        // reloadView.
        layoutParams = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);

        applyLayout();
        updateEnabled();
        updateVisibility(shouldHide());

        // Installs the listener on the same property animator that shrinkScale, resetScale and
        // zoomTo drive.
        setAnimatorListener(new DrawingAnimationListener(this));

        created = true;
    }

    private void reloadView() {
        getAttributes();
        applyLayout();
        updateEnabled();
    }

    /**
     * Reads one field setting of the bound property; exceptions from the data object are rethrown
     * wrapped, so callers need no try blocks.
     */
    private String getFieldProperty(String prop) {
        try {
            return dataObject.FieldPropertyValue(propName, prop);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    private void setAnimatorListener(AnimationListener listener) {
        animate().setListener(listener);
    }

    /**
     * Writes the bound property; clearDrawing passes null to clear it and saveDrawing passes the
     * saved file name.
     */
    private void setPropertyValue(Object value) {
        try {
            dataObject.SetPropertyValue(propName, value);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @ScriptAllowed
    @Override
    public boolean clearDrawing() {
        // The flag is cleared at once while the drawer clear is queued to the UI thread, so
        // hasDrawing reports false even before the canvas empties.
        drawingPresent = false;

        UiThreadRunner.runOnUiThread(drawer::clear);

        setPropertyValue(null);
        return true;
    }

    @ScriptAllowed
    @Override
    public boolean saveDrawing(Object... args) {
        // Nothing is written when no content has been added since the last save or clear; the
        // method then returns false.
        if (!drawingPresent) return false;

        // Without a name argument a unique name of the form drawing_ plus a random UUID plus .png
        // is used.
        String fileName = StringUtils.getStringOrDefault(Utils.getRawArg(args, 0, null), null);
        if (TextUtils.isEmpty(fileName))
            fileName = "drawing_" + UUID.randomUUID().toString() + ".png";

        AppContext app = getApp();
        File file = Utils.getFileFromPaths(app.getAppName(), app.getAppFilesPath(), fileName, false, 1);
        ensureParentDir(file);
        // The format comes from the lowercased extension: photo.JPG gives JPEG, sketch.webp gives
        // WEBP, and any other or missing extension falls back to PNG without changing the name.
        String absolutePath = file.getAbsolutePath().toLowerCase();
        Bitmap.CompressFormat format;
        if (absolutePath.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        }
        else if (absolutePath.endsWith(".jpg") || absolutePath.endsWith(".jpe") || absolutePath.endsWith(".jpeg")) {
            format = Bitmap.CompressFormat.JPEG;
        }
        else if (absolutePath.endsWith(".webp")) {
            format = Bitmap.CompressFormat.WEBP;
        }
        else {
            format = Bitmap.CompressFormat.PNG;
        }

        Bitmap bitmap = getResultBitmap();
        // The bitmap is recycled even when writing fails, since getResultBitmap hands ownership to
        // this method.
        try {
            saveBitmap(bitmap, format, file);
        } finally {
            BitmapLoader.recycle(bitmap);
        }

        // Success is judged by the result on disk: a missing, non-regular or empty file returns
        // false and leaves the flag and property untouched.
        if (!file.exists()) return false;
        if (!file.isFile()) return false;
        if (file.length() == 0) return false;

        drawingPresent = false;

        // The stored value is the name as given or generated, not the resolved absolute path.
        setPropertyValue(fileName);

        post(this::shrinkScale);

        return true;
    }

    /**
     * The view serves as both drawing surface and parent, with drawing enabled from the start.
     */
    private void createDrawer() {
        drawer = new Drawer.Builder()
                .setView(this)
                .setParent(this)
                .setDrawingEnabled(true)
                .setListener(new ViewListener(this))
                .build();
    }

    /**
     * Failures of the hidden check are rethrown wrapped, so Refresh and createView stop instead of
     * showing the view in an unknown state.
     */
    private boolean shouldHide() {
        try {
            return propertyContext.isHidden();
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Applies the effect directly to the drawer; setFilterEffect routes it here through the UI
     * thread.
     */
    public final void setFilter(FilterEffect effect) {
        drawer.applyFilter(effect);
    }

    @ScriptAllowed
    public DrawingScriptApi setFilterEffect(Object... args) {
        Utils.checkArgCount("SetFilterEffect", args, 1);

        String effect = StringUtils.getStringOrDefault(args[0], "None");
        if (TextUtils.isEmpty(effect))
            throw new IllegalArgumentException("SetFilterEffect(): Empty filter effect argument");

        // valueOf matches constant names exactly, so Sepia works while sepia throws
        // IllegalArgumentException; lowercase names are only translated in applyLayout.
        FilterEffect filterEffect = FilterEffect.valueOf(effect);

        UiThreadRunner.runOnUiThread(() -> setFilter(filterEffect));

        return this;
    }

    /**
     * Writes at quality 100, which JPEG and WEBP use and PNG ignores; a file that cannot be opened
     * is rethrown wrapped, and the stream is closed in finally.
     */
    public final void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, File file) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(format, 100, outputStream);
        } catch (FileNotFoundException e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            Utils.closeQuietly(outputStream);
        }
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
    public void setExternalEnabled(boolean enabled) {
    }

    public void setIsZooming(boolean zooming) {
        this.zooming = zooming;
    }

    public boolean isZooming() {
        return zooming;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    /**
     * With a touch event the view moves so the touched point heads toward the center: viewX 0,
     * width 400 and touch x 300 give a center of 200 and a target x of -100. A null event returns
     * it to the stored position at the given scale.
     */
    public void zoomTo(float scale, MotionEvent event) {
        float viewXCenter = viewX + getWidth() / 2f;
        float viewYCenter = viewY + getHeight() / 2f;
        float centerX = event == null ? viewX : -1f * (event.getX() - viewXCenter);
        float centerY = event == null ? viewY : -1f * (event.getY() - viewYCenter);

        animate().scaleX(scale)
                .scaleY(scale)
                .x(centerX)
                .y(centerY);
    }

    //region DrawingScriptApi interface
    @ScriptAllowed
    @Override
    public boolean hasDrawing() {
        return drawingPresent;
    }

    @ScriptAllowed
    @Override
    public DrawingScriptApi enableBrush() {
        // Applied directly on the calling thread, unlike the methods that add content.
        drawer.setBrushEnabled(true);

        return this;
    }

    @ScriptAllowed
    @Override
    public DrawingScriptApi addLine(Object... args) {
        Utils.checkArgsNotNull("AddLine", args);

        Utils.checkArgCount("AddLine", args, 1);
        // The single argument must be a script object; color defaults to black and width to 15.
        NativeObject jsObject = (NativeObject) args[0];

        int color = ScriptObjectUtils.getColor(jsObject, "color", Color.BLACK);
        int width = ScriptObjectUtils.getInt(jsObject, "width", 15);

        UiThreadRunner.runOnUiThread(() -> addLineSegment(color, width));

        // Set right away, although the line is only added once the UI thread runs the queued call.
        drawingPresent = true;

        return this;
    }

    public final void addLineSegment(int color, int width) {
        drawer.addLine(color, width);
    }

    @ScriptAllowed
    @Override
    public DrawingScriptApi enableEraser() {
        drawer.setEraserEnabled();

        return this;
    }

    @ScriptAllowed
    @Override
    public DrawingScriptApi setOpacity(Object... args) {
        Utils.checkArgCount("SetOpacity", args, 1);

        // Non-numeric input becomes 0, which is in range; 0 to 100 inclusive are accepted, so 50
        // passes and 101 throws.
        int opacity = NumberUtils.getIntOrDefault(args[0], 0);
        if (opacity < 0 || opacity > 100)
            throw new IllegalArgumentException("SetOpacity" + "(): " + "Opacity argument must be from 0 to 100");

        drawer.setOpacity(opacity);

        return this;
    }

    @ScriptAllowed
    @Override
    public int getOpacity() {
        return drawer.getOpacity();
    }

    @ScriptAllowed
    @Override
    public DrawingScriptApi setTool(Object... args) {
        Utils.checkArgCount("SetTool", args, 1);

        String tool = StringUtils.getStringOrDefault(args[0], "");
        if (TextUtils.isEmpty(tool))
            throw new IllegalArgumentException("SetTool" + "(): " + "Tool argument must not be empty");

        // Only brush and eraser are recognized; any other non-empty name is ignored and the call
        // still returns this.
        switch (tool) {
            case "brush":
                drawer.setBrushEnabled(true);

                break;

            case "eraser":
                drawer.setEraserEnabled();

                break;
        }

        return this;
    }

    @ScriptAllowed
    @Override
    public DrawingScriptApi setEraserSize(Object... args) {
        Utils.checkArgCount("SetEraserSize", args, 1);

        // A non-numeric argument becomes 0 and is rejected like any value not above zero.
        float eraserSize = NumberUtils.getFloatOrDefault(args[0], 0);
        if (eraserSize <= 0)
            throw new IllegalArgumentException("SetEraserSize" + "(): " + "Eraser size must be greater than zero");

        drawer.setEraserSize(eraserSize);

        return this;
    }

    @ScriptAllowed
    @Override
    public float getEraserSize() {
        return drawer.getEraserSize();
    }

    @ScriptAllowed
    @Override
    public DrawingScriptApi setBrushSize(Object... args) {
        Utils.checkArgCount("SetBrushSize", args, 1);

        // Same rule as the eraser size: non-numeric input becomes 0, and sizes not above zero
        // throw.
        float brushSize = NumberUtils.getFloatOrDefault(args[0], 0);
        if (brushSize <= 0)
            throw new IllegalArgumentException("SetBrushSize" + "(): " + "Brush size must be greater than 0");

        drawer.setBrushSize(brushSize);

        return this;
    }

    @ScriptAllowed
    @Override
    public float getBrushSize() {
        return drawer.getBrushSize();
    }

    @ScriptAllowed
    @Override
    public DrawingScriptApi setBrushColor(Object... args) {
        Utils.checkArgCount("SetBrushColor", args, 1);

        String colorString = StringUtils.getString(args[0]);
        if (TextUtils.isEmpty(colorString))
            throw new IllegalArgumentException("SetBrushColor" + "(): " + "Empty brush color");

        // Color.parseColor failures are rethrown with the method name and the offending string.
        int color;
        try {
            color = Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("SetBrushColor" + "(): " + "Invalid color: " + colorString);
        }
        drawer.setColor(color);

        return this;
    }

    @ScriptAllowed
    @Override
    public DrawingScriptApi addImage(Object... args) {
        Utils.checkArgCount("AddImage", args, 1);

        String path = StringUtils.getStringOrDefault(args[0], "");
        AppContext app = getApp();
        // The path is resolved against the app files path and must exist before decoding.
        File file = Utils.getFileFromExecutionPath(app.getAppName(), app.getAppFilesPath(), path, false);
        if (!file.exists()) {
            throw new IllegalArgumentException("AddImage" + "(): " + "File " + file.getAbsolutePath() + " does not exist");
        }

        // Decoding happens on the calling thread; only adding the decoded bitmap to the drawer is
        // queued to the UI thread.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null)
            throw new IllegalArgumentException("AddImage" + "(): " + "Cannot decode file " + file.getAbsolutePath());

        UiThreadRunner.runOnUiThread(() -> addImageBitmap(bitmap));

        drawingPresent = true;

        return this;
    }

    public final void addImageBitmap(Bitmap bitmap) {
        drawer.addImage(bitmap);
    }

    @ScriptAllowed
    @Override
    public DrawingScriptApi addText(Object... args) {
        Utils.checkArgCount("AddText", args, 1);

        Object textObject = args[0];
        Integer backgroundColor = null;
        Integer textColor = null;
        Float textSize = null;
        Typeface font = null;
        Integer gravity = null;
        Drawable background = null;
        boolean editable = false;

        String text;
        // A script object may carry styling options; a plain value is used as the text, with every
        // style left null.
        if (textObject instanceof NativeObject) {
            NativeObject jsObject = (NativeObject) textObject;

            text = ScriptObjectUtils.getString(jsObject, "text", "");

            backgroundColor = ScriptObjectUtils.getColor(jsObject, "backgroundColor", Color.TRANSPARENT);
            textColor = ScriptObjectUtils.getColor(jsObject, "textColor", Color.BLACK);
            textSize = ScriptObjectUtils.getFloatObject(jsObject, "textSize", null);
            if (textSize != null) {
                // textSize is given in sp and converted to pixels, so 14sp at a scaled density of
                // 2 gives 28 pixels.
                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
            }

            String fontPath = ScriptObjectUtils.getString(jsObject, "font", "");
            AppContext appContext = getApp();
            String appPath = appContext.getAppName();
            String docApp = appContext.getAppFilesPath();
            if (!TextUtils.isEmpty(fontPath)) {
                File fontFile = Utils.getFileFromPaths(appPath, docApp, fontPath, false, 3);
                font = Typeface.createFromFile(fontFile);
            }

            String gravityString = ScriptObjectUtils.getString(jsObject, "gravity", null);
            // Only four gravity names are accepted; any other string throws, while an absent
            // gravity stays null.
            if (gravityString != null) {
                switch (gravityString) {
                    case "left":
                        gravity = Gravity.LEFT;
                        break;

                    case "center":
                        gravity = Gravity.CENTER;
                        break;

                    case "right":
                        gravity = Gravity.RIGHT;
                        break;

                    case "bottom":
                        gravity = Gravity.BOTTOM;
                        break;

                    default:
                        throw new IllegalArgumentException("Unknown gravity value " + gravityString);
                }
            }

            String backgroundPath = ScriptObjectUtils.getString(jsObject, "background", "");
            if (!TextUtils.isEmpty(backgroundPath)) {
                File backgroundFile = Utils.getFileFromPaths(appPath, docApp, backgroundPath, false, 2);
                // A missing background file is skipped rather than reported.
                if (backgroundFile.exists())
                    background = appContext.loadScaledDrawable(backgroundFile.getAbsolutePath(), -1, -1, -1, true);
            }

            editable = ScriptObjectUtils.getBoolean(jsObject, "editable", false);
        } else {
            text = StringUtils.getStringOrDefault(textObject, "");
        }

        TextItem textItem = new TextItem()
                .setText(text)
                .setBackgroundColor(backgroundColor)
                .setTextColor(textColor)
                .setTextSize(textSize)
                .setTypeface(font)
                .setGravity(gravity)
                .setBackground(background)
                .setEditable(editable);

        UiThreadRunner.runOnUiThread(() -> addTextItem(textItem));

        drawingPresent = true;

        return this;
    }

    public final void addTextItem(TextItem textItem) {
        drawer.addText(textItem);
    }

    @ScriptAllowed
    @Override
    public boolean undo() {
        // Runs on the UI thread and returns the drawer's result; undo and redo leave
        // drawingPresent unchanged.
        return UiThreadRunner.callOnUiThread(() -> drawer.undo());
    }

    @ScriptAllowed
    @Override
    public boolean redo() {
        return UiThreadRunner.callOnUiThread(() -> drawer.redo());
    }
    //endregion
}
