// Stand-in for androidx.camera.view.CameraController: the camera a PreviewView shows, with its use cases, analyzer, zoom, torch and capture settings; there is no camera here, so none opens, no frames come and pictures fail with ERROR_CAMERA_CLOSED.
package androidx.camera.view;

import android.content.Context;
import android.util.Size;

import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.TorchState;
import androidx.camera.core.ZoomState;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.video.AudioConfig;
import androidx.core.util.Consumer;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.Executor;

public abstract class CameraController {

    public static final int IMAGE_CAPTURE = 1;
    public static final int IMAGE_ANALYSIS = 1 << 1;
    public static final int VIDEO_CAPTURE = 1 << 2;

    /** A wanted output size. */
    public static final class OutputSize {
        private final Size mResolution;
        private final int mAspectRatio;

        public OutputSize(Size resolution) {
            mResolution = resolution;
            mAspectRatio = -1;
        }

        public OutputSize(int aspectRatio) {
            mResolution = null;
            mAspectRatio = aspectRatio;
        }

        public Size getResolution() {
            return mResolution;
        }

        public int getAspectRatio() {
            return mAspectRatio;
        }
    }

    private static final class FixedZoomState implements ZoomState {
        private final float mRatio;
        private final float mLinear;

        FixedZoomState(float ratio, float linear) {
            mRatio = ratio;
            mLinear = linear;
        }

        @Override
        public float getZoomRatio() {
            return mRatio;
        }

        @Override
        public float getMaxZoomRatio() {
            return 1f;
        }

        @Override
        public float getMinZoomRatio() {
            return 1f;
        }

        @Override
        public float getLinearZoom() {
            return mLinear;
        }
    }

    final Context mAppContext;
    PreviewView mPreviewView;
    private int mEnabledUseCases = IMAGE_CAPTURE | IMAGE_ANALYSIS;
    private CameraSelector mCameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
    private Executor mAnalysisExecutor;
    private ImageAnalysis.Analyzer mAnalyzer;
    private int mBackpressureStrategy = ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST;
    private OutputSize mAnalysisTargetSize;
    private int mFlashMode = ImageCapture.FLASH_MODE_OFF;
    private boolean mPinchToZoomEnabled = true;
    private boolean mTapToFocusEnabled = true;
    private final MutableLiveData<Integer> mTorchState = new MutableLiveData<>(TorchState.OFF);
    private final MutableLiveData<ZoomState> mZoomState = new MutableLiveData<ZoomState>(new FixedZoomState(1f, 0f));

    protected CameraController(Context context) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    void attachPreviewSurface(PreviewView previewView) {
        mPreviewView = previewView;
    }

    void clearPreviewSurface() {
        mPreviewView = null;
    }

    public void setEnabledUseCases(int enabledUseCases) {
        mEnabledUseCases = enabledUseCases;
    }

    public boolean isImageCaptureEnabled() {
        return (mEnabledUseCases & IMAGE_CAPTURE) != 0;
    }

    public boolean isImageAnalysisEnabled() {
        return (mEnabledUseCases & IMAGE_ANALYSIS) != 0;
    }

    public boolean isVideoCaptureEnabled() {
        return (mEnabledUseCases & VIDEO_CAPTURE) != 0;
    }

    public void setCameraSelector(CameraSelector cameraSelector) {
        mCameraSelector = cameraSelector;
    }

    public CameraSelector getCameraSelector() {
        return mCameraSelector;
    }

    public boolean hasCamera(CameraSelector cameraSelector) {
        // Always false here; CameraX checks the cameras the device has.
        return false;
    }

    public void setImageAnalysisAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
        mAnalysisExecutor = executor;
        mAnalyzer = analyzer;
    }

    public void clearImageAnalysisAnalyzer() {
        mAnalysisExecutor = null;
        mAnalyzer = null;
    }

    public void setImageAnalysisBackpressureStrategy(int strategy) {
        mBackpressureStrategy = strategy;
    }

    public int getImageAnalysisBackpressureStrategy() {
        return mBackpressureStrategy;
    }

    public void setImageAnalysisTargetSize(OutputSize targetSize) {
        mAnalysisTargetSize = targetSize;
    }

    public OutputSize getImageAnalysisTargetSize() {
        return mAnalysisTargetSize;
    }

    public void setImageCaptureFlashMode(int flashMode) {
        mFlashMode = flashMode;
    }

    public int getImageCaptureFlashMode() {
        return mFlashMode;
    }

    public void takePicture(ImageCapture.OutputFileOptions outputFileOptions, Executor executor,
                            final ImageCapture.OnImageSavedCallback imageSavedCallback) {
        // Always fails with ERROR_CAMERA_CLOSED on the given executor, whatever use cases are
        // enabled; CameraX takes the picture from the bound camera.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                imageSavedCallback.onError(new ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED,
                        "No camera is available", null));
            }
        });
    }

    /**
     * Does nothing here, so getTorchState stays OFF; CameraX switches the camera's torch and
     * returns a future.
     */
    public void enableTorch(boolean torchEnabled) {
    }

    public LiveData<Integer> getTorchState() {
        return mTorchState;
    }

    public LiveData<ZoomState> getZoomState() {
        return mZoomState;
    }

    /**
     * Does nothing here, so getZoomState keeps ratio 1 and linear zoom 0; CameraX sets the
     * camera's zoom and returns a future.
     */
    public void setZoomRatio(float zoomRatio) {
    }

    /**
     * Ignored likewise; zoom never changes here.
     */
    public void setLinearZoom(float linearZoom) {
    }

    public void setPinchToZoomEnabled(boolean enabled) {
        mPinchToZoomEnabled = enabled;
    }

    public boolean isPinchToZoomEnabled() {
        return mPinchToZoomEnabled;
    }

    public void setTapToFocusEnabled(boolean enabled) {
        mTapToFocusEnabled = enabled;
    }

    public boolean isTapToFocusEnabled() {
        return mTapToFocusEnabled;
    }

    public boolean isRecording() {
        // Always false here, as startRecording never starts a recording.
        return false;
    }

    /** Records video to the file; with no camera here none is initialized, so this throws. */
    public Recording startRecording(FileOutputOptions outputOptions, AudioConfig audioConfig, Executor executor,
                                    Consumer<VideoRecordEvent> listener) {
        throw new IllegalStateException("Camera not initialized.");
    }

    /** The open camera's information; null while no camera is open, as here. */
    public CameraInfo getCameraInfo() {
        return null;
    }

    /** The open camera's controls; null while no camera is open, as here. */
    public CameraControl getCameraControl() {
        return null;
    }
}
