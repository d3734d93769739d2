/*
 * Hosts a SurfaceView child and drives an android.hardware.Camera behind it. start picks the first
 * camera of the wanted facing, applies focus and flash, tells listeners it opened, starts the
 * preview and then tells them it is ready. stop ends any recording and releases the camera. A
 * non-null camera field is the one test for "open": zoom, exposure and focus setters return
 * quietly while closed, picture and recording calls throw, and autofocus, flash and scanning
 * settings are stored and applied at the next start. Surface callbacks track the holder so the
 * preview attaches to the display whenever both the camera and the surface exist.
 */
package legacycamera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import pictures.PictureRequest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera view of XOneCameraView's "v1" and "v2" camera APIs: a preview surface over the
 * platform camera, with facing, flash, zoom, focus, exposure, still pictures, video recording and
 * preview frames for barcode scanning. Listeners hear of the camera opening and closing, frames,
 * pictures and videos. Both APIs run on android.hardware.Camera here; the Camera1 flag is kept.
 * A device without a camera of the wanted facing leaves the view closed.
 */
public class LegacyCamera extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** What the camera view tells its owner. */
    public interface Listener {
        void onCameraReady(LegacyCamera cameraView);

        void onCameraOpened(LegacyCamera cameraView);

        void onCameraClosed(LegacyCamera cameraView);

        void onPreviewFrame(LegacyCamera cameraView, byte[] bytes, int width, int height, int timestampMillis);

        void onPictureTaken(LegacyCamera cameraView, byte[] bytes, int timestampMillis);

        void onVideoTaken(LegacyCamera cameraView, String videoFile, int videoWidth, int videoHeight);
    }

    // Flash codes: 0 off, 1 on, 2 torch, 3 auto, 4 red eye.
    private static final String[] FLASH_MODES = {
            Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH,
            Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_RED_EYE};

    /**
     * Iteration runs over a snapshot, so a listener that adds or removes listeners during a
     * callback does not disturb the loop that called it.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final SurfaceView surfaceView;
    /**
     * Null until the surface is created and again after it is destroyed; startPreview then starts
     * the camera without setting a display.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Non-null exactly while the camera is open; most methods test this before touching the
     * camera.
     */
    private Camera camera;
    /**
     * Index from findCameraId while open, reset to -1 by stop.
     */
    private int cameraId = -1;
    /**
     * Sensor orientation in degrees, taken when the camera opens and added to the caller's
     * orientation for the recording hint.
     */
    private int cameraOrientation;
    private boolean useCamera1Api = true;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean autoFocus;
    /**
     * Index into FLASH_MODES; setFlash keeps it in 0..4.
     */
    private int flash;
    private boolean scanning;
    private boolean adjustViewBounds = true;
    /**
     * Set only after startRecording succeeds and cleared by stopRecording, so isRecording reflects
     * a running recorder.
     */
    private MediaRecorder mediaRecorder;
    private String videoPath;
    /**
     * Copied from the profile when recording starts and reported to onVideoTaken when it ends.
     */
    private int videoWidth;
    private int videoHeight;

    public LegacyCamera(Context context) {
        this(context, null);
    }

    public LegacyCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        // The callbacks let surfaceCreated attach the display once the surface exists, even if the
        // camera opened first.
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUseCamera1Api(boolean useCamera1Api) {
        this.useCamera1Api = useCamera1Api;
    }

    public boolean getUseCamera1Api() {
        return useCamera1Api;
    }

    public void addListener(Listener listener) {
        // Null and duplicate listeners are ignored, so each listener hears each event once.
        if ((listener != null) && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Opens the camera of the current facing and starts its preview; an open camera stays. */
    public void start() {
        // Calling start on an open camera changes nothing and fires no listener events.
        if (camera != null)
            return;

        int id = findCameraId(facing);
        // No camera with this facing: the view stays closed and no listener is told.
        if (id == -1)
            return;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);

        // If Camera.open throws, nothing has been assigned yet, so the view stays closed.
        camera = Camera.open(id);
        if (camera == null)
            return;

        cameraId = id;
        cameraOrientation = info.orientation;
        // Parameters are applied before the preview starts, so focus and flash chosen while closed
        // take effect now.
        applyParameters();

        for (Listener listener : listeners)
            listener.onCameraOpened(this);

        startPreview();

        for (Listener listener : listeners)
            listener.onCameraReady(this);
    }

    /** Ends any recording, stops the preview and releases the camera. */
    public void stop() {
        if (camera == null)
            return;

        // The recording is ended first because the recorder holds the unlocked camera;
        // stopRecording relocks it before release.
        if (isRecording()) {
            try {
                stopRecording();
            } catch (RuntimeException e) {
                // A recording stopped too soon after its start holds no video; the camera still closes.
                e.printStackTrace();
            }
        }

        // Clearing the callback means onPreviewFrame no longer receives frames from a camera about
        // to be released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        cameraId = -1;

        for (Listener listener : listeners)
            listener.onCameraClosed(this);
    }

    public boolean isCameraOpened() {
        return camera != null;
    }

    public int getCameraId() {
        return cameraId;
    }

    /** Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT; an open camera is reopened. */
    public void setFacing(int facing) {
        // Same facing is a no-op; a new facing while closed is only stored for the next start.
        if (this.facing == facing)
            return;

        this.facing = facing;
        if (camera != null) {
            // Reopening fires onCameraClosed, then onCameraOpened and onCameraReady for the new
            // camera.
            stop();
            start();
        }
    }

    public int getFacing() {
        return facing;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        if (camera != null)
            applyParameters();
    }

    public boolean getAutoFocus() {
        return autoFocus;
    }

    public void setFlash(int flash) {
        // For example 5 or -1 throws, and the stored flash is left unchanged.
        if ((flash < 0) || (flash >= FLASH_MODES.length))
            throw new IllegalArgumentException("Unknown flash mode " + flash);

        this.flash = flash;
        // A mode the camera does not support is skipped in applyParameters and the camera keeps
        // its current flash.
        if (camera != null)
            applyParameters();
    }

    public int getFlash() {
        return flash;
    }

    /** While scanning, every preview frame goes to the listeners' onPreviewFrame. */
    public void setScanning(boolean scanning) {
        this.scanning = scanning;
        // While closed only the flag changes; startPreview applies it on the next start.
        if (camera != null)
            camera.setPreviewCallback(scanning ? this : null);
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean getAdjustViewBounds() {
        return adjustViewBounds;
    }

    public void setAdjustViewBounds(boolean adjustViewBounds) {
        this.adjustViewBounds = adjustViewBounds;
    }

    /** The zoom as a fraction (0..1) of the camera's zoom range. */
    public void setZoom(float zoom) {
        if (camera == null)
            return;

        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported())
            return;

        // Example: zoom 0.5 with a max zoom index of 30 gives index 15; 1.7 is clamped to 1 and
        // gives 30.
        float fraction = Math.max(0f, Math.min(zoom, 1f));
        // Camera zoom is set as an index into the ratio list, not as a ratio.
        parameters.setZoom(Math.round(fraction * parameters.getMaxZoom()));
        camera.setParameters(parameters);
    }

    /** The highest zoom ratio (1.0 is no zoom); 0 while closed. */
    public float getMaxZoom() {
        if (camera == null)
            return 0f;

        Camera.Parameters parameters = camera.getParameters();
        // 1 means no zoom beyond the normal view.
        if (!parameters.isZoomSupported())
            return 1f;

        List<Integer> ratios = parameters.getZoomRatios();
        if ((ratios == null) || ratios.isEmpty())
            return 1f;

        // Ratios are in hundredths and rise with the index; a last ratio of 400 gives 4.0.
        return ratios.get(ratios.size() - 1) / 100f;
    }

    public void setExposureCompensation(int exposureCompensation) {
        if (camera == null)
            return;

        Camera.Parameters parameters = camera.getParameters();
        // The value is clamped to the camera's range, e.g. min -12 and max 12 turn a request of 20
        // into 12.
        int value = Math.max(parameters.getMinExposureCompensation(),
                Math.min(exposureCompensation, parameters.getMaxExposureCompensation()));
        parameters.setExposureCompensation(value);
        camera.setParameters(parameters);
    }

    public int getMinExposureCompensation() {
        // Both bounds read 0 while closed.
        return camera == null ? 0 : camera.getParameters().getMinExposureCompensation();
    }

    public int getMaxExposureCompensation() {
        return camera == null ? 0 : camera.getParameters().getMaxExposureCompensation();
    }

    /** Focuses on the point (x, y) of this view. */
    public void setFocusArea(float x, float y) {
        if (camera == null)
            return;

        int width = getWidth();
        int height = getHeight();
        // Before layout the size is 0 and no area can be derived, so nothing happens.
        if ((width <= 0) || (height <= 0))
            return;

        // Camera areas run from -1000 to 1000 on both axes.
        int cx = Math.round(x / width * 2000f) - 1000;
        int cy = Math.round(y / height * 2000f) - 1000;
        // The area is a 200-unit square around the point, clamped at the edges: x 540 in a width
        // of 1080 gives cx 0 and -100..100; x 1080 gives cx 1000 and 900..1000.
        Rect rect = new Rect(clampArea(cx - 100), clampArea(cy - 100), clampArea(cx + 100), clampArea(cy + 100));
        // One area at the highest weight, used for focus and metering alike.
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));

        Camera.Parameters parameters = camera.getParameters();
        // Areas are only set when the camera accepts at least one of that kind.
        if (parameters.getMaxNumFocusAreas() > 0)
            parameters.setFocusAreas(areas);
        if (parameters.getMaxNumMeteringAreas() > 0)
            parameters.setMeteringAreas(areas);
        // Auto mode makes autoFocus run a single pass on the area; it replaces any continuous mode
        // until applyParameters runs again on setAutoFocus, setFlash or reopen.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);

        // A null callback means the focus result is not reported.
        camera.autoFocus(null);
    }

    /** The open camera's sensor orientation in degrees. */
    public int getCurrentCameraDeviceOrientation() {
        // Unlike most getters this throws rather than returning a default while closed.
        if (camera == null)
            throw new IllegalStateException("Camera is not open yet");

        return cameraOrientation;
    }

    /** The aspect ratios ("4:3", "16:9", ...) of the picture sizes the camera offers. */
    public Set<String> getSupportedAspectRatiosString() {
        // LinkedHashSet drops repeated ratios and keeps the order of the first picture size giving
        // each.
        Set<String> result = new LinkedHashSet<>();
        if (camera == null)
            return result;

        List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
        if (sizes == null)
            return result;

        for (Camera.Size size : sizes) {
            // 4032x3024 has gcd 1008 and gives 4:3; 1920x1080 has gcd 120 and gives 16:9; a 0x0
            // size gives gcd 0 and is skipped.
            int gcd = gcd(size.width, size.height);
            if (gcd > 0)
                result.add((size.width / gcd) + ":" + (size.height / gcd));
        }
        return result;
    }

    /** The highest frame rates (frames per second) of the camera's preview ranges. */
    public List<Integer> getAvailableFpsModes() {
        List<Integer> result = new ArrayList<>();
        if (camera == null)
            return result;

        List<int[]> ranges = camera.getParameters().getSupportedPreviewFpsRange();
        if (ranges == null)
            return result;

        for (int[] range : ranges) {
            // Ranges are in thousandths of a frame per second, so {15000, 30000} gives 30; each
            // rate is listed once, in range order.
            int fps = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000;
            if (!result.contains(fps))
                result.add(fps);
        }
        return result;
    }

    /** Takes a still picture; the JPEG goes to the listeners' onPictureTaken. */
    public void takePicture(PictureRequest request) {
        // A closed camera throws rather than silently taking no picture.
        if (camera == null)
            throw new IllegalStateException("Camera is not open yet");

        // Only the JPEG callback is given; shutter and raw callbacks are null.
        camera.takePicture(null, null, (data, cam) -> {
            // Uptime milliseconds cast to int, the same timebase as preview frame timestamps.
            int timestamp = (int) SystemClock.uptimeMillis();
            // The preview stops once a picture is taken.
            cam.startPreview();
            // The preview is restarted before listeners run, so it resumes even if a listener
            // throws.
            for (Listener listener : listeners)
                listener.onPictureTaken(this, data, timestamp);
        });
    }

    public boolean isRecording() {
        return mediaRecorder != null;
    }

    /**
     * Records video to path with the profile's settings. maxDuration is in seconds and maxFileSize
     * in bytes; 0 or below means no limit. When a limit is reached the recording ends.
     */
    public void startRecording(String path, int maxDuration, int maxFileSize, boolean sound, CamcorderProfile profile, int orientation) throws IOException {
        if (camera == null)
            throw new IllegalStateException("Camera is not open yet");

        // A second recording while one runs is refused.
        if (mediaRecorder != null)
            throw new IllegalStateException("Already recording");

        // The camera must be unlocked before MediaRecorder can take it in setCamera.
        camera.unlock();

        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setCamera(camera);
            // MediaRecorder needs its sources set before the output format and encoders, hence
            // this order.
            if (sound)
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (sound) {
                recorder.setProfile(profile);
            } else {
                // Without sound only the video fields of the profile are copied, so the file has
                // no audio track.
                recorder.setOutputFormat(profile.fileFormat);
                recorder.setVideoFrameRate(profile.videoFrameRate);
                recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                recorder.setVideoEncodingBitRate(profile.videoBitRate);
                recorder.setVideoEncoder(profile.videoCodec);
            }
            recorder.setOutputFile(path);
            if (maxDuration > 0)
                recorder.setMaxDuration(maxDuration * 1000);
            if (maxFileSize > 0)
                recorder.setMaxFileSize(maxFileSize);
            // Example: sensor 90 plus orientation 270 gives a hint of 0.
            recorder.setOrientationHint((cameraOrientation + orientation) % 360);
            // With a surface, the preview keeps showing while recording.
            if (surfaceHolder != null)
                recorder.setPreviewDisplay(surfaceHolder.getSurface());
            recorder.setOnInfoListener((mr, what, extra) -> {
                if ((what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) ||
                        (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED))
                    post(this::stopRecording);
            });

            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            camera.lock();
            throw e;
        }

        // State is stored only after start succeeded.
        mediaRecorder = recorder;
        videoPath = path;
        videoWidth = profile.videoFrameWidth;
        videoHeight = profile.videoFrameHeight;
    }

    /** Ends the recording and tells the listeners of the video. */
    public void stopRecording() {
        MediaRecorder recorder = mediaRecorder;
        if (recorder == null)
            return;

        // Clearing the field first makes a second call, such as a posted limit stop after stop(),
        // return early.
        mediaRecorder = null;
        try {
            // If stop throws, finally still releases and relocks, but the exception skips the
            // listener loop, so no video is reported.
            recorder.stop();
        } finally {
            recorder.release();
            // Relocking takes the camera back from the recorder for preview and pictures.
            if (camera != null)
                camera.lock();
        }

        for (Listener listener : listeners)
            listener.onVideoTaken(this, videoPath, videoWidth, videoHeight);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames arriving while not scanning, or without data, are ignored.
        if (!scanning || (data == null))
            return;

        // Width and height are read from the current parameters for every frame.
        Camera.Size size = cam.getParameters().getPreviewSize();
        int timestamp = (int) SystemClock.uptimeMillis();
        for (Listener listener : listeners)
            listener.onPreviewFrame(this, data, size.width, size.height, timestamp);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // startPreview does nothing while the camera is closed; otherwise it attaches the new
        // surface.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size changes only refresh the holder; the preview size is not changed here.
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open with its preview stopped; surfaceCreated restarts it on a new
        // surface.
        surfaceHolder = null;
        if (camera != null)
            camera.stopPreview();
    }

    private void startPreview() {
        if (camera == null)
            return;

        try {
            if (surfaceHolder != null)
                camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            // A display that cannot be set is logged and the preview is started anyway.
            e.printStackTrace();
        }

        // The scanning flag is applied each time the preview starts.
        camera.setPreviewCallback(scanning ? this : null);
        camera.startPreview();
    }

    private void applyParameters() {
        Camera.Parameters parameters = camera.getParameters();

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus only when autoFocus is on and supported; else fixed focus if
        // supported; else the focus mode is left as the camera has it.
        if (autoFocus && (focusModes != null) && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        else if ((focusModes != null) && focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);

        List<String> flashModes = parameters.getSupportedFlashModes();
        // An unsupported flash mode leaves the camera's flash as it is.
        if ((flashModes != null) && flashModes.contains(FLASH_MODES[flash]))
            parameters.setFlashMode(FLASH_MODES[flash]);

        camera.setParameters(parameters);
    }

    private static int findCameraId(int facing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Cameras are checked in index order, so with two back cameras the lower index wins.
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return -1;
    }

    private static int clampArea(int value) {
        // Keeps a value inside the camera area range of -1000 to 1000.
        return Math.max(-1000, Math.min(value, 1000));
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm: 1920,1080 gives remainders 840, 240, 120, then 0, so the result is
        // 120; gcd(0,0) is 0.
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return Math.abs(a);
    }
}
