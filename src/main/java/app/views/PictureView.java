/*
 * Shows the picture stored in one field of a data object inside a FrameLayout, with a row of
 * action buttons overlaid on it. The first Refresh goes through createView into
 * applyFieldProperties, which reads the field's properties, sizes the view, adds the ImageView and
 * the button row, starts the asynchronous image load and finally sets created. Later Refresh calls
 * take updateView, which reapplies visibility, size, image load, background and button visibility
 * without rebuilding children. A rotate click queues work on a lazily created single-thread
 * executor that rewrites the image file turned 90 degrees, may point the field at the new file,
 * and posts the result back to the ImageView. Static helpers rotate a file by a given angle or by
 * its EXIF orientation.
 */
package app.views;

import androidx.exifinterface.media.ExifInterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;

import app.animation.AnimationFactory;
import layout.LayoutNode;
import app.task.ViewUtils;
import app.task.ImageViewLoadTask;

import threading.NamedThreadFactory;
import threading.UiThreadRunner;

import utils.StringUtils;

import helpers.BitmapLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PictureView extends FrameLayout implements IXoneView, View.OnTouchListener {
  /**
   * Gets click and long-click events when the field declares those callbacks, and is told about
   * every visibility change.
   */
  public WebInteractionListener eventHandler;
  public IXoneObject dataObject;
  public LayoutNode fieldSource;
  /**
   * Read again from fieldSource on each Refresh or createView; it is the key for every
   * FieldPropertyValue lookup and becomes the view's tag.
   */
  public String propName;

  /**
   * Becomes true only as the last step of applyFieldProperties, so Refresh keeps taking the full
   * creation path until one creation has finished.
   */
  public boolean created;
  public boolean hidden;
  /**
   * Starts true in createView and changes only through setExternalEnabled; when false,
   * updateReadOnly forces readOnly on.
   */
  public boolean externalEnabled;
  public boolean readOnly;

  public int minWidth;
  public int minHeight;
  public int maxWidth;
  public int maxHeight;
  /**
   * Holds the maxLength argument; applySize passes it with the resolved width to Utils.percentOf.
   */
  public int widthUnit;
  /**
   * Holds the rows argument, used the same way for the height.
   */
  public int heightUnit;

  public ImageView imageView;
  /**
   * Shown at once when the field is empty, otherwise hidden until a touch brings it back for a
   * while.
   */
  public ViewGroup buttonContainer;
  public ImageButton cameraButton;
  public ImageButton deleteButton;
  public ImageButton rotateButton;
  public ImageButton attachButton;

  public boolean keepAspectRatio;
  public boolean abortOnError;
  public boolean showRotateButton;
  public boolean attachAllowed;
  public boolean analyzeExifMetadata;
  public boolean embed;
  public boolean hideNoPicture;

  /**
   * Made on the first rotate click and reused, so rotations run one after another and off the UI
   * thread.
   */
  public ExecutorService rotateExecutor;

  /**
   * Only the id is set here; children and field state appear once Refresh runs.
   */
  public PictureView(Context context) {
    super(context);
    assignViewId();
  }

  /**
   * Copies the arguments into fields, then, while created is false, builds everything through
   * createView and returns; once created, only updateView runs, which does not rebuild the
   * ImageView or the buttons.
   */
  @Override
  public void Refresh(Context context, AppContext appContext, WebInteractionListener eventHandler, IXoneObject dataObject, LayoutNode fieldSource, Boolean hidden, PropertyDescriptor cssItem, int minWidth, int minHeight, int maxWidth, int maxHeight, int minLength, List fontStyleElements, int maxLength, int rows) {
    this.eventHandler = eventHandler;
    this.dataObject = dataObject;
    this.fieldSource = fieldSource;
    this.propName = fieldSource.getProperty().getName();
    this.readOnly = hidden;
    this.minWidth = minWidth;
    this.minHeight = minHeight;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.widthUnit = maxLength;
    this.heightUnit = rows;

    if (!isCreated()) {
      createView(context, appContext, eventHandler, dataObject, fieldSource, false, false, false, hidden, cssItem, minWidth, minHeight, maxWidth, maxHeight, minLength, fontStyleElements, maxLength, rows);
      return;
    }

    updateView();
  }

  /**
   * Clearing created first means an exception partway through leaves the view marked uncreated, so
   * the next Refresh tries full creation again; externalEnabled is also reset to true here.
   */
  @Override
  public void createView(Context context, AppContext appContext, WebInteractionListener eventHandler, IXoneObject dataObject, LayoutNode fieldSource, Boolean hidden, Boolean hiddenOverride, Boolean watched, Boolean readOnly, PropertyDescriptor cssItem, int minWidth, int minHeight, int maxWidth, int maxHeight, int minLength, List fontStyleElements, int maxLength, int rows) {
    this.created = false;
    this.externalEnabled = true;
    this.eventHandler = eventHandler;
    this.dataObject = dataObject;
    this.fieldSource = fieldSource;
    this.propName = fieldSource.getProperty().getName();
    this.readOnly = readOnly;
    this.minWidth = minWidth;
    this.minHeight = minHeight;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.widthUnit = maxLength;
    this.heightUnit = rows;
    applyFieldProperties();
  }

  @Override
  public String getPropName() {
    return this.propName;
  }

  @Override
  public boolean isCreated() {
    return this.created;
  }

  @Override
  public IXoneObject getDataObject() {
    return this.dataObject;
  }

  /**
   * Always null, since no css item is kept.
   */
  @Override
  public PropertyDescriptor getCssItem() {
    return null;
  }

  public ImageView getImageView() {
    return this.imageView;
  }

  /**
   * The cast is unchecked, so a context that is not the expected activity type fails only where
   * the result is used.
   */
  public <T extends XoneBaseActivity> T getActivity() {
    return (T) getContext();
  }

  private void assignViewId() {
    setId(ResIds.pictureView);
  }

  /**
   * Reads every field property once per creation; the order of the calls below matters.
   */
  private void applyFieldProperties() {
    this.hidden = ViewUtils.isHidden(this.dataObject, this.fieldSource, this.propName);
    // Two parsers are used: StringUtils.parseBoolean with an explicit default of false, and
    // Boolean.parseBoolean, which is true only for "true" in any case and false for null.
    this.keepAspectRatio = StringUtils.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "keep-aspect-ratio"), false);
    this.abortOnError = StringUtils.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "abort-on-error"), false);
    this.showRotateButton = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "rotate-button"));
    this.attachAllowed = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "attach-allowed"));
    this.analyzeExifMetadata = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "analyze-exif-metadata"));
    this.embed = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "embed"));
    this.hideNoPicture = StringUtils.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "hide-no-picture"), false);
    // Runs before createButtons so the buttons are built with the final readOnly flag.
    updateReadOnly();
    ViewUtils.applyMargins(this, this.dataObject, this.propName, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.widthUnit, this.heightUnit);
    // applySize edits getLayoutParams() in place, so layout params must already exist at this
    // point.
    applySize();
    setTag(this.propName);
    // The ImageView is added before the button row; FrameLayout draws later children on top, so
    // the buttons stay above the picture.
    ensureImageView();
    createButtons();
    // startMediaLoad writes to imageView, so ensureImageView must have run first.
    startMediaLoad();
    // With an empty raw value the buttons show right away so a picture can be taken; with a value
    // they stay hidden until touched.
    if (TextUtils.isEmpty(this.dataObject.GetRawStringField(this.propName))) {
      this.buttonContainer.setVisibility(View.VISIBLE);
    } else {
      this.buttonContainer.setVisibility(View.GONE);
    }
    // Both the frame and the image listen for touches; onTouch returns false, so the touch still
    // reaches click handling.
    setOnTouchListener(this);
    this.imageView.setOnTouchListener(this);
    applyBackgroundColor();
    applyVisibility();
    // The handler is attached only when the data object has a callback for that event.
    if (this.dataObject.getEventCallback("onclick", this.propName) != null) {
      setOnClickListener(this.eventHandler);
    }
    if (this.dataObject.getEventCallback("onlongclick", this.propName) != null) {
      setOnLongClickListener(this.eventHandler);
    }
    this.created = true;
  }

  /**
   * A hidden view returns right after applyVisibility, so it keeps its old size and buttons and
   * starts no image load.
   */
  private void updateView() {
    this.hidden = ViewUtils.isHidden(this.dataObject, this.fieldSource, this.propName);
    applyVisibility();
    if (this.hidden) {
      return;
    }
    applySize();
    startMediaLoad();
    applyBackgroundColor();
    updateReadOnly();
    if (this.readOnly) {
      hideButtons();
    } else {
      showButtons();
    }
  }

  /**
   * An absent value falls back to the color int 0, which is fully transparent; frame and image get
   * the same color.
   */
  private void applyBackgroundColor() {
    int bgColor = StringUtils.parseColor(this.dataObject.FieldPropertyValue(this.propName, "bgcolor"), 0);
    setBackgroundColor(bgColor);
    if (this.imageView != null) {
      this.imageView.setBackgroundColor(bgColor);
    }
  }

  /**
   * Each side is resolved against the app's base size and the min and max bounds by Utils.
   */
  private void applySize() {
    int width = Utils.getDimensionPxWithBaseAll(
      getContext(),
      this.dataObject.FieldPropertyValue(this.propName, "width"),
      xoneApp.getInstance().getBaseWidth(),
      this.minWidth,
      this.maxWidth);

    int height = Utils.getDimensionPxWithBaseAll(
      getContext(),
      this.dataObject.FieldPropertyValue(this.propName, "height"),
      xoneApp.getInstance().getBaseHeight(),
      this.minHeight,
      this.maxHeight);

    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    // A negative result falls back to WRAP_CONTENT; zero or more is scaled by Utils.percentOf with
    // the stored unit.
    if (width >= 0) {
      layoutParams.width = Utils.percentOf(width, this.widthUnit);
    } else {
      layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    if (height >= 0) {
      layoutParams.height = Utils.percentOf(height, this.heightUnit);
    } else {
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    setLayoutParams(layoutParams);
  }

  /**
   * The visibility handler is notified on every call, not only when the value changes.
   */
  private void applyVisibility() {
    int visibility = View.VISIBLE;
    if (this.hidden) {
      // Dropping the drawable releases the picture while the view is gone.
      this.imageView.setImageDrawable(null);
      visibility = View.GONE;
    }

    setVisibility(visibility);
    this.eventHandler.notifyVisibilityChanged(getContext(), this, this.dataObject, this.propName, this.hidden, visibility);
  }

  /**
   * Safe to call repeatedly; only the first call adds the image, filling the frame.
   */
  public final void ensureImageView() {
    if (this.imageView == null) {
      this.imageView = new ImageView(getContext());
      addView(this.imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }

  /**
   * Finding an existing container by id makes repeat calls do nothing, so buttons are never
   * rebuilt and later changes to rotate-button or attach-allowed add or remove nothing.
   */
  public final void createButtons() {
    this.buttonContainer = (ViewGroup) findViewById(ResIds.buttonContainer);
    if (this.buttonContainer != null) {
      return;
    }

    // A LinearLayout pinned to the top end corner with a 5 dp margin on every side.
    this.buttonContainer = new LinearLayout(getContext());
    this.buttonContainer.setId(ResIds.buttonContainer);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.END | Gravity.TOP;
    int margin = (int) Utils.dpToPx(getContext(), 5.0F);
    layoutParams.setMargins(margin, margin, margin, margin);
    addView(this.buttonContainer, layoutParams);
    // Camera and delete buttons are always created, taking readOnly as it stands now.
    this.cameraButton = ViewUtils.createButton(this.buttonContainer, getContext(), this.dataObject, this.eventHandler, this.propName, ResIds.cameraButton, ResDrawables.camera, "img-width", "img-height", "img-camera", this.readOnly, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, 34);
    this.deleteButton = ViewUtils.createButton(this.buttonContainer, getContext(), this.dataObject, this.eventHandler, this.propName, ResIds.deleteButton, ResDrawables.delete, "img-width", "img-height", "img-delete", this.readOnly, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, 34);
    // Only the rotate button gets its click listener here, wired to onRotateClicked.
    if (this.showRotateButton) {
      this.rotateButton = ViewUtils.createButton(this.buttonContainer, getContext(), this.dataObject, this.eventHandler, this.propName, ResIds.rotateButton, ResDrawables.rotate, "img-width", "img-height", "img-rotate", this.readOnly, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, 34);
      this.rotateButton.setOnClickListener(this::onRotateClicked);
    }

    if (this.attachAllowed) {
      this.attachButton = ViewUtils.createButton(this.buttonContainer, getContext(), this.dataObject, this.eventHandler, this.propName, ResIds.attachButton, ResDrawables.attach, "img-width", "img-height", "img-rotate", this.readOnly, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, 34);
    }

  }

  /**
   * Sets the placeholder background behind the image, then hands the load to ImageViewLoadTask on
   * the UiThreadRunner executor; every call, including each updateView, starts a new load.
   */
  public final void startMediaLoad() {
    Drawable loadingDrawable = ResourcesCompat.getDrawable(getResources(), ResDrawables.pictureBackground, null);
    this.imageView.setBackground(loadingDrawable);
    // The task gets this view and the field's display flags, with "cache/media" as its last
    // argument.
    ImageViewLoadTask task = new ImageViewLoadTask(this.dataObject, this, this.fieldSource.getProperty().getName(), null, this.hideNoPicture, this.analyzeExifMetadata, this.keepAspectRatio, this.abortOnError, this.embed, "cache/media");
    task.runExecutor(UiThreadRunner.getExecutor());
  }

  /**
   * Can only switch readOnly on: once true it stays so until Refresh or createView stores a new
   * value.
   */
  public final void updateReadOnly() {
    if (!this.readOnly) {
      this.readOnly = !this.externalEnabled;
    }

    // The data object's own disabled state is checked only if externalEnabled did not already
    // force read-only.
    if (!this.readOnly) {
      this.readOnly = ViewUtils.isDisabled(this.dataObject, this.fieldSource, this.propName);
    }
  }

  public final void showButtons() {

    if (this.cameraButton != null) {
      this.cameraButton.setVisibility(View.VISIBLE);
    }

    if (this.deleteButton != null) {
      this.deleteButton.setVisibility(View.VISIBLE);
    }

    if (this.rotateButton != null) {
      this.rotateButton.setVisibility(View.VISIBLE);
    }

    if (this.attachButton != null) {
      this.attachButton.setVisibility(View.VISIBLE);
    }
  }

  public final void hideButtons() {

    if (this.cameraButton != null) {
      this.cameraButton.setVisibility(View.GONE);
    }

    if (this.deleteButton != null) {
      this.deleteButton.setVisibility(View.GONE);
    }

    if (this.rotateButton != null) {
      this.rotateButton.setVisibility(View.GONE);
    }

    if (this.attachButton != null) {
      this.attachButton.setVisibility(View.GONE);
    }
  }

  /**
   * Each click queues one more 90 degree turn; since each turn reads the field's current file, two
   * quick clicks normally give 180 degrees.
   */
  public final void onRotateClicked(View view) {
    if (this.rotateExecutor == null) {
      this.rotateExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("RotateButtonThread"));
    }

    this.rotateExecutor.submit(this::rotateAndShowPreview);
  }

  /**
   * Runs on the rotate thread; the drawable, possibly null, reaches the ImageView through post
   * because views may only be touched on the UI thread.
   */
  public final Object rotateAndShowPreview() {
    try {
      Drawable drawable = loadRotatedDrawable(90);
      // A null drawable leaves the image empty.
      this.imageView.post(() -> this.setPreviewDrawable(drawable));
      return null;
    } catch (Exception e) {
      reportError(e);
      return null;
    }
  }

  public final void setPreviewDrawable(Drawable drawable) {
    this.imageView.setImageDrawable(null);
    this.imageView.setImageDrawable(drawable);
  }

  /**
   * Errors go to the host activity's handleError when there is one, otherwise they are printed.
   */
  public void reportError(Exception exception) {
    XoneBaseActivity activity = getActivity();
    if (activity != null) {
      activity.handleError(exception);
    } else {
      exception.printStackTrace();
    }
  }

  /**
   * Returns null without writing when the resolved path is empty or not an existing regular file,
   * or when decoding, rotating or writing fails. The format comes from the source file, and the
   * output sits beside it: "photos/a.jpeg" read as JPEG is written to "photos/a.jpg", while
   * "photos/a.jpg" is overwritten in place.
   */
  public Drawable loadRotatedDrawable(int degrees) {
    String rawPath = this.dataObject.GetRawStringField(this.propName);
    xoneApp context = xoneApp.getInstance();
    rawPath = Utils.resolvePath(context, context.getAppName(), context.getAppPath(), rawPath, false, 1);
    if (TextUtils.isEmpty(rawPath)) {
      return null;
    }

    File imageFile = new File(rawPath);
    if (!imageFile.exists()) {
      return null;
    }

    if (!imageFile.isFile()) {
      return null;
    }

    Bitmap.CompressFormat format = BitmapLoader.getCompressFormat(imageFile);
    String outputPath = buildOutputPath(rawPath, format);
    File outputFile = new File(outputPath);

    Bitmap sourceBitmap = null;
    Bitmap rotatedBitmap = null;
    FileOutputStream outputStream = null;
    try {
      // decodeFile gives null for data it cannot read; getWidth then throws and the catch returns
      // null.
      sourceBitmap = BitmapFactory.decodeFile(rawPath);
      Matrix matrix = new Matrix();
      matrix.postRotate(degrees);
      // A 90 degree turn swaps the sides, so a 4000x3000 bitmap becomes 3000x4000; true turns on
      // filtering.
      rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
      outputStream = new FileOutputStream(outputFile);
      // Quality 100 is the highest setting; PNG ignores it.
      rotatedBitmap.compress(format, 100, outputStream);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      // Runs on success and failure alike, so both bitmaps are recycled and the stream closed
      // before the drawable is built from the file.
      BitmapLoader.recycle(sourceBitmap, rotatedBitmap);
      Utils.closeQuietly(outputStream);
    }

    // The field is re-read after the slow write. When it still names the source and the output
    // file has another name, it is set to the output file, written as the field wrote the source.
    // A field changed meanwhile, or a null resolution, is left untouched.
    String currentRawPath = this.dataObject.GetRawStringField(this.propName);
    String currentResolvedPath = Utils.resolvePath(context, context.getAppName(), context.getAppPath(), currentRawPath, false, 1);
    if ((currentResolvedPath != null) && (currentResolvedPath.compareTo(rawPath) == 0) && (outputPath.compareTo(rawPath) != 0)) {
      this.dataObject.SetPropertyValue(this.propName, buildOutputPath(currentRawPath, format));
    }

    // Decodes the written file again; createFromPath yields null if that fails.
    return Drawable.createFromPath(outputFile.getAbsolutePath());
  }

  /**
   * Swaps the text after the last "." for the extension of the given format.
   */
  public final String buildOutputPath(String rawPath, Bitmap.CompressFormat format) {
    // The path must contain a "."; without one lastIndexOf gives -1 and substring throws.
    String basePath = rawPath.substring(0, rawPath.lastIndexOf("."));
    if (format == Bitmap.CompressFormat.JPEG) {
      return basePath + ".jpg";
    }

    if (format == Bitmap.CompressFormat.PNG) {
      return basePath + ".png";
    }

    // Any format not matched above or here falls back to ".png".
    if (supportsWebp(format)) {
      return basePath + ".webp";
    }

    return basePath + ".png";
  }

  /**
   * From API level R on, WEBP_LOSSY and WEBP_LOSSLESS count as WebP too; plain WEBP counts on
   * every level.
   */
  public final boolean supportsWebp(Bitmap.CompressFormat format) {
    if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && ((format == Bitmap.CompressFormat.WEBP_LOSSLESS) || (format == Bitmap.CompressFormat.WEBP_LOSSY))) {
      return true;
    }

    return (format == Bitmap.CompressFormat.WEBP);
  }

  /**
   * The output format follows the output file, and errors are not caught, so they reach the caller
   * after cleanup. The input is fully decoded before the output stream opens, so input and output
   * may be the same file.
   */
  public static void rotateImage(File inputFile, File outputFile, int angle) throws FileNotFoundException {
    // Only -1 is rejected; any other angle, 0 included, is applied.
    if (angle == -1) {
      throw new IllegalArgumentException("Rotate(): Empty degrees parameter");
    }

    Bitmap bitmap = null;
    Bitmap rotatedBitmap = null;
    Bitmap.CompressFormat format = BitmapLoader.getCompressFormat(outputFile);
    FileOutputStream outputStream = null;
    try {
      bitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
      Matrix matrix = new Matrix();
      matrix.postRotate(angle);
      rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      outputStream = new FileOutputStream(outputFile);
      rotatedBitmap.compress(format, 100, outputStream);
    } finally {
      BitmapLoader.recycle(bitmap, rotatedBitmap);
      Utils.closeQuietly(outputStream);
    }
  }

  /**
   * Returns true only when a rotation was written. After writing, the input's metadata is copied
   * to the output and its orientation reset to normal, so viewers do not turn the image a second
   * time.
   */
  public static boolean autoRotateImage(File inputFile, File outputFile) throws IOException {
    ExifInterface exifAttributes = new ExifInterface(inputFile.getAbsolutePath());
    // -1 stands for a file with no orientation tag.
    int orientation = exifAttributes.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
    boolean rotated = false;

    switch (orientation) {
      // Missing, undefined, normal and mirrored orientations are left as they are
      case -1:
      case ExifInterface.ORIENTATION_UNDEFINED:
      case ExifInterface.ORIENTATION_NORMAL:
      case 2:
      case 4:
      case 5:
      case 7:
        break;

      // The image is upside down.
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotateImage(inputFile, outputFile, 180);
        rotated = true;
      break;

      // A 90 degree clockwise turn.
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotateImage(inputFile, outputFile, 90);
        rotated = true;
      break;

      // Tag value 8: a 270 degree turn, the same as 90 degrees counter-clockwise.
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotateImage(inputFile, outputFile, 270);
        rotated = true;
      break;

      // Values outside 0 to 8, for example 9, throw instead of being ignored.
      default:
        throw new IllegalArgumentException("Unknown EXIF orientation attribute value: " + orientation);
    }

    if (rotated) {
      // Bitmap.compress writes no EXIF data, so the metadata must be copied from the input
      // separately.
      ExifInterface targetExifAttributes = ImageDrawing.copyExifMetadata(inputFile, outputFile);
      targetExifAttributes.resetOrientation();
      targetExifAttributes.saveAttributes();
    }

    return rotated;
  }

  // Shows the buttons on touch and fades them out again after a delay
  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // Acts only while the row is hidden, so one hide is scheduled per showing; when the field is
    // empty the row is already visible and stays so.
    if (this.buttonContainer.getVisibility() == View.GONE) {
      Animation animation = AnimationFactory.createAnimation(getContext(), "##ALPHA_IN##", 300);
      this.buttonContainer.setAnimation(animation);
      this.buttonContainer.setVisibility(View.VISIBLE);
      Animation hideAnimation = AnimationFactory.createAnimation(this.buttonContainer.getContext(), "##ALPHA_OUT##", 1000);
      // The row hides again 2000 ms after the touch that showed it.
      postDelayed(() -> this.hideOverlay(hideAnimation), 2000);
    }

    return false;
  }

  /**
   * Attaches the fade-out animation, then hides the row.
   */
  public final void hideOverlay(Animation hideAnimation) {
    this.buttonContainer.setAnimation(hideAnimation);
    this.buttonContainer.setVisibility(View.GONE);
  }

  /**
   * Only stored here; it takes effect the next time updateReadOnly runs.
   */
  @Override
  public void setExternalEnabled(boolean externalEnabled) {
    this.externalEnabled = externalEnabled;
  }
}
