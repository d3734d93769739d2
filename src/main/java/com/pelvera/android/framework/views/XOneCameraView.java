/*
 * Hosts a camera preview inside a FrameLayout for one data-bound form field, and picks one of
 * three backends from the field's "camera-api" property: a LegacyCamera widget in camera1 or
 * camera2 mode ("v1" or "v2"), or a CameraX PreviewView driven by a LifecycleCameraController
 * ("camerax"). createView reads the field properties into fields and builds the child views.
 * Refresh later re-reads them and rebuilds the preview only when the backend changes.
 * Script-callable methods take photos and videos and control zoom, focus, flash and camera
 * switching; results are written back to the field and handed to script callbacks on one
 * background executor. Frames from either backend go to a ZXing or ML Kit decoder, and each newly
 * accepted code fires "oncodescanned", while zoom, exposure and flash are kept as data-object
 * variables so restoreCameraState can reapply them after a restart.
 */
package com.pelvera.android.framework.views;

import activitysupport.AppContext;
import activitysupport.ErrorInfo;
import activitysupport.ErrorReporter;
import activitysupport.MlManager;
import activitysupport.PropertyDescriptor;
import activitysupport.SecureDestroyable;
import activitysupport.Tag2;
import activitysupport.WebInteractionListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.camera.core.ImageProxy;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.aztec.AztecReader;
import app.barcode.BarcodeScanner;
import app.barcode.BarcodeScannerOptions;
import app.barcode.BarcodeScanning;
import app.camera.impl.CameraControlCompat;
import app.camera.impl.CameraInfoImpl;
import app.data.KeyValue;
import app.dynamicmodule.DynamicModuleLoader;
import app.events.BindingList;
import app.permissions.PermissionRequest;
import app.permissions.PermissionRequestHandler;
import app.permissions.PermissionsManager;
import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;
import app.task.ViewUtils;
import app.ui.callbacks.DelegatingListener;
import app.views.CameraViewListener;
import app.views.PlaceholderView;
import app.voice.OrientationTracker;

import androidx.camera.view.video.AudioConfig;

import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEReader;

import barcodes.Barcode;

import androidx.core.util.Consumer;

import androidx.camera.view.CameraController;
import androidx.camera.view.LifecycleCameraController;

import camerautils.CameraHelper;

import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DisplayOrientedMeteringPointFactory;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.ZoomState;

import capture.ImageErrorCallback;
import capture.ImageSavedCallback;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnCameraClosed;
import com.pelvera.android.script.events.EventOnCameraOpened;
import com.pelvera.android.script.events.EventOnCodeScanned;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import com.google.zxing.common.HybridBinarizer;

import util.JsonUtils;
import utils.NumberUtils;
import utils.StringUtils;

import config.ConfigSource;

import com.google.zxing.datamatrix.DataMatrixReader;

import exceptions.ScriptAbortException;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;

import helpers.BitmapLoader;
import errors.ExceptionWrapper;
import helpers.ReflectionUtils;
import resources.StringResources;

import images.InputImage;

import layout.LayoutNode;

import legacycamera.LegacyCamera;

import com.google.zxing.pdf417.PDF417Reader;

import pictures.PictureRequest;

import com.google.zxing.qrcode.QRCodeReader;

import scanning.ScanResult;

import com.google.android.gms.tasks.Tasks;

import threading.NamedThreadFactory;
import threading.UiThreadRunner;

import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoRecordEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

@ScriptAllowed
@SuppressLint({"UnsafeOptInUsageError", "NewApi", "InlinedApi"})
public final class XOneCameraView extends FrameLayout
        implements IXoneView, LifecycleEventObserver, LegacyCamera.Listener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener {
    // Script object captured by getSelfObject just before a capture or recording starts;
    // callScript later installs it as "self" in the callback's scope while the callback runs.
    public IXoneObject selfObject;
    public LegacyCamera legacyCamera;
    public PreviewView cameraXView;
    public LifecycleCameraController cameraXController;
    public AppCompatImageView photoPreview;
    public VideoView videoPreview;
    public MediaController videoController;
    public AppCompatImageView imageOverlayView;
    public File targetPhoto;
    public File targetVideo;
    // Script function taken from the "onFinished" key of TakePicture's config. onPictureTaken and
    // handlePickedPhotoUri return before saving anything when this is null.
    public Object photoCallback;
    public Object videoCallback;
    // Created lazily by getExecutor as a single named thread. Legacy frame decoding, CameraX
    // analysis, photo saving, video notifications and CameraX recording events all queue on it, so
    // they run one at a time.
    public ExecutorService executor;
    // Pending photo save. A new picture result is dropped while this future is still running.
    public Future photoFuture;
    public Future videoFuture;
    public String cameraApi;
    public String cameraFacing;
    public String codeType;
    public Reader barcodeReader;
    // Set only by onPreviewFrame for legacy frames, but scanCameraXFrame also checks it, so a
    // CameraX frame is dropped while a legacy decode is still running.
    public Future barcodeFuture;
    public int photoWidth;
    public int photoHeight;
    // Codes that the oncodescanned handler accepted. fireCodeScanned skips values already listed.
    // It is created lazily as a CopyOnWriteArrayList, so writes from the executor and reads from
    // script calls can overlap without locking.
    public List scannedCodes;
    // Its value is the Recording returned by takeVideoCameraX. stopRecording blocks on get() until
    // the UI-thread start has finished.
    public Future recordingFuture;
    public Uri imageOverlayUri;
    public int currentDeviceOrientation;
    // Highest zoom reported by the open camera, as read by refreshMaxZoom. It stays 0 until then,
    // and onScale only changes the zoom once it is above 1.
    public float maxZoom;
    // paused, resumed and destroyed are set together by onStateChanged, so at most one of them is
    // true; most script methods return early while paused is set.
    public boolean paused;
    public boolean resumed;
    public boolean destroyed;
    public boolean touchToFocusEnabled;
    public boolean pinchToZoomEnabled;
    public boolean mlKitEnabled;
    public boolean autoFocusEnabled;
    public boolean keepPreviewAspect;
    public String mlModelFile;
    public String mlClassesFile;
    public int mlInputSize;
    public boolean mlQuantized;
    public boolean mlUseGpu;
    public boolean mlUseNnapi;
    public boolean mlUseXnnpack;
    public boolean mlUseYoloV5;
    public int mlThreads;
    public List mlFilterIndexes;
    public double mlMinConfidence;
    public String classId;
    public PlaceholderView placeholderView;
    public String defaultCameraApiOverride;
    // Target size for the CameraX analysis use case. Properties default it to 1024x768, while
    // loadMlModel defaults it to 0, and setupBarcodeAnalysis skips the target size unless both
    // values are positive.
    public int analysisWidth;
    public int analysisHeight;
    public final OrientationTracker orientationListener;
    // Field initializers run after super(context), so getContext() is already valid when these
    // detectors are built.
    public final GestureDetector gestureDetector = getNewGestureDetector();
    public final ScaleGestureDetector scaleDetector = getNewScaleGestureDetector();
    public float pinchScale = 1.0F;
    // Zoom last applied to the cameras as a 0..1 fraction. setZoomPercent skips the camera call
    // when the new fraction equals this one.
    public float zoomFraction;
    public int layoutWidth;
    public int layoutHeight;
    public int widthBound;
    public int heightBound;
    // The iArrows and iLabels arguments of createView and Refresh land here; getWidthValue and
    // getHeightValue pass them to Utils.scaleDimension.
    public int widthPercentBase;
    public int heightPercentBase;
    public IXoneObject dataObject;
    public String propertyName;
    public LayoutNode cssItem;
    // Becomes true only at the end of applyCameraSettings. While false, Refresh routes to
    // createView instead of refreshCameraConfig.
    public boolean created;
    // Pixel size, or MATCH_PARENT or WRAP_CONTENT, resolved from the field's width and height. It
    // is used for this view's layout params and for the photo and video preview children.
    public int resolvedWidth;
    public int resolvedHeight;

    // Both constructors only set a transparent background and create the orientation tracker; no
    // camera or child view exists until createView runs.
    public XOneCameraView(Context context) {
        super(context);
        orientationListener = new OrientationTracker(context, this);
        setupTransparentBackground();
    }

    public XOneCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        orientationListener = new OrientationTracker(context, this);
        setupTransparentBackground();
    }

    @Override
    public void Refresh(Context oContext, AppContext app, WebInteractionListener listener, IXoneObject oDataObject, LayoutNode cssItem, Boolean bIsFreeThread, PropertyDescriptor oLayoutItem, int iLayoutWidth, int iLayoutHeight, int iLayoutWidthSpec, int iLayoutHeightSpec, int iTextSize, List lTemplates, int iArrows, int iLabels) {
        // The first call builds everything through createView with the unusable, distinct and
        // force-dimension flags false. Later calls only refresh the stored layout inputs and
        // reconcile the camera.
        if (!isCreated()) {
            createView(oContext, app, listener, oDataObject, cssItem, false, false, false, bIsFreeThread, oLayoutItem, iLayoutWidth, iLayoutHeight, iLayoutWidthSpec, iLayoutHeightSpec, iTextSize, lTemplates, iArrows, iLabels);
            return;
        }

        dataObject = oDataObject;
        this.cssItem = cssItem;
        layoutWidth = iLayoutWidth;
        layoutHeight = iLayoutHeight;
        widthBound = iLayoutWidthSpec;
        heightBound = iLayoutHeightSpec;
        widthPercentBase = iArrows;
        heightPercentBase = iLabels;

        // refreshCameraConfig re-reads the properties and rebuilds the preview only if the camera
        // API changed.
        refreshCameraConfig();
    }

    @Override
    public void createView(Context oContext, AppContext app, WebInteractionListener listener, IXoneObject oDataObject, LayoutNode cssItem, Boolean bIsUnusable, Boolean bIsDistinct, Boolean bForceDimensions, Boolean bIsFreeThread, PropertyDescriptor oLayoutItem, int iLayoutWidth, int iLayoutHeight, int iLayoutWidthSpec, int iLayoutHeightSpec, int iTextSize, List lTemplates, int iArrows, int iLabels) {
        // Reset first, so that if applyCameraSettings throws or returns early on a hidden item,
        // created stays false and the next Refresh retries createView.
        created = false;

        dataObject = oDataObject;
        this.cssItem = cssItem;
        layoutWidth = iLayoutWidth;
        layoutHeight = iLayoutHeight;
        widthBound = iLayoutWidthSpec;
        heightBound = iLayoutHeightSpec;
        widthPercentBase = iArrows;
        heightPercentBase = iLabels;

        // An empty id is replaced by a single space. TextUtils.isEmpty(" ") is false, so the
        // attribute getters still query the data object instead of returning their defaults.
        propertyName = getCssItemId(cssItem);
        if (TextUtils.isEmpty(propertyName))
            propertyName = " ";

        applyCameraSettings();
    }

    // Returns "" for a null node, a node without a config source, or an empty name; otherwise it
    // returns the config source's name.
    public static String getCssItemId(LayoutNode cssNode) {
        if (cssNode == null)
            return "";

        ConfigSource cssItem = cssNode.getConfigSource();

        if (cssItem == null)
            return "";

        String id = cssItem.getName();

        if (TextUtils.isEmpty(id))
            return "";

        return id;
    }

    private void setupTransparentBackground() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public final void applyCameraSettings() {
        // A hidden item gets no camera or child views at all; created stays false, so a later
        // Refresh will attempt the full creation again.
        if ((cssItem != null) && cssItem.isHidden()) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        // Layout properties are applied before the resolved sizes are read, and those sizes are
        // then used both for this view's params and for the preview children built below.
        ViewUtils.applyLayoutProperties(this, dataObject, propertyName, layoutWidth, layoutHeight, widthBound, heightBound, widthPercentBase, heightPercentBase);
        resolvedWidth = getWidthValue();
        resolvedHeight = getHeightValue();

        // classId must be read before getCameraApi, because getCameraApi checks isVaxtorOcr, which
        // reads classId and can force the "camerax" backend.
        classId = dataObject.FieldPropertyValue(propertyName, "classid");
        cameraApi = getCameraApi();
        cameraFacing = getStringAttr("camera", "back");
        codeType = getStringAttr("code-type", "");
        imageOverlayUri = getImageOverlayValue();
        touchToFocusEnabled = getBooleanAttr("touch-to-focus", true);
        pinchToZoomEnabled = getBooleanAttr("pinch-to-zoom", true);
        // The first of the two keys that holds a non-empty value decides; if neither is set, ML
        // Kit decoding is used.
        mlKitEnabled = getBooleanAttrAny(true, "use-mlkit", "use-firebase");
        autoFocusEnabled = getBooleanAttr("autofocus", true);
        keepPreviewAspect = getBooleanAttr("keep-preview-aspect-ratio", false);

        boolean bUseViewFinder = getBooleanAttr("use-viewfinder", false);

        mlModelFile = getStringAttr("ml-model", "");
        mlClassesFile = getStringAttr("ml-classes", "");
        mlInputSize = getIntAttr("ml-input-size", 0);
        mlQuantized = getBooleanAttr("ml-model-quantized", true);
        mlUseGpu = getBooleanAttr("ml-use-gpu", false);
        mlUseNnapi = getBooleanAttr("ml-use-nnapi", false);
        mlUseXnnpack = getBooleanAttr("ml-use-xnnpack", false);
        mlUseYoloV5 = getBooleanAttr("ml-use-yolo-v5", false);
        mlThreads = getIntAttr("ml-threads", 4);
        mlFilterIndexes = getIntListAttr("ml-filter-indexes", new ArrayList<>());
        mlMinConfidence = getDoubleAttr("ml-filter-min-confidence", 0.0d);

        analysisWidth = getIntAttr("analysis-width", 1024);
        analysisHeight = getIntAttr("analysis-height", 768);

        // getLayoutParams is null before the view is attached to a parent, so a WRAP_CONTENT pair
        // is made only to carry the resolved width and height.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.width = resolvedWidth;
        lp.height = resolvedHeight;

        setLayoutParams(lp);

        setTag(propertyName);

        // getCameraApi falls back to getDefaultCameraApi, so an empty result here means the
        // property and the default both yielded nothing.
        if (TextUtils.isEmpty(cameraApi))
            throw new IllegalArgumentException("Please specify a camera API");

        // releaseViews returns the child index of the removed preview, or -1 when there was none;
        // addView with -1 appends, so a first build adds the children at the end.
        startCameraView(releaseViews());
        loadOverlayImage();

        // When the field already names an existing file, that photo or video is shown instead of
        // opening the camera. The post defers the display until the view has gone through layout.
        File valueFile = getValueAsFile();
        if (valueFile != null) {
            post(() -> showValueFile(valueFile));
        } else {
            // Outside CameraActivity the permission check opens the camera, either at once or
            // after the user grants CAMERA.
            if (!isInCameraActivity())
                checkCameraPermission();
        }

        // ML detection needs a model file, a classes file and a CameraX preview;
        // hasModelAndPreview is false for the legacy backends.
        if (hasModelAndPreview()) {
            initMlManager();
            createPlaceholderViewInternal();
        }

        // The viewfinder layout is inflated into this FrameLayout after the preview and overlay,
        // so its views are drawn on top of them.
        if (bUseViewFinder)
            inflateOverlayLayout();

        // A non-empty classId enables frame analysis even without an oncodescanned handler. The
        // OCR plugin check runs first and throws when the plugin class is absent.
        if (!TextUtils.isEmpty(classId)) {
            checkVaxtorOcr();
            setupBarcodeAnalysis();
        }

        BindingList events = dataObject.getEventCallback("oncodescanned", propertyName);
        if (events != null)
            setupBarcodeAnalysis();

        // The cast requires the context to be a LifecycleOwner. Binding last means the controller
        // starts with the analysis analyzer and use cases already configured.
        if (cameraXController != null)
            cameraXController.bindToLifecycle((LifecycleOwner) getContext());

        created = true;
    }

    // The check matches CameraActivity itself or any subclass of it.
    public final boolean isInCameraActivity() {
        return getContext() instanceof CameraActivity;
    }

    public final void refreshCameraConfig() {
        // Hiding releases the camera through a posted releaseCamera but keeps the views, so
        // showing the item again only needs the permission check below to restart it.
        if ((cssItem != null) && cssItem.isHidden()) {
            setVisibility(View.GONE);
            releaseCameraRestart();
            return;
        }

        String sNewApi = getCameraApi();

        cameraFacing = getStringAttr("camera", "back");
        codeType = getStringValue("code-type");
        imageOverlayUri = getImageOverlayValue();

        // Only an API change rebuilds the preview. barcodeReader and the initial facing are set
        // while the preview is built, so on this path a changed "camera" or "code-type" property
        // reaches only the stored fields.
        if (!TextUtils.equals(cameraApi, sNewApi)) {
            cameraApi = sNewApi;

            int iIndex = releaseViews();
            startCameraView(iIndex);

            if (!TextUtils.isEmpty(classId) || (dataObject.getEventCallback("oncodescanned", propertyName) != null))
                setupBarcodeAnalysis();

            if (cameraXController != null)
                cameraXController.bindToLifecycle((LifecycleOwner) getContext());
        }

        setVisibility(View.VISIBLE);

        loadOverlayImage();

        ViewUtils.applyLayoutProperties(this, dataObject, propertyName, layoutWidth, layoutHeight, widthBound, heightBound, widthPercentBase, heightPercentBase);
        resolvedWidth = getWidthValue();
        resolvedHeight = getHeightValue();

        // created is only true after applyCameraSettings has set layout params, so lp is expected
        // to be non-null on this path.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = resolvedWidth;
        lp.height = resolvedHeight;

        setLayoutParams(lp);

        File valueFile = getValueAsFile();
        if (valueFile != null) {
            // showCapturedMedia posts itself to the UI thread when needed and does nothing if the
            // preview children are missing or the file is gone.
            showCapturedMedia(valueFile);
        } else {
            checkCameraPermission();
        }
    }

    // Does nothing until createImageOverlay has made the overlay view; a null imageOverlayUri
    // clears the image.
    public final void loadOverlayImage() {
        if (imageOverlayView == null)
            return;

        imageOverlayView.setImageURI(imageOverlayUri);
    }

    public final void createCameraApi(String cameraApi, int iIndex) {
        // "v1" and "v2" share the LegacyCamera widget and differ only in the setUseCamera1Api
        // flag; "camerax" builds a PreviewView with a lifecycle-bound controller; any other value
        // throws.
        switch (cameraApi) {
            case "v1":
                legacyCamera = new LegacyCamera(getContext());
                legacyCamera.setUseCamera1Api(true);
                setupLegacyCamera(iIndex, cameraFacing);
                break;

            case "v2": {
                legacyCamera = new LegacyCamera(getContext());
                legacyCamera.setUseCamera1Api(false);
                setupLegacyCamera(iIndex, cameraFacing);
                break;
            }

            case "camerax":
                cameraXView = new PreviewView(getContext());
                imageOverlayView = new AppCompatImageView(getContext());
                cameraXController = new LifecycleCameraController(getContext());
                setupPreviewView(iIndex);
                break;

            default:
                throw new UnsupportedOperationException("Invalid camera API " + cameraApi);
        }

        // Only the legacy widget needs scanning switched on here; the CameraX path gets its
        // analyzer from setupBarcodeAnalysis. Off the UI thread the switch is posted to the camera
        // view's queue.
        BindingList events = dataObject.getEventCallback("oncodescanned", propertyName);
        if ((legacyCamera != null) && (events != null)) {
            if (Utils.isUiThread()) {
                legacyCamera.setScanning(true);
            } else {
                legacyCamera.post(() -> startScanning());
            }
        }
    }

    public final void createImageOverlay() {
        // The overlay fills the whole view and is stretched with FIT_XY. startCameraView adds it
        // last, so it is drawn above the camera preview.
        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        imageOverlayView = new AppCompatImageView(getContext());
        imageOverlayView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageOverlayView, overlayLp);
    }

    public final void inflateOverlayLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.camera_viewfinder, this);
    }

    public final void startScanning() {
        legacyCamera.setScanning(true);
    }

    // Returns null when the "image-overlay" property is empty; otherwise the name is resolved to a
    // file under the app path and turned into a file URI.
    private Uri getImageOverlayValue() {
        String overlayUri = getStringValue("image-overlay");
        if (TextUtils.isEmpty(overlayUri))
            return null;

        xoneApp app = xoneApp.getInstance();
        return Uri.fromFile(Utils.getAppFile(app.getAppPath(), app.getAppName(), overlayUri));
    }

    // Does nothing until both preview children exist; otherwise showCameraViews runs on the UI
    // thread, directly or posted.
    public void showCameraViewsSafely() {
        if ((photoPreview == null) || (videoPreview == null))
            return;

        if (Utils.isUiThread())
            showCameraViews();
        else
            post(this::showCameraViews);
    }

    // Undoes displayMediaPreview: it hides the photo and video previews and shows the overlay and
    // whichever camera preview exists.
    public void showCameraViews() {
        if (photoPreview != null)
            photoPreview.setVisibility(View.GONE);

        if (videoPreview != null)
            videoPreview.setVisibility(View.GONE);

        if (imageOverlayView != null)
            imageOverlayView.setVisibility(View.VISIBLE);

        if (legacyCamera != null)
            legacyCamera.setVisibility(View.VISIBLE);

        if (cameraXView != null)
            cameraXView.setVisibility(View.VISIBLE);
    }

    public void showCapturedMedia(final File resultFile) {
        // Returns without effect for a missing file or before the preview children exist; view
        // changes are made on the UI thread only.
        if ((photoPreview == null) || (videoPreview == null) || (resultFile == null) || !resultFile.exists())
            return;

        if (Utils.isUiThread())
            displayMediaPreview(resultFile);
        else
            post(() -> showPreviewFile(resultFile));
    }

    // Reads the raw field value as a file name under the app files folder. It returns null when
    // the name is empty, resolves to nothing, or the path is not an existing regular file.
    private File getValueAsFile() {
        if ((dataObject == null) || TextUtils.isEmpty(propertyName))
            return null;

        AppContext app = getApp();
        String fileName = dataObject.GetRawStringField(propertyName);

        if (TextUtils.isEmpty(fileName))
            return null;

        String filePath = Utils.getAppFilePath(app.getAppFilesPath(), app.getAppName(), fileName);
        if (TextUtils.isEmpty(filePath))
            return null;

        File file = new File(filePath);
        if (!file.exists() || !file.isFile())
            return null;

        return file;
    }

    public final void showValueFile(File file) {
        showCapturedMedia(file);
    }

    public final void showPreviewFile(File resultFile) {
        displayMediaPreview(resultFile);
    }

    public final void setupPreviewView(int iIndex) {
        // The reader is rebuilt from codeType even when the CameraX views are missing.
        // decodeZxingBytes uses it, and a null reader makes that method return null.
        barcodeReader = createBarcodeReader(codeType);

        if ((cameraXView == null) || (cameraXController == null))
            return;

        if (TextUtils.isEmpty(cameraFacing))
            cameraFacing = "back";

        CameraSelector facing = facingFromName(cameraFacing);
        cameraXController.setCameraSelector(facing);
        // Starts with only image capture enabled (use case 1, the same value that
        // isImageCaptureEnabled reports in updateUseCases); setupBarcodeAnalysis or
        // takeVideoCameraX replace it later.
        cameraXController.setEnabledUseCases(1);

        cameraXController.setPinchToZoomEnabled(pinchToZoomEnabled);
        cameraXController.setTapToFocusEnabled(touchToFocusEnabled);

        cameraXView.setBackgroundResource(0);
        cameraXView.setController(cameraXController);

        // FIT_CENTER shows the whole frame letterboxed, and it is chosen when the aspect property
        // is set or the view is hosted in CameraActivity; otherwise PreviewView keeps its default
        // scale type.
        if (keepPreviewAspect || isInCameraActivity())
            cameraXView.setScaleType(PreviewView.ScaleType.FIT_CENTER);

        LayoutParams previewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The preview is inserted at the index freed by releaseViews, so a rebuilt preview takes
        // the slot of the one it replaces.
        addView(cameraXView, iIndex, previewLp);
    }

    public final void setupLegacyCamera(int iIndex, String cameraFacing) {
        barcodeReader = createBarcodeReader(codeType);
        if (legacyCamera == null)
            return;

        if (TextUtils.isEmpty(cameraFacing))
            cameraFacing = "back";

        // A facing value other than "back" or "front" leaves the widget's facing unchanged.
        switch (cameraFacing) {
            case "back":
                legacyCamera.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                break;

            case "front":
                legacyCamera.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                break;
        }

        LayoutParams previewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(legacyCamera, iIndex, previewLp);

        if (autoFocusEnabled)
            legacyCamera.setAutoFocus(true);

        // Registering this view as listener routes frames, pictures, videos and open or close
        // notifications to the LegacyCamera.Listener methods below.
        legacyCamera.addListener(this);
    }

    // Both previews start hidden and are sized to the resolved field size. The video preview is
    // centered and gets an anchored MediaController for playback controls.
    public final void createVideoViews(int iIndex) {
        photoPreview = new AppCompatImageView(getContext());
        photoPreview.setVisibility(View.GONE);
        LayoutParams photoLp = new LayoutParams(resolvedWidth, resolvedHeight);

        addView(photoPreview, iIndex, photoLp);

        videoPreview = new VideoView(getContext());
        videoPreview.setOnErrorListener((mp, nWhat, nExtra) -> onVideoError(mp, nWhat, nExtra));
        videoPreview.setVisibility(View.GONE);

        videoController = new MediaController(getContext());
        videoController.setAnchorView(videoPreview);

        videoPreview.setMediaController(videoController);

        LayoutParams videoLp = new LayoutParams(resolvedWidth, resolvedHeight);
        videoLp.gravity = Gravity.CENTER;

        addView(videoPreview, iIndex, videoLp);
    }

    // The legacy widget is stopped before removal and the CameraX controller is released through
    // CameraHelper. Only one camera preview exists at a time, so the first one found supplies the
    // returned index; -1 means no preview was present.
    public final int releaseViews() {
        if (imageOverlayView != null) {
            removeView(imageOverlayView);
            imageOverlayView = null;
        }

        if (photoPreview != null) {
            removeView(photoPreview);
            photoPreview = null;
        }

        if (videoPreview != null) {
            removeView(videoPreview);
            videoPreview = null;
        }

        if (videoController != null) {
            removeView(videoController);
            videoController = null;
        }

        if (cameraXController != null) {
            CameraHelper.releaseController(cameraXController);
            cameraXController = null;
        }

        if (legacyCamera != null) {
            legacyCamera.stop();
            int index = indexOfChild(legacyCamera);
            removeViewAt(index);
            legacyCamera = null;
            return index;
        }

        if (cameraXView != null) {
            int index = indexOfChild(cameraXView);
            removeViewAt(index);
            cameraXView = null;
            return index;
        }

        return -1;
    }

    // Any value other than "front", including unknown names, selects the default back camera, so
    // the CameraX path never rejects a facing name the way setFacingOnCameras does.
    public static CameraSelector facingFromName(String facing) {
        switch (facing) {
            case "front":
                return CameraSelector.DEFAULT_FRONT_CAMERA;

            case "back":
                return CameraSelector.DEFAULT_BACK_CAMERA;

            default:
                return CameraSelector.DEFAULT_BACK_CAMERA;
        }
    }

    public final void checkVaxtorOcr() {
        if (TextUtils.isEmpty(classId))
            return;

        // Only this one classId (compared case-insensitively) needs the OCR plugin. The plugin
        // class is looked up by reflection, the check throws ScriptAbortException when it cannot
        // be built, and the built instance is not kept.
        if (classId.toLowerCase(Locale.US).equals("vaxtorocr")) {
            Tag2 manager = loadOcrPlugin("com.pelvera.android.ocr.vaxtor.XOneVaxtorManager");
            if (manager == null)
                throw new ScriptAbortException("Vaxtor OCR plugin is not present");
        }
    }

    public final void fireCodeScanned(String value, String codeType, IXoneObject oDataObject, String propName) {
        // Empty decodes and codes already accepted are ignored, so a code fires the event again
        // only if the handler did not accept it last time.
        if (TextUtils.isEmpty(value))
            return;

        if (scannedCodes == null)
            scannedCodes = new CopyOnWriteArrayList<>();

        if (scannedCodes.contains(value))
            return;

        BindingList events = oDataObject.getEventCallback("oncodescanned", propName);
        if (events == null)
            return;

        XoneBaseActivity activity = getBaseActivity();
        if (activity == null)
            return;

        EventOnCodeScanned event = new EventOnCodeScanned(oDataObject.getOwnerApp(), oDataObject, propName, value, codeType);
        EventCallbackAsyncTask task = new EventCallbackAsyncTask(activity, oDataObject, activity.getHandler(),
                events, new Object[]{new KeyValue("e", event)}, null,
                null);

        // runEvent runs the handler on the calling thread, which for frames is the executor, so
        // decoding of later frames waits until the script returns.
        task.runEvent();

        List<Object> scriptResults = task.getScriptResults();
        if (scriptResults.isEmpty())
            return;

        // The first script result decides acceptance. true accepts, false does not, an object
        // accepts unless its "result" is false, and any other value, null included, accepts. For
        // example, a handler returning {result:false} lets the same code fire again on the next
        // frame.
        Object result = scriptResults.get(0);

        if (result instanceof Boolean) {
            if ((Boolean) result)
                scannedCodes.add(value);
        } else if (result instanceof NativeObject) {
            if (ScriptObjectUtils.getBoolean((NativeObject) result, "result", true))
                scannedCodes.add(value);
        } else {
            scannedCodes.add(value);
        }
    }

    // String.valueOf turns booleans and numbers into text, so true is stored as "true" and 4 as
    // "4"; the call does nothing without a data object, property name or key.
    public final void putFieldProperty(String key, Object value) {
        if ((dataObject == null) || TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(key))
            return;

        dataObject.SetFieldPropertyValue(propertyName, key, String.valueOf(value));
    }

    public void callScript(Object fn, Object... args) {
        // For a Function with a parent scope, "self" is swapped to selfObject only for the
        // duration of the call, and the finally block puts back the previous value even if the
        // callback throws.
        Scriptable parentScope = fn instanceof Function ? ((Function) fn).getParentScope() : null;

        if (parentScope == null) {
            XOneJavascript.callObject(fn, args);
        } else {
            Object oldSelf = ScriptableObject.getProperty(parentScope, "self");

            ScriptableObject.putProperty(parentScope, "self", selfObject);

            try {
                XOneJavascript.callObject(fn, args);
            } finally {
                ScriptableObject.putProperty(parentScope, "self", oldSelf);
            }
        }
    }

    // Returns the first barcode found, or null. Any exception, a missing image included, is
    // swallowed as null, so an ML Kit failure looks the same as an empty frame to scanFrame.
    public final ScanResult decodeMlKitFrame(byte[] nv21Bytes, ImageProxy imageProxy, int width, int height) {
        BarcodeScanner barcodeScanner = null;
        ScanResult result;

        try {
            InputImage inputImage;

            // A CameraX frame is passed with its own rotation. Raw bytes are passed with rotation
            // 0, as NV21 for the "v1" backend and YV12 for the others.
            if (imageProxy != null) {
                Image image = imageProxy.getImage();
                if (image == null)
                    throw new IllegalStateException("Real image data cannot be null");

                inputImage = InputImage.fromMediaImage(image, imageProxy.getImageInfo().getRotationDegrees());
            } else if (nv21Bytes != null) {
                inputImage = InputImage.fromByteArray(
                        nv21Bytes, width, height, 0,
                        cameraApi.equals("v1") ? ImageFormat.NV21 : ImageFormat.YV12);
            } else {
                throw new IllegalStateException("Source image data cannot be null");
            }

            BarcodeScannerOptions.Builder options = new BarcodeScannerOptions.Builder();
            options.setBarcodeFormats(getMlKitBarcodeFlags());

            // A new scanner is created per frame and closed in the finally block, which also runs
            // on the early null returns. Tasks.await blocks the executor thread until ML Kit
            // finishes.
            barcodeScanner = BarcodeScanning.getClient(options.build());
            List<Barcode> barcodes = (List<Barcode>) Tasks.await(barcodeScanner.process(inputImage));
            if (barcodes.isEmpty())
                return null;

            Barcode barCode = barcodes.get(0);
            if (barCode == null)
                return null;

            result = new ScanResult(barCode);
        } catch (Exception e) {
            result = null;
        } finally {
            if (barcodeScanner != null) {
                try {
                    barcodeScanner.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    public final void scanCameraXFrame(ImageProxy imageProxy) {
        // Every early return closes the ImageProxy, because CameraX does not deliver further
        // analysis frames until the current one is closed; on the scanning path scanFrame closes
        // it in its finally block.
        if ((barcodeFuture != null) && !barcodeFuture.isDone()) {
            CameraHelper.closeImage(imageProxy);
            return;
        }

        BindingList events = dataObject.getEventCallback("oncodescanned", propertyName);
        if (events == null) {
            CameraHelper.closeImage(imageProxy);
            return;
        }

        scanFrame(null, imageProxy, imageProxy.getWidth(), imageProxy.getHeight());
    }

    // A single name maps through getBarcodeFlag, and a comma list ORs the flags: "qrcode,ean13"
    // gives 256 | 32 = 288. Names are not trimmed, so in "qrcode, ean13" the part " ean13" maps to
    // 0 and only 256 remains.
    private int getMlKitBarcodeFlags() {
        if (TextUtils.isEmpty(codeType))
            return 0;

        if (!codeType.contains(",")) {
            return getBarcodeFlag(codeType);
        } else {
            String[] aCodeTypes = codeType.split(",");

            int nFlagResult = 0;

            for (String sCodeType : aCodeTypes)
                nFlagResult |= getBarcodeFlag(sCodeType);

            return nFlagResult;
        }
    }

    public final void scanPreviewBytes(byte[] nv21Bytes, int width, int height) {
        scanFrame(nv21Bytes, null, width, height);
    }

    // The grant callback receives the granted permission names; the camera restarts only if CAMERA
    // is among them.
    public final void onCameraPermissionResult(Set set) {
        if (set.contains(Manifest.permission.CAMERA))
            requestCameraRestart();
    }

    // Both audio callbacks start recording with sound only when RECORD_AUDIO was granted;
    // otherwise nothing is recorded.
    public final void onAudioPermissionForVideo(int maxDuration, int maxFileSize, Consumer<VideoRecordEvent> listener, Set set) {
        if (set.contains(Manifest.permission.RECORD_AUDIO))
            startVideoRecording(maxDuration, maxFileSize, true, listener);
    }

    public final void onAudioPermissionForProfile(int maxDuration, int maxFileSize, CamcorderProfile profile, Set set) {
        if (set.contains(Manifest.permission.RECORD_AUDIO))
            takeLegacyVideo(maxDuration, maxFileSize, true, profile);
    }

    // Shared by both backends: legacy frames arrive as bytes, CameraX frames as an ImageProxy.
    public final void scanFrame(byte[] nv21Bytes, ImageProxy imageProxy, int width, int height) {
        try {
            BindingList events = dataObject.getEventCallback("oncodescanned", propertyName);
            if (events == null)
                return;

            ScanResult oRealResult;

            if (mlKitEnabled) {
                oRealResult = decodeMlKitFrame(nv21Bytes, imageProxy, width, height);
            } else {
                oRealResult = decodeBarcodeFrame(nv21Bytes, imageProxy, width, height);
            }

            if (oRealResult != null)
                fireCodeScanned(oRealResult.getText(), oRealResult.getFormat(), dataObject, propertyName);
        } catch (ArrayIndexOutOfBoundsException e) {
            Utils.logWarning("CameraViews", "Error while scanning camera preview frame for barcodes. Device probably has a faulty camera driver");
        } catch (Exception e) {
            reportError(e);
        } finally {
            CameraHelper.closeImage(imageProxy);
        }
    }

    // Up to four decode attempts. Each transform is applied to the result of the previous one, so
    // the tries are: original, rotated, rotated and mirrored, then rotated, mirrored and inverted.
    // width and height are passed unchanged to every attempt.
    public final ScanResult decodeBarcodeFrame(byte[] nv21Bytes, ImageProxy imageProxy, int width, int height) {
        if ((nv21Bytes == null) && (imageProxy != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            // For CameraX only the first plane is copied; the ZXing luminance source below reads
            // only luminance values, so the chroma planes are not needed.
            ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();

            nv21Bytes = new byte[buffer.remaining()];
            buffer.get(nv21Bytes, 0, nv21Bytes.length);
        }

        if (nv21Bytes == null)
            return null;

        Result zxingResult = decodeZxingBytes(nv21Bytes, width, height);
        if (zxingResult != null)
            return new ScanResult(zxingResult);

        nv21Bytes = CameraHelper.rotateNv21(nv21Bytes, width, height);
        zxingResult = decodeZxingBytes(nv21Bytes, width, height);
        if (zxingResult != null)
            return new ScanResult(zxingResult);

        nv21Bytes = CameraHelper.mirrorNv21(nv21Bytes, width, height);
        zxingResult = decodeZxingBytes(nv21Bytes, width, height);
        if (zxingResult != null)
            return new ScanResult(zxingResult);

        nv21Bytes = CameraHelper.invertNv21(nv21Bytes, width, height);
        zxingResult = decodeZxingBytes(nv21Bytes, width, height);

        return zxingResult != null ? new ScanResult(zxingResult) : null;
    }

    // The whole frame is used as the crop (offset 0,0, full width and height) without horizontal
    // reversal. NotFound, Checksum and Format errors become null; any other exception propagates
    // to scanFrame.
    public final Result decodeZxingBytes(byte[] nv21Bytes, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    nv21Bytes, width, height, 0, 0, width, height, false);

            HybridBinarizer binarizer = new HybridBinarizer(source);
            BinaryBitmap binary = new BinaryBitmap(binarizer);
            Reader reader = barcodeReader;
            if (reader == null)
                return null;

            return reader.decode(binary);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
    }

    // Builds a debug message naming the known what and extra codes and printing other codes as
    // numbers. Returning true tells VideoView the error was handled, so it shows no error dialog
    // of its own.
    public static boolean onVideoError(MediaPlayer mp, int nWhat, int nExtra) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Video file preview error. nWhat == ");

        switch (nWhat) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                buffer.append("MEDIA_ERROR_SERVER_DIED");
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                buffer.append("MEDIA_ERROR_UNKNOWN");
                break;

            default:
                buffer.append(nWhat);
                break;
        }

        buffer.append(" nExtra == ");

        switch (nExtra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                buffer.append("MEDIA_ERROR_IO");
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                buffer.append("MEDIA_ERROR_MALFORMED");
                break;

            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                buffer.append("MEDIA_ERROR_SYSTEM");
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                buffer.append("MEDIA_ERROR_TIMED_OUT");
                break;

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                buffer.append("MEDIA_ERROR_UNSUPPORTED");
                break;

            default:
                buffer.append(nExtra);
                break;
        }

        Utils.logDebug("CameraViews", buffer);
        return true;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // The orientation tracker runs only while the owner is resumed; events other than pause,
        // resume and destroy leave the flags unchanged.
        switch (event) {
            case ON_PAUSE:
                paused = true;
                resumed = false;
                destroyed = false;
                orientationListener.disable();
                break;

            case ON_RESUME:
                paused = false;
                resumed = true;
                destroyed = false;
                orientationListener.enable();
                break;

            case ON_DESTROY:
                paused = false;
                resumed = false;
                destroyed = true;
                orientationListener.disable();
                break;

            default:
                break;
        }
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
    }

    public final void createPlaceholderViewInternal() {
        placeholderView = new PlaceholderView(getContext());
        placeholderView.setId(R.id.ml_view);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        addView(placeholderView, lp);
    }

    /**
     * The ML managers (TensorFlow Lite, PyTorch) are separate modules that this build does not
     * hold: getNewMlManager throws when they are missing, and a manager found has nothing here to
     * start it with.
     */
    public void initMlManager() {
        getNewMlManager();
        getMlOptionsMap();
        throw new UnsupportedOperationException("Machine learning models are not supported on this build");
    }

    public boolean hasModelAndPreview() {
        return !TextUtils.isEmpty(mlModelFile) &&
                !TextUtils.isEmpty(mlClassesFile) &&
                (cameraXView != null);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (legacyCamera == null)
            return false;

        // The pinch scale accumulates across gestures, is clamped to 1..maxZoom and is mapped onto
        // 0..100 percent. maxZoom is 0 until refreshMaxZoom has read it from an opened camera.
        pinchScale *= detector.getScaleFactor();
        pinchScale = Math.max(1.0F, Math.min(pinchScale, maxZoom));

        // With maxZoom 1 or less nothing is applied, though the gesture is still consumed.
        // Example: with maxZoom 4 and an accumulated scale of 2.5, the zoom is (2.5 - 1) / (4 - 1)
        // * 100 = 50 percent.
        if (maxZoom > 1.0F)
            setZoomPercent((pinchScale - 1.0F) / (maxZoom - 1.0F) * 100f);

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false stops the detector from tracking this gesture, so pinch-to-zoom can be
        // disabled without removing the detector.
        return pinchToZoomEnabled;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    // Tap-to-focus here serves only the legacy widget; the CameraX controller does its own tap
    // focus through setTapToFocusEnabled. A tap is ignored until the camera is open and the widget
    // has been laid out.
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!touchToFocusEnabled)
            return false;

        if (legacyCamera == null)
            return false;

        if (!legacyCamera.isCameraOpened())
            return false;

        int width = legacyCamera.getWidth();
        int height = legacyCamera.getHeight();
        if ((width <= 0) || (height <= 0))
            return false;

        try {
            legacyCamera.setFocusArea(e.getX(), e.getY());
        } catch (Exception ignore) {
            return false;
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();

        if (context instanceof LifecycleOwner)
            ((LifecycleOwner) context).getLifecycle().addObserver(this);

        orientationListener.enable();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Context context = getContext();

        if (context instanceof LifecycleOwner)
            ((LifecycleOwner) context).getLifecycle().removeObserver(this);

        orientationListener.disable();
    }

    // Every event goes to both detectors. Returning true keeps this view receiving the rest of
    // each gesture after ACTION_DOWN.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        return true;
    }

    public File getTargetPhoto() {
        return targetPhoto;
    }

    private GestureDetector getNewGestureDetector() {
        return new GestureDetector(getContext(), this);
    }

    // Quick scale (double-tap and drag) and stylus scaling are switched off, so only a two-finger
    // pinch reaches onScale.
    private ScaleGestureDetector getNewScaleGestureDetector() {
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            scaleDetector.setQuickScaleEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            scaleDetector.setStylusScaleEnabled(false);

        return scaleDetector;
    }

    // Reads "self" from the global script scope; returns null when there is no scope or "self" is
    // not a data object.
    private IXoneObject getSelfObject() {
        ScriptableObject javascriptContext = XOneJavascript.getGlobalScope();
        if (javascriptContext == null)
            return null;

        Object self = javascriptContext.get("self");
        return (self instanceof IXoneObject) ? (IXoneObject) self : null;
    }

    // Each known name maps to its own power of two, so several names can be ORed by
    // getMlKitBarcodeFlags and passed to ML Kit's setBarcodeFormats; unknown names give 0 and add
    // nothing.
    public final int getBarcodeFlag(String codeType) {
        switch (codeType) {
            case "code39":
                return 2;

            case "code93":
                return 4;

            case "pdf417":
                return 2048;

            case "qrcode":
                return 256;

            case "ean8":
                return 64;

            case "upca":
                return 512;

            case "upce":
                return 1024;

            case "aztec":
                return 4096;

            case "ean13":
                return 32;

            case "codabar":
                return 8;

            case "code128":
                return 1;

            case "interleaved2of5":
                return 128;

            case "datamatrix":
                return 16;

            default:
                return 0;
        }
    }

    // A single known name gets a dedicated ZXing reader. Empty values, comma lists and unknown
    // names get a MultiFormatReader, which with no hints tries all of its formats, so a list
    // restricts only the ML Kit path.
    public static Reader createBarcodeReader(String codeType) {
        if (TextUtils.isEmpty(codeType))
            return new MultiFormatReader();

        if (codeType.contains(","))
            return new MultiFormatReader();

        switch (codeType) {
            case "code39":
                return new Code39Reader();

            case "code93":
                return new Code93Reader();

            case "pdf417":
                return new PDF417Reader();

            case "qrcode":
                return new QRCodeReader();

            case "ean8":
                return new EAN8Reader();

            case "upca":
                return new UPCAReader();

            case "upce":
                return new UPCEReader();

            case "aztec":
                return new AztecReader();

            case "ean13":
                return new EAN13Reader();

            case "codabar":
                return new CodaBarReader();

            case "code128":
                return new Code128Reader();

            case "interleaved2of5":
                return new ITFReader();

            case "datamatrix":
                return new DataMatrixReader();

            default:
                return new MultiFormatReader();
        }
    }

    private String getCameraApi() {
        // The OCR class forces CameraX on Lollipop and later. Otherwise "v2" is kept only where
        // camera2 exists (API 21 and up) and the device is not on the model list below; every
        // other value passes through unchanged.
        if (isVaxtorOcr() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
            return "camerax";

        String api = StringUtils.asStringOrDefault(dataObject.FieldPropertyValue(propertyName, "camera-api"), getDefaultCameraApi());

        if (!TextUtils.equals(api, "v2"))
            return api;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return "v1";

        // Only one manufacturer's devices are checked against the model list.
        if (!Build.MANUFACTURER.equals("Xiaomi"))
            return api;

        // These models fail with the camera2 based implementation
        switch (Build.MODEL) {
            case "Mi Note 10 Lite":
            case "Redmi Note 8":
            case "Redmi Note 8 Pro":
            case "Redmi Note 8T":
            case "Redmi Note 9 Pro":
                return "v1";
        }

        return api;
    }

    // Returns null so it can be submitted as a Callable from loadMlModel; whatever initMlManager
    // throws is passed to reportError and not rethrown.
    public final Object initCameraInBackground() {
        try {
            initMlManager();
            createPlaceholderViewInternal();
            return null;
        } catch (Exception e) {
            reportError(e);
            return null;
        }
    }

    // An unchecked cast of the context: a context of another type fails with ClassCastException
    // where the result is used.
    public <T extends Activity> T getActivity() {
        return (T) getContext();
    }

    public XoneBaseActivity getBaseActivity() {
        Activity activity = getActivity();
        return !(activity instanceof XoneBaseActivity) ? null : (XoneBaseActivity) activity;
    }

    // Created on first use and then reused; the thread factory names the thread "CameraThread".
    public ExecutorService getExecutor() {
        if (executor != null)
            return executor;

        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CameraThread"));
        return executor;
    }

    private AppContext getApp() {
        return xoneApp.getInstance();
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    private String getStringValue(String key) {
        return getStringAttr(key, "");
    }

    // The typed getters share one rule: a missing data object, an empty property name or key, or
    // any exception while reading yields the default, and the exception is only printed.
    public final String getStringAttr(String key, String defaultValue) {
        if ((dataObject == null) || TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(key))
            return defaultValue;

        try {
            return StringUtils.asStringOrDefault(dataObject.FieldPropertyValue(propertyName, key), defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    public final int getIntAttr(String key, int defaultValue) {
        if ((dataObject == null) || TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(key))
            return defaultValue;

        try {
            return NumberUtils.parseInt(dataObject.FieldPropertyValue(propertyName, key), defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    public final double getDoubleAttr(String key, double defaultValue) {
        if ((dataObject == null) || TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(key))
            return defaultValue;

        try {
            return NumberUtils.parseDouble(dataObject.FieldPropertyValue(propertyName, key), defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    public final boolean getBooleanAttr(String key, boolean defaultValue) {
        if ((dataObject == null) || TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(key))
            return defaultValue;

        try {
            return StringUtils.parseBoolean(dataObject.FieldPropertyValue(propertyName, key), defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    // The first key with a non-empty value decides even if it does not parse. Example: "use-mlkit"
    // empty and "use-firebase" = "false" gives false.
    public final boolean getBooleanAttrAny(boolean defaultValue, String... keys) {
        String key;

        if ((keys == null) || (keys.length == 0))
            return defaultValue;

        if ((dataObject == null) || TextUtils.isEmpty(propertyName))
            return defaultValue;

        for (String s : keys) {
            key = s;
            if (TextUtils.isEmpty(key))
                continue;

            try {
                String value = dataObject.FieldPropertyValue(propertyName, key);
                if (!TextUtils.isEmpty(value))
                    return StringUtils.parseBoolean(value, defaultValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return defaultValue;
    }

    // Splits on commas and parses each part, with 0 for parts that fail: "1,2,x" gives [1, 2, 0].
    // An empty value returns the default list.
    public final List getIntListAttr(String key, List defaultValue) {
        if ((dataObject == null) || TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(key))
            return defaultValue;

        try {
            String value = dataObject.FieldPropertyValue(propertyName, key);
            if (TextUtils.isEmpty(value))
                return defaultValue;

            List result = new ArrayList();

            String[] parts = value.split(",");
            for (String part : parts)
                result.add(NumberUtils.parseInt(part, 0));

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public String getPropName() {
        return propertyName;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return null;
    }

    // CameraX recordings report targetVideo, while legacy recordings report the file path that the
    // widget passed to onVideoTaken.
    public final void notifyRecordingSaved() {
        notifyVideoSaved(dataObject, propertyName, videoCallback, targetVideo);
    }

    public final void notifyVideoFinished(File file) {
        notifyVideoSaved(dataObject, propertyName, videoCallback, file);
    }

    // Builds the photo and video previews, then the camera preview, then the overlay last so it is
    // drawn on top. All three use the index freed by releaseViews.
    public final void startCameraView(int iIndex) {
        createVideoViews(iIndex);
        createCameraApi(cameraApi, iIndex);
        createImageOverlay();
    }

    // The value is stored first so restoreCameraState can reapply it after a restart. It is then
    // applied on the UI thread, directly or posted.
    private void setExposureCompensationInternal(int exposureCompensation) {
        storeInternalVariable("EXPOSURE_COMPENSATION", exposureCompensation);

        if (Utils.isUiThread()) {
            setExposureCompensationOnCameras(exposureCompensation);
        } else {
            post(() -> applyExposureOnUi(exposureCompensation));
        }
    }

    private void setFlashModeInternal(String flashMode) {
        storeInternalVariable("FLASH_MODE", flashMode);

        if (Utils.isUiThread()) {
            setFlashModeOnCameras(flashMode);
        } else {
            post(() -> applyFlashOnUi(flashMode));
        }
    }

    // Both layout inputs at MATCH_PARENT give MATCH_PARENT, and both at WRAP_CONTENT give
    // WRAP_CONTENT. Otherwise the parsed width is returned as is when it is one of those two
    // constants, or scaled by widthPercentBase. getHeightValue below applies the same rules to
    // height.
    private int getWidthValue() {
        int result = Utils.parseDimensionFull(getResources(), getStringValue("width"), getApp().getScreenWidth(),
                layoutWidth, widthBound, ViewGroup.LayoutParams.MATCH_PARENT);

        if ((layoutWidth == ViewGroup.LayoutParams.MATCH_PARENT) && (widthBound == ViewGroup.LayoutParams.MATCH_PARENT))
            return ViewGroup.LayoutParams.MATCH_PARENT;

        if ((layoutWidth == ViewGroup.LayoutParams.WRAP_CONTENT) && (widthBound == ViewGroup.LayoutParams.WRAP_CONTENT))
            return ViewGroup.LayoutParams.WRAP_CONTENT;

        return ((result == ViewGroup.LayoutParams.MATCH_PARENT) || (result == ViewGroup.LayoutParams.WRAP_CONTENT)) ? result : Utils.scaleDimension(result, widthPercentBase);
    }

    private int getHeightValue() {
        int result = Utils.parseDimensionFull(getResources(), getStringValue("height"), getApp().getScreenHeight(), layoutHeight, heightBound, ViewGroup.LayoutParams.MATCH_PARENT);

        if ((layoutHeight == ViewGroup.LayoutParams.MATCH_PARENT) && (heightBound == ViewGroup.LayoutParams.MATCH_PARENT))
            return ViewGroup.LayoutParams.MATCH_PARENT;

        if ((layoutHeight == ViewGroup.LayoutParams.WRAP_CONTENT) && (heightBound == ViewGroup.LayoutParams.WRAP_CONTENT))
            return ViewGroup.LayoutParams.WRAP_CONTENT;

        return ((result == ViewGroup.LayoutParams.MATCH_PARENT) || (result == ViewGroup.LayoutParams.WRAP_CONTENT)) ? result : Utils.scaleDimension(result, heightPercentBase);
    }

    private Display getViewDisplay() {
        return getWindowManager().getDefaultDisplay();
    }

    private WindowManager getWindowManager() {
        return getActivity().getWindowManager();
    }

    public final void runOcrOnFrame(ImageProxy imageProxy) {
        getOcrManager();
    }

    // A non-empty value from setDefaultCameraApi wins; otherwise "v2", which getCameraApi may
    // still downgrade to "v1".
    public String getDefaultCameraApi() {
        if (!TextUtils.isEmpty(defaultCameraApiOverride))
            return defaultCameraApiOverride;

        return "v2";
    }

    public void setDefaultCameraApi(String defaultCameraApi) {
        this.defaultCameraApiOverride = defaultCameraApi;
    }

    // Looks up the class and a (Context, IXoneObject, String) constructor by reflection and
    // returns null when either is missing or the instance is not a Tag2. Construction errors are
    // unwrapped: an ErrorInfo is rethrown unchecked, and anything else becomes null.
    public final Tag2 loadOcrPlugin(String className) {
        Class pluginClass = ReflectionUtils.findClass(className);
        if (pluginClass == null) {
            return null;
        }

        Constructor constructor = ReflectionUtils.findConstructor(pluginClass, Context.class,
                IXoneObject.class, String.class);
        if (constructor == null) {
            return null;
        }

        Context context = getContext();

        try {
            Object plugin = constructor.newInstance(context, dataObject, propertyName);
            return plugin instanceof Tag2 ? (Tag2) plugin : null;
        } catch (Exception e) {
            Throwable ex = ExceptionWrapper.unwrap(e);
            if (ex instanceof ErrorInfo)
                throw ExceptionWrapper.toRuntimeException(ex);

            return null;
        }
    }

    private MlManager getNewMlManager() {
        // The manager type follows the model file extension, compared in lower case, so
        // "model.TFLITE" counts as "tflite". Only "tflite" and "pt" are accepted, and anything
        // else throws.
        String extension = Utils.getFileExtension(mlModelFile).toLowerCase(Locale.US);
        if (!extension.equals("tflite")) {
            if (!extension.equals("pt"))
                throw new IllegalArgumentException("Unknown type of model file " + mlModelFile);

            // The manager class is first looked up in the app itself, then loaded through
            // DynamicModuleLoader when that module is ready. If both fail,
            // IllegalArgumentException is thrown.
            Object manager = ReflectionUtils.createInstance("com.pelvera.android.pytorch.PyTorchManager");
            if (manager == null) {
                DynamicModuleLoader loader = new DynamicModuleLoader(getApplicationContext(), "com.pelvera.android.pytorch",
                        "com.pelvera.android.pytorch.PyTorchManager");
                if (loader.isReady())
                    manager = loader.tryNewInstance();
            }

            if (manager == null)
                throw new IllegalArgumentException("PyTorch is not present on this build");

            return asMlManager(manager);
        }

        Object manager = ReflectionUtils.createInstance("com.pelvera.android.tensorflowlite.TensorFlowManager");
        if (manager == null) {
            DynamicModuleLoader loader = new DynamicModuleLoader(getApplicationContext(), "com.pelvera.android.tensorflowlite",
                    "com.pelvera.android.tensorflowlite.TensorFlowManager");
            if (loader.isReady())
                manager = loader.tryNewInstance();
        }

        if (manager == null)
            throw new IllegalArgumentException("TensorFlow is not present on this build");

        return asMlManager(manager);
    }

    private static MlManager asMlManager(Object manager) {
        if (!(manager instanceof MlManager))
            throw new IllegalArgumentException("Invalid machine learning manager " + manager.getClass().getName());
        return (MlManager) manager;
    }

    public Tag2 getOcrManager() {
        return null;
    }

    // Posting defers the restart until the current UI work has finished; it does nothing before a
    // camera preview exists.
    public void requestCameraRestart() {
        if ((legacyCamera == null) && (cameraXView == null))
            return;

        post(this::restartCamera);
    }

    // Each step is skipped when its view is missing. The legacy camera is opened only if it is not
    // open yet; max zoom is read right after opening and the stored settings are reapplied after
    // that, so the zoom percentage uses the new camera's range. CameraX restarts by reattaching
    // the controller to the PreviewView.
    public final void restartCamera() {
        // The cast assumes the host activity implements SecureDestroyable; a gone activity means
        // the restart is skipped.
        SecureDestroyable activity = (SecureDestroyable) getActivity();
        if ((activity == null) || activity.isActivityGone())
            return;

        try {
            showCameraViewsSafely();

            if ((legacyCamera != null) && !legacyCamera.isCameraOpened()) {
                legacyCamera.start();
                refreshMaxZoom();
                restoreCameraState();
            }

            PreviewView cameraX = getCameraX();
            if (cameraX != null)
                cameraX.setController(getCameraController());

            View imageOverlay = getImageOverlay();
            if (imageOverlay != null)
                imageOverlay.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            reportError(e);
        }
    }

    public final void releaseCameraRestart() {
        if ((legacyCamera == null) && (cameraXView == null))
            return;

        post(this::releaseCamera);
    }

    // Mirror of restartCamera: it stops the legacy camera, detaches the CameraX controller from
    // its view and hides the overlay, and any error is reported.
    public final void releaseCamera() {
        SecureDestroyable activity = (SecureDestroyable) getActivity();
        if ((activity == null) || activity.isActivityGone())
            return;

        try {
            if (legacyCamera != null)
                legacyCamera.stop();

            PreviewView cameraX = getCameraX();
            if (cameraX != null)
                cameraX.setController(null);

            View imageOverlay = getImageOverlay();
            if (imageOverlay != null)
                imageOverlay.setVisibility(View.GONE);
        } catch (Exception e) {
            reportError(e);
        }
    }

    public final void checkCameraPermission() {
        // With CAMERA already granted the camera restarts at once. Otherwise a non-cancelable
        // request is queued on the host activity, which must implement PermissionRequestHandler,
        // and onCameraPermissionResult restarts the camera once it is granted.
        if (PermissionsManager.hasPermission(getApplicationContext(), Manifest.permission.CAMERA)) {
            requestCameraRestart();
            return;
        }

        PermissionRequest request = new PermissionRequest.Builder2()
                .setCancelable(false)
                .setRequestCode(8006)
                .setMessage(getContext().getString(StringResources.permissionsRequired))
                .setOnGrantedCallback(set -> onCameraPermissionResult(set))
                .setPermissionNames(Manifest.permission.CAMERA)
                .build();
        PermissionRequestHandler handler = (PermissionRequestHandler) getActivity();
        handler.addPermissionRequest(request);
        PermissionsManager.requestPermissions((Activity) handler, request);
    }

    public final void applyExposureOnUi(int exposureCompensation) {
        XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        if ((activity == null) || activity.isActivityGone())
            return;

        try {
            setExposureCompensationOnCameras(exposureCompensation);
        } catch (Exception e) {
            reportError(e);
        }
    }

    // Applied to whichever backend exists; at most one of them is non-null.
    public void setExposureCompensationOnCameras(int exposureCompensation) {
        if (legacyCamera != null)
            legacyCamera.setExposureCompensation(exposureCompensation);

        CameraControl cameraControl = getCameraControl();
        if (cameraControl != null)
            cameraControl.setExposureCompensationIndex(exposureCompensation);
    }

    public final void applyZoomOnUi(float percent) {
        XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        if ((activity == null) || activity.isActivityGone())
            return;

        try {
            setZoomOnCameras(percent);
        } catch (Exception e) {
            reportError(e);
        }
    }

    // The value is a 0..1 fraction from setZoomPercent; CameraX's setLinearZoom takes that same
    // 0..1 range.
    public void setZoomOnCameras(float percent) {
        if (legacyCamera != null)
            legacyCamera.setZoom(percent);

        if (cameraXController != null)
            cameraXController.setLinearZoom(percent);
    }

    public final void applyFlashOnUi(String flashMode) {
        try {
            setFlashModeOnCameras(flashMode);
        } catch (Exception e) {
            reportError(e);
        }
    }

    // On CameraX, torch and capture flash are separate settings: the torch is on only for "torch",
    // and the capture flash mode is mapped separately. An unknown mode throws from the mapping
    // methods.
    public void setFlashModeOnCameras(String flashMode) {
        if (legacyCamera != null) {
            legacyCamera.setFlash(flashModeToV1(flashMode));
        }

        if (cameraXController != null) {
            cameraXController.enableTorch(TextUtils.equals(flashMode, "torch"));

            cameraXController.setImageCaptureFlashMode(flashModeToCameraX(flashMode));
        }
    }

    // Applies the autoFocusEnabled flag to the legacy widget; setAutoFocus schedules this after
    // its delay. Errors are only printed here.
    public final void applyAutoFocus() {
        XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        if ((activity == null) || activity.isActivityGone())
            return;

        try {
            if (legacyCamera == null)
                return;

            legacyCamera.setAutoFocus(autoFocusEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void focusAt(float xPos, float yPos) {
        XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        if ((activity == null) || activity.isActivityGone())
            return;

        try {
            if (legacyCamera == null)
                return;

            legacyCamera.setFocusArea(xPos, yPos);
        } catch (Exception e) {
            reportError(e);
        }
    }

    public final void setFacingOnUi(CameraSelector facing) {
        cameraXController.setCameraSelector(facing);
    }

    // Only "back" and "front" are accepted, and other names throw with the script function name.
    // Off the UI thread the change is posted to the camera widget's queue.
    public final void setFacingOnCameras(String funcName, String facing) {
        if (legacyCamera == null)
            return;

        final int nFacing;

        switch (facing) {
            case "back":
                nFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;

            case "front":
                nFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                break;

            default:
                throw new IllegalArgumentException(funcName + "(): Invalid camera " + facing);
        }

        if (Utils.isUiThread()) {
            legacyCamera.setFacing(nFacing);
        } else {
            legacyCamera.post(() -> setFacingOnCamera(nFacing));
        }
    }

    public final void setFacingOnCamera(int facing) {
        legacyCamera.setFacing(facing);
    }

    public void setTargetPhoto(File targetPhoto) {
        this.targetPhoto = targetPhoto;
    }

    @ScriptAllowed
    @Keep
    public void loadMlModel(Object... args) {
        // A string argument names a JSON settings file under the app files folder, and a script
        // object carries the same keys inline. Missing keys fall back to the defaults shown,
        // including 0 for the analysis size.
        Utils.checkNumberOfArguments("LoadMlModel", args, 1);

        Object arg = args[0];
        if (arg == null)
            throw new IllegalArgumentException("LoadMlModel(): Empty model argument");

        if (arg instanceof CharSequence) {
            AppContext app = getApp();
            String configFile = arg.toString();
            File configPath = Utils.getAppFile(app.getAppFilesPath(), app.getAppName(), configFile);
            JSONObject settings = Utils.readJsonFile(configPath, "UTF-8");

            mlModelFile = JsonUtils.getString(settings, "model", "");
            mlClassesFile = JsonUtils.getString(settings, "classes", "");
            mlInputSize = JsonUtils.getInt(settings, "inputSize", 0);
            mlQuantized = JsonUtils.getBoolean(settings, "quantized", true);
            mlUseGpu = JsonUtils.getBoolean(settings, "useGpu", false);
            mlUseNnapi = JsonUtils.getBoolean(settings, "useNnapi", false);
            mlUseXnnpack = JsonUtils.getBoolean(settings, "useXnnpack", false);
            mlUseYoloV5 = JsonUtils.getBoolean(settings, "useYoloV5", false);
            mlThreads = JsonUtils.getInt(settings, "threads", 4);
            mlFilterIndexes = JsonUtils.getIntegerList(settings, "filterIndexes", new ArrayList<>());
            mlMinConfidence = JsonUtils.getDouble(settings, "minConfidence", 0d);

            analysisWidth = JsonUtils.getInt(settings, "analysisWidth", 0);
            analysisHeight = JsonUtils.getInt(settings, "analysisHeight", 0);
        } else if (arg instanceof NativeObject) {
            NativeObject settings = (NativeObject) arg;

            mlModelFile = ScriptObjectUtils.getString(settings, "model", "");
            mlClassesFile = ScriptObjectUtils.getString(settings, "classes", "");
            mlInputSize = ScriptObjectUtils.getInt(settings, "inputSize", 0);
            mlQuantized = ScriptObjectUtils.getBoolean(settings, "quantized", true);
            mlUseGpu = ScriptObjectUtils.getBoolean(settings, "useGpu", false);
            mlUseNnapi = ScriptObjectUtils.getBoolean(settings, "useNnapi", false);
            mlUseXnnpack = ScriptObjectUtils.getBoolean(settings, "useXnnpack", false);
            mlUseYoloV5 = ScriptObjectUtils.getBoolean(settings, "useYoloV5", false);
            mlThreads = ScriptObjectUtils.getInt(settings, "threads", 4);
            mlFilterIndexes = ScriptObjectUtils.getIntegerList(settings, "filterIndexes", new ArrayList<>());
            mlMinConfidence = ScriptObjectUtils.getDouble(settings, "minConfidence", 0d);

            analysisWidth = ScriptObjectUtils.getInt(settings, "analysisWidth", 0);
            analysisHeight = ScriptObjectUtils.getInt(settings, "analysisHeight", 0);
        } else {
            throw new IllegalArgumentException("LoadMlModel(): Unknown argument of type " + arg.getClass().getName());
        }

        // The model settings are written back to the field properties so a later createView reads
        // them again; filter indexes, minimum confidence and analysis size are not written back.
        putFieldProperty("ml-model", mlModelFile);
        putFieldProperty("ml-classes", mlClassesFile);
        putFieldProperty("ml-input-size", mlInputSize);
        putFieldProperty("ml-model-quantized", mlQuantized);
        putFieldProperty("ml-use-gpu", mlUseGpu);
        putFieldProperty("ml-use-nnapi", mlUseNnapi);
        putFieldProperty("ml-use-xnnpack", mlUseXnnpack);
        putFieldProperty("ml-use-yolo-v5", mlUseYoloV5);
        putFieldProperty("ml-threads", mlThreads);

        // initMlManager runs here on the calling thread only when an ML placeholder view already
        // exists. The background task then runs initMlManager again and adds a placeholder, and
        // its failures go to reportError.
        if (findViewById(R.id.ml_view) != null) {
            initMlManager();
        }

        UiThreadRunner.getBackgroundExecutor().submit(this::initCameraInBackground);
    }

    @ScriptAllowed
    @Keep
    public void setMlFilter(Object... args) {
        Utils.checkNumberOfArguments("SetMlFilter", args, 1);

        NativeObject settings = (NativeObject) args[0];
        mlFilterIndexes = ScriptObjectUtils.getIntegerList(settings, "filterIndexes", new ArrayList<>());
        mlMinConfidence = ScriptObjectUtils.getDouble(settings, "minConfidence", 0d);

        throw new IllegalStateException("SetMlFilter(): ML manager not created yet");
    }

    // Model and classes names are resolved to files under the app path; the other entries carry
    // the current field values under the same keys used as properties.
    private Map<String, Object> getMlOptionsMap() {
        xoneApp app = xoneApp.getInstance();
        File modelFile = Utils.getAppFile(app.getAppPath(), app.getAppName(), mlModelFile);
        File classesFile = Utils.getAppFile(app.getAppPath(), app.getAppName(), mlClassesFile);

        Map<String, Object> configMap = new HashMap<>();
        configMap.put("ml-model", modelFile);
        configMap.put("ml-classes", classesFile);
        configMap.put("ml-input-size", mlInputSize);
        configMap.put("ml-model-quantized", mlQuantized);
        configMap.put("ml-use-gpu", mlUseGpu);
        configMap.put("ml-use-nnapi", mlUseNnapi);
        configMap.put("ml-use-xnnpack", mlUseXnnpack);
        configMap.put("ml-use-yolo-v5", mlUseYoloV5);
        configMap.put("ml-threads", mlThreads);
        configMap.put("ml-filter-indexes", mlFilterIndexes);
        configMap.put("ml-filter-min-confidence", mlMinConfidence);

        return configMap;
    }

    // Inverse of the legacy switch in getFlashMode: "off" 0, "on" 1, "torch" 2, "auto" 3,
    // "red_eye" 4. Other strings throw.
    public final int flashModeToV1(String flashMode) {
        switch (flashMode) {
            case "on":
                return 1;

            case "off":
                return 0;

            case "auto":
                return 3;

            case "torch":
                return 2;

            case "red_eye":
                return 4;

            default:
                throw new IllegalArgumentException("Unknown flash mode " + flashMode);
        }
    }

    // "on", "torch" and "red_eye" all map to 1, so reading back after "red_eye" gives "on" from
    // getFlashMode. "off" maps to 2, "auto" to 0, and other strings throw.
    public final int flashModeToCameraX(String flashMode) {
        switch (flashMode) {
            case "on":
            case "torch":
            case "red_eye":
                return 1;

            case "off":
                return 2;

            case "auto":
                return 0;

            default:
                throw new IllegalArgumentException("Unknown flash mode " + flashMode);
        }
    }

    @ScriptAllowed
    @Keep
    public boolean isOpen() {
        // CameraX counts as open whenever a controller exists; the legacy widget reports its real
        // open state.
        if (isPaused())
            return false;

        if (legacyCamera != null)
            return legacyCamera.isCameraOpened();

        return cameraXController != null;
    }

    public void setCurrentDeviceOrientation(int orientation) {
        currentDeviceOrientation = orientation;
    }

    public int getCurrentDeviceOrientation() {
        return currentDeviceOrientation;
    }

    // Only the legacy widget tracks this orientation; without it the method throws.
    public int getCurrentCameraDeviceOrientation() {
        if (legacyCamera != null)
            return legacyCamera.getCurrentCameraDeviceOrientation();

        throw new NullPointerException("Camera not initialized yet");
    }

    public static void dispatchImageAnalysis(XOneCameraView view, ImageProxy proxy) {
        view.onImageAnalysis(proxy);
    }

    public static void dispatchRecordEvent(XOneCameraView view, VideoRecordEvent event) {
        view.onRecordEvent(event);
    }

    // Frames that arrive after destroy or detach are closed without processing. OCR runs before
    // barcode scanning, and scanCameraXFrame closes the frame.
    public final void onImageAnalysis(ImageProxy proxy) {
        if (!isViewReady()) {
            CameraHelper.closeImage(proxy);
            return;
        }

        try {
            runOcrOnFrame(proxy);
            scanCameraXFrame(proxy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isVaxtorOcr() {
        if (TextUtils.isEmpty(classId))
            return false;

        return "vaxtorocr".equals(classId.toLowerCase(Locale.US));
    }

    public File getTargetVideo() {
        return targetVideo;
    }

    public LifecycleCameraController getCameraController() {
        return cameraXController;
    }

    public PreviewView getCameraX() {
        return cameraXView;
    }

    public AppCompatImageView getImageOverlay() {
        return imageOverlayView;
    }

    // CameraX controller getters are called on the main thread; off it,
    // UiThreadRunner.callOnUiThread runs the getter there and waits for the result. A missing
    // controller or camera info throws.
    private CameraInfo getCameraInfo() {
        if (cameraXController == null)
            throw new IllegalStateException("Cannot obtain camera info");

        CameraInfo result = Utils.isUiThread() ? cameraXController.getCameraInfo() :
                UiThreadRunner.callOnUiThread(cameraXController::getCameraInfo);

        if (result == null)
            throw new IllegalStateException("Cannot obtain camera info from camera controller");

        return result;
    }

    // Unlike getCameraInfo, this returns null without a controller, so callers can skip the
    // CameraX branch.
    private CameraControl getCameraControl() {
        if (cameraXController == null)
            return null;

        return Utils.isUiThread() ? cameraXController.getCameraControl() :
                UiThreadRunner.callOnUiThread(cameraXController::getCameraControl);
    }

    private CameraControlCompat getCameraControlForCamera2Api() {
        CameraControl cameraControl = getCameraControl();
        if (cameraControl == null)
            return null;

        return CameraControlCompat.from(cameraControl);
    }

    private CameraInfoImpl getCamera2Info() {
        return CameraInfoImpl.fromCameraInfo(getCameraInfo());
    }

    public boolean isViewReady() {
        return !isDestroyed() && isAttachedToWindow();
    }

    // Each stored value is reapplied only if present and of the expected type. Zoom goes through
    // setZoomPercent, which skips the camera call when the fraction equals zoomFraction.
    public void restoreCameraState() {
        Integer exposure = (Integer) getInternalVariable("EXPOSURE_COMPENSATION", Integer.class);
        Float zoom = (Float) getInternalVariable("ZOOM", Float.class);
        String flashMode = (String) getInternalVariable("FLASH_MODE", String.class);

        if (exposure != null)
            setExposureCompensationInternal(exposure);

        if (zoom != null)
            setZoomPercent(zoom);

        if (flashMode != null)
            setFlashModeInternal(flashMode);
    }

    // Legacy reports its own max zoom and CameraX its max zoom ratio; 0 is used when no camera
    // exists or CameraX has not published a zoom state yet.
    public void refreshMaxZoom() {
        if (legacyCamera != null) {
            maxZoom = legacyCamera.getMaxZoom();
        } else if (cameraXController != null) {
            ZoomState zoomState = cameraXController.getZoomState().getValue();
            maxZoom = zoomState == null ? 0.0F : zoomState.getMaxZoomRatio();
        } else {
            maxZoom = 0.0F;
        }
    }

    public final Object getInternalVariable(String variable, Class variableClass) {
        if (dataObject == null)
            return null;

        // The prefix keeps these values apart from other variables on the same data object. A
        // value of the wrong type reads as null: a stored Double asked for as Integer gives null.
        String key = "INTERNAL_VARIABLE_" + variable;
        Object result;

        try {
            result = dataObject.getVariables(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (result == null)
            return null;

        if (!variableClass.isInstance(result))
            return null;

        return result;
    }

    public final void storeInternalVariable(String key, Object result) {
        if (dataObject == null)
            return;

        key = "INTERNAL_VARIABLE_" + key;

        try {
            dataObject.setVariables(key, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ScriptAllowed
    @Deprecated
    @Keep
    public boolean start() {
        if (isPaused())
            return false;

        return startPreview();
    }

    // Returning true means only that the permission check was started; the camera itself opens
    // later, on a posted restart.
    @ScriptAllowed
    @Keep
    public boolean startPreview() {
        if (isPaused() || ((legacyCamera == null) && (cameraXView == null)))
            return false;

        checkCameraPermission();
        return true;
    }

    @ScriptAllowed
    @Deprecated
    @Keep
    public boolean stop() {
        if (isPaused())
            return false;

        return stopPreview();
    }

    @ScriptAllowed
    @Keep
    public boolean stopPreview() {
        if (isPaused() || ((legacyCamera == null) && (cameraXView == null)))
            return false;

        releaseCameraRestart();
        return true;
    }

    @ScriptAllowed
    @Keep
    public void stopRecording() {
        if (isPaused())
            return;

        // The CameraX path waits on recordingFuture until the start posted to the UI thread has
        // produced the Recording; any error, including a failed get, is reported.
        if (recordingFuture != null) {
            try {
                Recording recording = (Recording) recordingFuture.get();
                recording.stop();
            } catch (Exception e) {
                reportError(e);
            }
            return;
        }

        if (legacyCamera != null) {
            if (Utils.isUiThread()) {
                legacyCamera.stopRecording();
            } else {
                post(this::stopRecordingOnUi);
            }
        }
    }

    // Errors go to the host context when it implements ErrorReporter; otherwise they are only
    // printed.
    public void reportError(Throwable error) {
        if (error == null)
            return;

        Context context = getContext();
        if (context instanceof ErrorReporter)
            ((ErrorReporter) context).handleError(error);
        else
            error.printStackTrace();
    }

    public final void reportCameraError(ImageCaptureException exc) {
        reportError(exc);
    }

    // CameraX is checked first; both checks read view state, which is why isRecording moves the
    // call to the UI thread.
    public boolean isRecordingActive() {
        if (cameraXController != null)
            return cameraXController.isRecording();

        if (legacyCamera != null)
            return legacyCamera.isRecording();

        return false;
    }

    public boolean isImageAnalysisEnabled() {
        if (cameraXController == null)
            return false;

        return cameraXController.isImageAnalysisEnabled();
    }

    public boolean isImageCaptureEnabled() {
        if (cameraXController == null)
            return false;

        return cameraXController.isImageCaptureEnabled();
    }

    public boolean isVideoCaptureEnabled() {
        if (cameraXController == null)
            return false;

        return cameraXController.isVideoCaptureEnabled();
    }

    // Enables the requested use case while keeping the ones already enabled
    public void updateUseCases(int useCase) {
        if (cameraXController == null)
            return;

        // The bits match the checks used here: 1 capture, 2 analysis, 4 video. Example: with
        // capture and analysis enabled, a request for 4 sets 1 | 2 | 4 = 7.
        int useCases = (isImageCaptureEnabled() || (useCase == 1)) ? 1 : 0;

        if (isImageAnalysisEnabled() || (useCase == 2))
            useCases |= 2;

        if (isVideoCaptureEnabled() || (useCase == 4))
            useCases |= 4;

        cameraXController.setEnabledUseCases(useCases);
    }

    @ScriptAllowed
    @Keep
    public boolean isRecording() {
        if (Utils.isUiThread())
            return isRecordingActive();

        return UiThreadRunner.callOnUiThread(this::isRecordingActive);
    }

    @Override
    public void onCameraReady(LegacyCamera cameraView) {
    }

    // Frames arriving while the previous decode is still running are dropped, so at most one
    // legacy decode is queued at a time.
    @Override
    public void onPreviewFrame(LegacyCamera cameraView, final byte[] bytes, int width, int height, int timestampMillis) {
        if ((barcodeFuture != null) && !barcodeFuture.isDone())
            return;

        barcodeFuture = getExecutor().submit(() -> scanPreviewBytes(bytes, width, height));
    }

    // checkCameraPermission runs first and also restarts the preview. Without an onFinished
    // callback, or while a previous save is running, the bytes are not saved.
    @Override
    public void onPictureTaken(LegacyCamera cameraView, final byte[] bytes, int timestampMillis) {
        try {
            checkCameraPermission();
            ExecutorService executor = getExecutor();

            if ((photoFuture != null) && !photoFuture.isDone())
                return;

            if (photoCallback == null)
                return;

            photoFuture = executor.submit(() -> savePictureBytes(bytes));
        } catch (Exception e) {
            reportError(e);
        }
    }

    // The close event runs asynchronously on AsyncTask's serial executor; it needs a base activity
    // and a bound "oncameraclosed" handler.
    @Override
    public void onCameraClosed(LegacyCamera cameraView) {
        if ((dataObject == null) || TextUtils.isEmpty(propertyName))
            return;

        XoneBaseActivity activity = getBaseActivity();
        if (activity == null)
            return;

        BindingList events = dataObject.getEventCallback("oncameraclosed", propertyName);
        if (events == null)
            return;

        EventOnCameraClosed event = new EventOnCameraClosed(dataObject.getOwnerApp(), dataObject, propertyName);

        new EventCallbackAsyncTask(activity, dataObject, activity.getHandler(),
                events, new Object[]{new KeyValue("e", event)}, null,
                null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    // Same guards as onPictureTaken. The field update and callback then run on the executor with
    // the file path reported by the widget.
    @Override
    public void onVideoTaken(LegacyCamera cameraView, String videoFile, int videoWidth, int videoHeight) {
        try {
            checkCameraPermission();
            ExecutorService executor = getExecutor();

            if ((videoFuture != null) && !videoFuture.isDone())
                return;

            if (videoCallback == null)
                return;

            File file = new File(videoFile);
            videoFuture = executor.submit(() -> notifyVideoFinished(file));
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public void onCameraOpened(LegacyCamera cameraView) {
        if ((dataObject == null) || TextUtils.isEmpty(propertyName))
            return;

        XoneBaseActivity activity = getBaseActivity();
        if (activity == null)
            return;

        BindingList events = dataObject.getEventCallback("oncameraopened", propertyName);
        if (events == null)
            return;

        EventOnCameraOpened event = new EventOnCameraOpened(dataObject.getOwnerApp(), dataObject, propertyName);

        new EventCallbackAsyncTask(activity, dataObject, activity.getHandler(),
                events, new Object[]{new KeyValue("e", event)}, null,
                null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    // Compares by identity with the two default selectors, so any custom selector makes this
    // throw; without a controller it reports "back".
    public final String getCameraXFacing(String funcName) {
        if (cameraXController == null)
            return "back";

        CameraSelector facing = Utils.isUiThread() ? cameraXController.getCameraSelector() :
                UiThreadRunner.callOnUiThread(cameraXController::getCameraSelector);

        if (facing == CameraSelector.DEFAULT_FRONT_CAMERA)
            return "front";

        if (facing != CameraSelector.DEFAULT_BACK_CAMERA)
            throw new IllegalArgumentException(funcName + "(): Cannot obtain camera");

        return "back";
    }

    public final String getLegacyFacing(String funcName) {
        if (legacyCamera == null)
            return "back";

        final int facing = legacyCamera.getFacing();

        switch (facing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                return "back";

            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                return "front";

            default:
                throw new IllegalArgumentException(funcName + "(): Invalid camera " + facing);
        }
    }

    @ScriptAllowed
    @Deprecated
    @Keep
    public boolean isCameraOpened() {
        return isOpen();
    }

    @ScriptAllowed
    @Keep
    public void setAutoFocus(Object... args) {
        // The flag is stored before the paused check, so it persists and is applied on the next
        // createView or refresh path. The optional second argument is a delay in milliseconds,
        // 1000 by default, after which applyAutoFocus runs on the widget's queue.
        Utils.checkNullArguments("SetAutoFocus", args);
        Utils.checkNumberOfArgumentsRange("SetAutoFocus", args, 1, 2);

        boolean enabled = StringUtils.asBoolean(args[0]);
        autoFocusEnabled = enabled;

        long timeout = NumberUtils.parseLong(Utils.getArgumentValue(args, 1, null), 1000L);

        if (isPaused())
            return;

        if ((legacyCamera == null) || !legacyCamera.isCameraOpened())
            return;

        legacyCamera.postDelayed(this::applyAutoFocus, timeout);
    }

    @ScriptAllowed
    @Keep
    public boolean isAutoFocus() {
        // For CameraX this reports true whenever a controller exists; the legacy widget must be
        // open or the call throws.
        if (isPaused())
            return false;

        if (legacyCamera != null) {
            if (!legacyCamera.isCameraOpened())
                throw new IllegalStateException("IsAutoFocus(): Camera is not open yet");

            return legacyCamera.getAutoFocus();
        }

        return cameraXController != null;
    }

    @ScriptAllowed
    @Keep
    public void setAutoFocusArea(Object... args) {
        Utils.checkNullArguments("SetAutoFocusArea", args);
        Utils.checkNumberOfArguments("SetAutoFocusArea", args, 2);

        // -1 marks a failed parse, so a literal -1 coordinate is rejected as well.
        float xpos = NumberUtils.parseFloat(args[0], -1f);
        float ypos = NumberUtils.parseFloat(args[1], -1f);

        if (isPaused())
            return;

        if (xpos == -1)
            throw new IllegalArgumentException("SetAutoFocusArea(): X position not set");

        if (ypos == -1)
            throw new IllegalArgumentException("SetAutoFocusArea(): Y position not set");

        // Legacy receives the raw coordinates. CameraX turns them into a metering point using the
        // display rotation, camera info and the preview's current pixel size, then starts focus
        // and metering at that point.
        if (legacyCamera != null) {
            if (!legacyCamera.isCameraOpened())
                throw new IllegalStateException("SetAutoFocusArea(): Camera is not open yet");

            if (Utils.isUiThread())
                legacyCamera.setFocusArea(xpos, ypos);
            else
                legacyCamera.post(() -> focusAt(xpos, ypos));
        } else if (cameraXController != null) {
            CameraControl cameraControl = getCameraControl();
            if ((cameraXView == null) || (cameraControl == null))
                return;

            Display display = getViewDisplay();
            CameraInfo info = getCameraInfo();

            int width = cameraXView.getWidth();
            int height = cameraXView.getHeight();

            DisplayOrientedMeteringPointFactory factory = new DisplayOrientedMeteringPointFactory(display, info, width, height);
            MeteringPoint point = factory.createPoint(xpos, ypos);
            FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();

            cameraControl.startFocusAndMetering(action);
        }
    }

    @ScriptAllowed
    @Keep
    public void setCamera(Object... args) {
        if (isPaused())
            return;

        final String funcName = "SetCamera";

        Utils.checkNullArguments(funcName, args);
        Utils.checkNumberOfArguments(funcName, args, 1);

        String facing = StringUtils.asStringOrDefault(args[0], "");
        if (TextUtils.isEmpty(facing))
            throw new IllegalArgumentException(funcName + "(): Empty camera mode");

        if (legacyCamera != null) {
            setFacingOnCameras(funcName, facing);
        } else if (cameraXController != null) {
            setCameraXFacing(facing);
        }
    }

    public final void setCameraXFacing(String facing) {
        if (cameraXController == null)
            return;

        CameraSelector lens = facingFromName(facing);

        if (Utils.isUiThread()) {
            cameraXController.setCameraSelector(lens);
        } else {
            post(() -> setFacingOnUi(lens));
        }
    }

    @ScriptAllowed
    @Keep
    public void toggleCamera() {
        // The current facing is read from whichever backend exists and flipped between "back" and
        // "front"; any other value is passed back unchanged.
        if (isPaused())
            return;

        final String funcName = "ToggleCamera";

        String facing;
        if (legacyCamera != null) {
            facing = getLegacyFacing(funcName);
        } else if (cameraXController != null) {
            facing = getCameraXFacing(funcName);
        } else {
            throw new IllegalArgumentException(funcName + "(): Camera not started yet");
        }

        if (TextUtils.isEmpty(facing))
            throw new IllegalArgumentException(funcName + "(): Empty camera mode");

        switch (facing) {
            case "back":
                facing = "front";
                break;

            case "front":
                facing = "back";
                break;
        }

        if (legacyCamera != null) {
            setFacingOnCameras(funcName, facing);
        } else if (cameraXController != null) {
            setCameraXFacing(facing);
        }
    }

    @ScriptAllowed
    @Keep
    public String getCamera(Object... args) {
        if (isPaused())
            return "back";

        final String funcName = "GetCamera";

        if (legacyCamera != null)
            return getLegacyFacing(funcName);

        if (cameraXController == null)
            throw new IllegalArgumentException(funcName + "(): Camera not started yet");

        return getCameraXFacing(funcName);
    }

    @ScriptAllowed
    @Keep
    public void record(Object... args) {
        Utils.checkNumberOfArgumentsRange("Record", args, 0, 1);

        // A null or missing config gives a "vd_" plus random UUID file name, "720p" quality, audio
        // on, no callback and -1 limits. Limits of 0 or less are not applied.
        NativeObject config = (NativeObject) Utils.getArgument(args, 0, null);
        if (isPaused())
            return;

        String fileName;
        boolean sound;
        String quality;
        int maxDuration;
        int maxFileSize;
        final String funcName = "Record";

        if (config != null) {
            fileName = ScriptObjectUtils.getString(config, "file", "vd_" + UUID.randomUUID().toString());
            quality = ScriptObjectUtils.getString(config, "quality", "720p");
            maxDuration = ScriptObjectUtils.getInt(config, "maxDuration", -1);
            maxFileSize = ScriptObjectUtils.getInt(config, "maxFileSize", -1);
            sound = ScriptObjectUtils.getBoolean(config, "withMicAudio", true);

            videoCallback = ScriptObjectUtils.getObject(config, "onFinished", null);
        } else {
            fileName = "vd_" + UUID.randomUUID().toString();
            videoCallback = null;
            quality = "720p";
            sound = true;
            maxDuration = -1;
            maxFileSize = -1;
        }

        if (TextUtils.isEmpty(fileName))
            throw new IllegalArgumentException(funcName + "(): Empty video file name");

        if (TextUtils.isEmpty(quality))
            throw new IllegalArgumentException(funcName + "(): Empty video quality");

        if ((legacyCamera == null) && (cameraXView == null))
            throw new NullPointerException(funcName + "(): Camera view not found");

        // Recording events are passed to onRecordEvent through the static dispatcher. The quality
        // is used only by the legacy path, to choose a camcorder profile.
        startRecording(fileName, quality, sound, maxDuration, maxFileSize, event -> dispatchRecordEvent(this, event));
    }

    // Only the finalize event triggers the save notification; the other recording events are
    // ignored.
    public final void onRecordEvent(VideoRecordEvent event) {
        if (!(event instanceof VideoRecordEvent.Finalize))
            return;

        try {
            checkCameraPermission();
            ExecutorService executor = getExecutor();

            if ((videoFuture != null) && !videoFuture.isDone())
                return;

            if (videoCallback == null)
                return;

            videoFuture = executor.submit(this::notifyRecordingSaved);
        } catch (Exception e) {
            reportError(e);
        }
    }

    @ScriptAllowed
    @Keep
    public NativeArray getSupportedVideoProfiles() {
        if (isPaused())
            return new NativeArray(0L);

        final String funcName = "GetSupportedVideoProfiles";

        // The camera id comes from the legacy widget or from the camera2 info of the CameraX
        // camera, parsed as an integer.
        int cameraId;
        if (legacyCamera != null) {
            if (!legacyCamera.isCameraOpened())
                throw new IllegalStateException(funcName + "(): Camera is not open yet");

            cameraId = legacyCamera.getCameraId();
        } else if (cameraXController == null) {
            throw new IllegalStateException(funcName + "(): Camera is not open yet");
        } else {
            cameraId = Integer.parseInt(getCamera2Info().getCameraId());
        }

        List<String> aspectRatios = CameraHelper.getSupportedVideoProfiles(cameraId);
        if (aspectRatios.isEmpty())
            return new NativeArray(0L);

        String[] resultArray = aspectRatios.toArray(new String[0]);
        NativeArray result = new NativeArray(resultArray.length);
        for (int i = 0; i < resultArray.length; i++)
            ScriptableObject.putProperty(result, i, resultArray[i]);

        return result;
    }

    @ScriptAllowed
    @Keep
    public boolean isVideoProfileSupported(Object... args) {
        final String funcName = "IsVideoProfileSupported";

        Utils.checkNumberOfArguments(funcName, args, 1);

        String quality = StringUtils.asString(args[0]);
        if (isPaused())
            return false;

        // Only the legacy backend can answer; with CameraX this throws.
        if (legacyCamera == null)
            throw new NullPointerException(funcName + "(): Camera view not found");
        else if (!legacyCamera.isCameraOpened())
            throw new IllegalStateException(funcName + "(): Camera is not open yet");

        return CameraHelper.isVideoProfileSupported(legacyCamera.getCameraId(), quality);
    }

    public void takePictureInternal(final String fileName, ImageSavedCallback savedCallback, ImageErrorCallback errorCallback) {
        xoneApp app = xoneApp.getInstance();

        // Parent folders are created up front, and a failure is only logged. targetPhoto is set
        // before the camera checks, so a throw below leaves it set until the next save clears it.
        File videoFile = Utils.getNewAppFile(app.getAppPath(), app.getAppName(), fileName, false, 1);
        File photoDir = videoFile.getParentFile();
        if ((photoDir != null) && !photoDir.exists()) {
            if (!photoDir.mkdirs())
                Utils.logWarning("CameraViews", "Cannot create parent folders for path " + videoFile.getAbsolutePath());
        }

        setTargetPhoto(videoFile);

        if ((legacyCamera == null) && (cameraXView == null))
            throw new NullPointerException("Camera view not found");

        if ((legacyCamera != null) && !legacyCamera.isCameraOpened())
            throw new IllegalStateException("Camera is not open yet");

        // "self" is captured on the calling script thread so callScript can restore it in the
        // callback later, on the executor.
        selfObject = getSelfObject();

        UiThreadRunner.runOnUiThread(() -> takePictureCameraX(savedCallback, errorCallback));
    }

    public final void recordLegacyVideo(int maxDuration, int maxFileSize, boolean sound, CamcorderProfile profile) {
        try {
            legacyCamera.startRecording(targetVideo.getAbsolutePath(), maxDuration, maxFileSize, sound, profile, 0);
        } catch (Exception e) {
            reportError(e);
        }
    }

    public final void stopRecordingOnUi() {
        try {
            legacyCamera.stopRecording();
        } catch (Exception e) {
            reportError(e);
        }
    }

    public void startRecording(String fileName, final String quality, boolean withAudio,
                               final int maxDuration, final int maxFileSize, Consumer<VideoRecordEvent> listener) {
        // A recording already in progress makes this return silently; the check runs on the UI
        // thread.
        if (Utils.isUiThread() ? isRecordingActive() : UiThreadRunner.callOnUiThread(this::isRecordingActive))
            return;

        xoneApp app = xoneApp.getInstance();
        File videoFile;

        // CameraX always writes .mp4. The legacy path takes the extension from the chosen
        // camcorder profile, so "clip" with an MPEG-4 profile becomes "clip.mp4" and unknown
        // formats keep the bare name.
        if (cameraXController != null) {
            videoFile = Utils.getNewAppFile(app.getAppPath(), app.getAppName(), fileName + ".mp4", false, 1);

            this.targetVideo = videoFile;
            selfObject = getSelfObject();

            if (withAudio) {
                startRecordingCameraX(maxDuration, maxFileSize, listener);
            } else {
                startVideoRecording(maxDuration, maxFileSize, false, listener);
            }

            return;
        }

        if (legacyCamera == null)
            throw new IllegalStateException("Camera is not open yet");

        CamcorderProfile profile = CameraHelper.getCamcorderProfile(legacyCamera.getCameraId(), quality);

        String finalFileName;

        switch (profile.fileFormat) {
            case MediaRecorder.OutputFormat.THREE_GPP:
                finalFileName = fileName + ".3gp";
                break;

            case MediaRecorder.OutputFormat.MPEG_4:
                finalFileName = fileName + ".mp4";
                break;

            case MediaRecorder.OutputFormat.MPEG_2_TS:
                finalFileName = fileName + ".mp2";
                break;

            case MediaRecorder.OutputFormat.WEBM:
                finalFileName = fileName + ".webm";
                break;

            default:
                finalFileName = fileName;
                break;
        }

        videoFile = Utils.getNewAppFile(app.getAppPath(), app.getAppName(), finalFileName, false, 1);

        targetVideo = videoFile;

        if (!legacyCamera.isCameraOpened())
            throw new IllegalStateException("Camera is not open yet");

        selfObject = getSelfObject();

        if (withAudio) {
            startRecordingWithProfile(maxDuration, maxFileSize, profile);
        } else {
            takeLegacyVideo(maxDuration, maxFileSize, false, profile);
        }
    }

    // With audio this is reached only after RECORD_AUDIO was granted. Off the UI thread the start
    // is posted to the camera widget's queue, and folder errors are rethrown unchecked through
    // sneakyThrow.
    public void takeLegacyVideo(int maxDuration, int maxFileSize, boolean sound, CamcorderProfile profile) {
        try {
            if (legacyCamera == null)
                return;

            File videoDir = targetVideo.getParentFile();
            if ((videoDir != null) && !videoDir.exists()) {
                if (!videoDir.mkdirs())
                    throw new IOException("Cannot create parent folder " + videoDir.getAbsolutePath());
            }

            if (Utils.isUiThread()) {
                legacyCamera.startRecording(targetVideo.getAbsolutePath(), maxDuration, maxFileSize, sound, profile, 0);
            } else {
                legacyCamera.post(() -> recordLegacyVideo(maxDuration, maxFileSize, sound, profile));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void startVideoRecording(int maxDuration, int maxFileSize, boolean enableAudio, Consumer<VideoRecordEvent> listener) {
        try {
            if (cameraXController == null)
                return;

            File videoDir = targetVideo.getParentFile();
            if ((videoDir != null) && !videoDir.exists()) {
                if (!videoDir.mkdirs())
                    throw new IOException("Cannot create parent folder " + videoDir.getAbsolutePath());
            }

            // A background task blocks until takeVideoCameraX has run on the UI thread; the
            // future's value is the Recording it returns, which stopRecording later stops.
            Future future = UiThreadRunner.getBackgroundExecutor().submit(() -> UiThreadRunner.callOnUiThread(() -> takeVideoCameraX(maxDuration, maxFileSize, enableAudio, listener)));
            recordingFuture = future;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // With RECORD_AUDIO granted, recording starts with audio at once; otherwise a non-cancelable
    // request starts it later through onAudioPermissionForVideo, and a denial records nothing.
    public final void startRecordingCameraX(int maxDuration, int maxFileSize, Consumer<VideoRecordEvent> listener) {
        if (PermissionsManager.hasPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
            startVideoRecording(maxDuration, maxFileSize, true, listener);
        } else {
            PermissionRequest request = new PermissionRequest.Builder2()
                    .setCancelable(false)
                    .setRequestCode(8006)
                    .setMessage(getContext().getString(StringResources.permissionsRequired))
                    .setOnGrantedCallback(value -> onAudioPermissionForVideo(maxDuration, maxFileSize, listener, value))
                    .setPermissionNames(Manifest.permission.RECORD_AUDIO)
                    .build();
            PermissionRequestHandler handler = (PermissionRequestHandler) getActivity();
            handler.addPermissionRequest(request);
            PermissionsManager.requestPermissions((Activity) handler, request);
        }
    }

    public final void startRecordingWithProfile(int maxDuration, int maxFileSize, CamcorderProfile profile) {
        if (PermissionsManager.hasPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
            takeLegacyVideo(maxDuration, maxFileSize, true, profile);
        } else {
            PermissionRequest request = new PermissionRequest.Builder2()
                    .setCancelable(false)
                    .setRequestCode(8006)
                    .setMessage(getContext().getString(StringResources.permissionsRequired))
                    .setOnGrantedCallback(value -> onAudioPermissionForProfile(maxDuration, maxFileSize, profile, value))
                    .setPermissionNames(Manifest.permission.RECORD_AUDIO)
                    .build();
            PermissionRequestHandler handler = (PermissionRequestHandler) getActivity();
            handler.addPermissionRequest(request);
            PermissionsManager.requestPermissions((Activity) handler, request);
        }
    }

    public final Recording takeVideoCameraX(int maxDuration, int maxFileSize, boolean enableAudio, Consumer<VideoRecordEvent> listener) {
        try {
            // Switching to video only (4) replaces the capture and analysis use cases, so barcode
            // analysis stops while recording.
            cameraXController.setEnabledUseCases(4);

            ExecutorService executor = getExecutor();
            FileOutputOptions.Builder recordingBuilder = new FileOutputOptions.Builder(targetVideo);

            // The duration is given in seconds: 30 becomes 30000 ms. Zero or negative limits leave
            // the recording unbounded.
            if (maxDuration > 0)
                recordingBuilder.setDurationLimitMillis(maxDuration * 1000L);

            if (maxFileSize > 0)
                recordingBuilder.setFileSizeLimit(maxFileSize);

            FileOutputOptions recording = recordingBuilder.build();

            AudioConfig audioConfig = AudioConfig.create(enableAudio);

            return cameraXController.startRecording(recording,
                    audioConfig,
                    executor, listener);
        } catch (Exception e) {
            reportError(e);
        }

        return null;
    }

    @ScriptAllowed
    @Keep
    public void setExposureCompensation(Object... args) {
        Utils.checkNullArguments("SetExposureCompensation", args);
        Utils.checkNumberOfArguments("SetExposureCompensation", args, 1);

        // A parse failure gives -1 and is rejected by the range check below.
        double percentage = NumberUtils.parseDouble(args[0], -1d);

        if (isPaused())
            return;

        if ((percentage < 0) || (percentage > 100))
            throw new IllegalArgumentException("SetExposureCompensation(): Exposure compensation value must be between 0 and 100");

        double min;
        double max;

        if (legacyCamera != null) {
            if (!legacyCamera.isCameraOpened())
                throw new IllegalStateException("SetExposureCompensation(): Camera is not open yet");

            min = legacyCamera.getMinExposureCompensation();
            max = legacyCamera.getMaxExposureCompensation();
        } else if (cameraXController == null) {
            throw new NullPointerException("SetExposureCompensation(): Camera view not found");
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return;

            Range range = getCameraInfo().getExposureState().getExposureCompensationRange();
            min = (Integer) range.getLower();
            max = (Integer) range.getUpper();
        }

        // Maps 0..100 percent onto the camera's [min, max] range, and the cast truncates toward
        // zero. Example: min -12, max 12 and 75 percent give (12 + 12) * 0.75 - 12 = 6; min -2,
        // max 2 and 30 percent give 4 * 0.3 - 2 = -0.8, which becomes 0.
        if (min < 0)
            max += Math.abs(min);

        max *= (percentage / 100d);

        if (min < 0)
            max -= Math.abs(min);

        int exposureCompensation = (int) max;
        setExposureCompensationInternal(exposureCompensation);
    }

    @ScriptAllowed
    @Keep
    public float getMaxZoom() {
        // Legacy reports its own max zoom; CameraX reports the max zoom ratio read on the UI
        // thread, or 0 before a zoom state exists.
        if (isPaused())
            return 0f;

        if (legacyCamera != null) {
            return legacyCamera.getMaxZoom();
        } else if (cameraXController != null) {
            return UiThreadRunner.callOnUiThread(this::getZoomRatioValue);
        } else {
            return 0f;
        }
    }

    public final Float getZoomRatioValue() {
        ZoomState zoomState = cameraXController.getZoomState().getValue();
        if (zoomState == null)
            return 0.0F;

        return zoomState.getMaxZoomRatio();
    }

    @ScriptAllowed
    @Keep
    public void setZoom(Object... args) {
        Utils.checkNullArguments("SetZoom", args);
        Utils.checkNumberOfArguments("SetZoom", args, 1);

        // The range is checked before the paused check, so an invalid value throws even while
        // paused; a value that fails to parse becomes -1 and is rejected.
        float percent = NumberUtils.parseFloat(args[0], -1f);
        if ((percent < 0) || (percent > 100))
            throw new IllegalArgumentException("SetZoom(): Zoom value must be between 0 and 100");

        if (isPaused())
            return;

        setZoomPercent(percent);
    }

    @ScriptAllowed
    @Keep
    public void setFlashMode(Object... args) {
        Utils.checkNullArguments("SetFlashMode", args);
        Utils.checkNumberOfArguments("SetFlashMode", args, 1);

        String flashMode = StringUtils.asStringOrDefault(args[0], "");
        if (isPaused())
            return;

        if (TextUtils.isEmpty(flashMode))
            throw new IllegalArgumentException("SetFlashMode(): Empty flash mode argument");

        setFlashModeInternal(flashMode);
    }

    @ScriptAllowed
    @SuppressLint("NewApi")
    @Keep
    public NativeArray getSupportedAspectRatios() {
        if (isPaused())
            return new NativeArray(0L);

        // Legacy lists its own ratios. CameraX reads the JPEG output sizes from the camera2 stream
        // configuration and collects their ratios in a set, so duplicates disappear and the order
        // is unspecified; any error gives an empty array.
        if (legacyCamera != null) {
            if (!legacyCamera.isCameraOpened())
                throw new IllegalStateException("GetSupportedAspectRatios(): Camera is not open yet");

            NativeArray result = ScriptConverters.collectionToArray(legacyCamera.getSupportedAspectRatiosString());
            return result == null ? new NativeArray(0L) : result;
        }

        if (cameraXController == null)
            throw new NullPointerException("GetSupportedAspectRatios(): Camera view not found");

        try {
            CameraInfoImpl cameraInfo = getCamera2Info();
            StreamConfigurationMap map = (StreamConfigurationMap) cameraInfo.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null)
                return new NativeArray(0L);

            Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
            if (sizes == null)
                return new NativeArray(0L);

            Set aspectRatios = new HashSet<>();

            for (Size size : sizes) {
                if (size != null)
                    aspectRatios.add(CameraHelper.getAspectRatio(size));
            }

            NativeArray result = ScriptConverters.collectionToArray(aspectRatios);
            return result == null ? new NativeArray(0L) : result;
        } catch (Exception ignore) {
            return new NativeArray(0L);
        }
    }

    @ScriptAllowed
    @Keep
    public NativeArray getAvailableFpsModes() {
        if (legacyCamera == null)
            return new NativeArray(0L);

        Integer[] resultArray = legacyCamera.getAvailableFpsModes().toArray(new Integer[0]);
        return new NativeArray(resultArray);
    }

    @ScriptAllowed
    @Keep
    public boolean isAdjustingToViewBounds() {
        if (isPaused())
            return false;

        if (legacyCamera == null) {
            throw new NullPointerException("IsAdjustingToViewBounds(): Camera view not found");
        } else if (!legacyCamera.isCameraOpened()) {
            throw new IllegalStateException("IsAdjustingToViewBounds(): Camera is not open yet");
        }

        return legacyCamera.getAdjustViewBounds();
    }

    @ScriptAllowed
    @Keep
    public String getFlashMode() {
        if (isPaused())
            return "";

        if (legacyCamera != null) {
            final int oSetParam = legacyCamera.getFlash();

            switch (oSetParam) {
                case 0:
                    return "off";

                case 1:
                    return "on";

                case 2:
                    return "torch";

                case 3:
                    return "auto";

                case 4:
                    return "red_eye";

                default:
                    return "";
            }
        }

        // The torch is checked first, because on CameraX it is separate from the capture flash
        // mode; capture modes 0, 1 and 2 are read back as "auto", "on" and "off".
        if (cameraXController != null) {
            Integer torchState = UiThreadRunner.callOnUiThread(this::getTorchStateValue);
            if (torchState == 1)
                return "torch";

            int flashMode = UiThreadRunner.callOnUiThread(cameraXController::getImageCaptureFlashMode);
            switch (flashMode) {
                case 0:
                    return "auto";

                case 1:
                    return "on";

                case 2:
                    return "off";

                default:
                    return "";
            }
        }

        Utils.logWarning("CameraViews", "No camera is opened, cannot obtain flash mode");
        return "";
    }

    public final Integer getTorchStateValue() {
        Integer result = cameraXController.getTorchState().getValue();
        return result == null ? 0 : result;
    }

    // The percentage is stored even when it is unchanged. Example: 50 becomes 0.5; a second call
    // with 50 finds zoomFraction already 0.5 and applies nothing.
    public void setZoomPercent(float percent) {
        storeInternalVariable("ZOOM", percent);

        float zoom = percent / 100f;
        if (zoom == zoomFraction)
            return;

        zoomFraction = zoom;
        if (Utils.isUiThread()) {
            setZoomOnCameras(zoom);
        } else {
            post(() -> applyZoomOnUi(zoom));
        }
    }

    // A timeout of 0 keeps the controller visible until it is hidden.
    public final void showVideoController() {
        if (videoController != null)
            videoController.show(0);
    }

    // Both camera previews are hidden first. BitmapLoader.isImage then picks the photo branch,
    // which stops any video, or the video branch, which clears the photo. The video is positioned
    // at 1 ms without starting playback, and its controller is shown on a later UI pass.
    public void displayMediaPreview(File resultFile) {
        if (legacyCamera != null)
            legacyCamera.setVisibility(View.GONE);

        if (cameraXView != null)
            cameraXView.setVisibility(View.GONE);

        Uri uri = Uri.fromFile(resultFile);

        if (BitmapLoader.isImage(resultFile)) {
            if (photoPreview == null)
                return;

            if (videoPreview != null) {
                videoPreview.stopPlayback();
                videoPreview.setVisibility(View.GONE);
            }

            if (videoController != null)
                videoController.hide();

            photoPreview.setVisibility(View.VISIBLE);
            photoPreview.setImageURI(uri);

            if (imageOverlayView != null)
                imageOverlayView.setVisibility(View.GONE);
        } else {
            if (videoPreview == null)
                return;

            if (photoPreview != null) {
                photoPreview.setImageURI(null);
                photoPreview.setVisibility(View.GONE);
            }

            if (imageOverlayView != null)
                imageOverlayView.setVisibility(View.GONE);

            videoPreview.setVisibility(View.VISIBLE);
            videoPreview.setVideoURI(uri);

            videoPreview.seekTo(1);

            post(this::showVideoController);
        }
    }

    // Used only by CameraX captures. The saved URI's path becomes the file handed to
    // savePictureFile on the executor, after the same in-flight and callback guards as
    // onPictureTaken.
    public final void handlePickedPhotoUri(ImageCapture.OutputFileResults saved) {
        try {
            checkCameraPermission();
            ExecutorService executor = getExecutor();

            if ((photoFuture != null) && !photoFuture.isDone())
                return;

            if (photoCallback == null)
                return;

            Uri uri = saved.getSavedUri();
            if (uri == null)
                throw new NullPointerException("Empty file uri");

            String path = uri.getPath();
            if (TextUtils.isEmpty(path))
                throw new NullPointerException("Empty file path extracted from URI");

            File file = new File(path);
            photoFuture = executor.submit(() -> savePictureFile(file));
        } catch (Exception e) {
            reportError(e);
        }
    }

    public final void takePictureCameraX(ImageSavedCallback savedCallback, ImageErrorCallback errorCallback) {
        // The output options point at targetPhoto, which takePictureInternal set. Legacy capture
        // ignores them and delivers bytes to onPictureTaken, while CameraX first re-enables
        // capture without dropping analysis or video.
        ImageCapture.OutputFileOptions.Builder optionsBuilder = new ImageCapture.OutputFileOptions.Builder(targetPhoto);

        ImageCapture.OutputFileOptions options = optionsBuilder.build();

        if (legacyCamera != null) {
            legacyCamera.takePicture(new PictureRequest());
        } else if (cameraXController != null) {
            updateUseCases(1);
            ExecutorService executor = getExecutor();
            DelegatingListener listener = new DelegatingListener(savedCallback, errorCallback);
            cameraXController.takePicture(options, executor, listener);
        }
    }

    @ScriptAllowed
    @Keep
    public void takePicture(Object... args) {
        Utils.checkNumberOfArgumentsRange("TakePicture", args, 0, 1);

        final NativeObject config = (NativeObject) Utils.getArgument(args, 0, null);

        if (isPaused())
            return;

        final String fileName;

        if (config != null) {
            // Width and height of -1 mean no resizing; a missing config also clears photoCallback,
            // so the picture is not saved.
            fileName = ScriptObjectUtils.getString(config, "filename", "ph_" + UUID.randomUUID().toString() + ".jpg");
            photoCallback = ScriptObjectUtils.getObject(config, "onFinished", null);
            photoWidth = ScriptObjectUtils.getInt(config, "width", -1);
            photoHeight = ScriptObjectUtils.getInt(config, "height", -1);
        } else {
            fileName = "ph_" + UUID.randomUUID().toString() + ".jpg";
            photoCallback = null;
            photoWidth = -1;
            photoHeight = -1;
        }

        if (TextUtils.isEmpty(fileName))
            throw new IllegalArgumentException("TakePicture(): Empty photo file name");

        takePictureInternal(fileName, savedResult -> handlePickedPhotoUri(savedResult), error -> reportCameraError(error));
    }

    public final void savePictureFile(File targetFile) {
        savePhotoFile(dataObject, propertyName, photoCallback, targetFile, photoWidth, photoHeight);
    }

    public final void savePictureBytes(byte[] oJpeg) {
        savePhotoBytes(dataObject, propertyName, photoCallback, oJpeg, photoWidth, photoHeight);
    }

    // A positive width or height resizes the image into targetPhoto at quality 90, fitting both
    // limits or scaling by one of them. The field stores only the file name, which getValueAsFile
    // later resolves under the app files folder.
    public final void savePhotoFile(IXoneObject oDataObject, String propName, Object oCallback, File imageFile, int width, int height) {
        try {
            File photoFile = getTargetPhoto();
            if (photoFile == null)
                throw new IllegalStateException("Target photo path not set");

            File photoDir = photoFile.getParentFile();
            if ((photoDir != null) && !photoDir.exists()) {
                if (!photoDir.mkdirs())
                    throw new IOException("Cannot create parent directory " + photoDir.getAbsolutePath());
            }

            if ((width > 0) && (height > 0))
                BitmapLoader.resizeToFit(imageFile, photoFile, width, height, 90);
            else if (width > 0)
                BitmapLoader.resizeToWidth(imageFile, photoFile, width, 90);
            else if (height > 0)
                BitmapLoader.resizeToHeight(imageFile, photoFile, height, 90);

            // On one specific device model, matched by manufacturer and model strings, the image
            // is rotated 180 degrees.
            if (Build.MANUFACTURER.equals("Xiaomi") && Build.MODEL.equals("Redmi Note 8T"))
                BitmapLoader.rotate(imageFile, 180);

            String name = imageFile.getName();

            if ((oDataObject != null) && !TextUtils.isEmpty(propName))
                oDataObject.put(propName, name);

            showCapturedMedia(imageFile);

            callScript(oCallback, name);
        } catch (Exception e) {
            reportError(e);
        } finally {
            // targetPhoto is cleared whether the save succeeds or fails, so every capture needs a
            // new target from takePictureInternal.
            setTargetPhoto(null);
        }
    }

    public final void savePhotoBytes(IXoneObject oDataObject, String propName, Object oCallback, final byte[] oJpeg, int width, int height) {
        try {
            File photoFile = getTargetPhoto();
            if (photoFile == null) {
                throw new IllegalStateException("Target photo path not set");
            }

            File photoDir = photoFile.getParentFile();
            if ((photoDir != null) && !photoDir.exists()) {
                if (!photoDir.mkdirs()) {
                    throw new IOException("Cannot create parent directory " + photoDir.getAbsolutePath());
                }
            }

            if ((width > 0) && (height > 0)) {
                BitmapLoader.resizeToFit(oJpeg, photoFile, width, height, 90);
            } else if (width > 0) {
                BitmapLoader.resizeToWidth(oJpeg, photoFile, width, 90);
            } else if (height > 0) {
                BitmapLoader.resizeToHeight(oJpeg, photoFile, height, 90);
            } else {
                // Without any size limit the received JPEG bytes are written unchanged.
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(photoFile);
                    fos.write(oJpeg);
                } finally {
                    Utils.closeSafely(fos);
                }
            }

            if (Build.MANUFACTURER.equals("Xiaomi") && Build.MODEL.equals("Redmi Note 8T"))
                BitmapLoader.rotate(photoFile, 180);

            String name = photoFile.getName();

            if ((oDataObject != null) && !TextUtils.isEmpty(propName)) {
                oDataObject.put(propName, name);
            }

            showCapturedMedia(photoFile);

            callScript(oCallback, name);
        } catch (Exception e) {
            reportError(e);
        } finally {
            setTargetPhoto(null);
        }
    }

    // Stores the video's file name in the field, shows it in the preview and passes the name to
    // the script callback; errors are reported.
    public final void notifyVideoSaved(IXoneObject oDataObject, String propName, Object oCallback, File videoFile) {
        try {
            String name = videoFile.getName();

            if ((oDataObject != null) && !TextUtils.isEmpty(propName))
                oDataObject.put(propName, name);

            showCapturedMedia(videoFile);

            callScript(oCallback, name);
        } catch (Exception e) {
            reportError(e);
        }
    }

    public final void setupBarcodeAnalysis() {
        if (cameraXController == null)
            return;

        ExecutorService executor = getExecutor();

        // The analyzer runs on the shared executor with backpressure strategy 0; the target size
        // is set only when both dimensions are positive, 1024x768 by default.
        cameraXController.setImageAnalysisBackpressureStrategy(0);
        cameraXController.setImageAnalysisAnalyzer(executor, new CameraViewListener(this));

        if ((analysisWidth > 0) && (analysisHeight > 0)) {
            Size resolution = new Size(analysisWidth, analysisHeight);
            CameraController.OutputSize analysisSize = new CameraController.OutputSize(resolution);
            cameraXController.setImageAnalysisTargetSize(analysisSize);
        }

        // Enabling only analysis (2) replaces the capture use case set in setupPreviewView;
        // takePictureCameraX adds capture back through updateUseCases when a picture is taken.
        cameraXController.setEnabledUseCases(2);
    }

    @ScriptAllowed
    @Keep
    public void setOnCodeScanned(Object... args) {
        Utils.checkNullArguments("SetOnCodeScanned", args);
        Utils.checkNumberOfArguments("SetOnCodeScanned", args, 1);

        if (isPaused())
            return;

        Object callback = args[0];
        // The callback is bound as the "oncodescanned" handler, which every scan path looks up
        // before decoding. Scanning is then started on the queue of whichever backend exists.
        dataObject.bind(false, propertyName, "oncodescanned", callback);

        orientationListener.enable();

        if (legacyCamera != null) {
            legacyCamera.post(this::startScanningUi);
        } else if (cameraXController != null) {
            post(this::setupBarcodeAnalysis);
        }
    }

    public final void startScanningUi() {
        legacyCamera.setScanning(true);
    }

    // Returns the accepted codes as a script array, creating the empty list on first use.
    @ScriptAllowed
    @Keep
    public NativeArray getScannedCodes() {
        if (scannedCodes == null)
            scannedCodes = new CopyOnWriteArrayList<>();

        return ScriptConverters.listToArray(scannedCodes);
    }

    @ScriptAllowed
    @Keep
    public void clearScannedCodes() {
        // Clearing lets previously accepted codes fire the event again.
        if (scannedCodes == null)
            return;

        scannedCodes.clear();
    }

    @ScriptAllowed
    @Keep
    public void setOnLicensePlateScanned(Object... args) {
        Utils.checkNullArguments("SetOnLicensePlateScanned", args);
        Utils.checkNumberOfArguments("SetOnLicensePlateScanned", args, 1);

        if ((args[0] != null) && !(args[0] instanceof Function))
            throw new IllegalArgumentException("SetOnLicensePlateScanned(): Invalid argument of type " + args[0].getClass().getSimpleName());

        Function cb = (Function) args[0];
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at call sites, so callers write "throw
        // sneakyThrow(t)" and the compiler accepts it; the method never returns normally.
        throw (T) thrown;
    }
}
