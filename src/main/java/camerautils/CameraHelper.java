package camerautils;

import android.media.CamcorderProfile;
import android.util.Size;

import androidx.camera.core.ImageProxy;
import androidx.camera.view.LifecycleCameraController;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of XOneCameraView: releasing a CameraX controller and a frame, turning the luminance
 * (Y) plane of a preview frame for a second barcode read, and the video quality names ("480p",
 * "720p", ...) of CamcorderProfile.
 */
public final class CameraHelper {

    // Quality names in the order they are listed, paired with CamcorderProfile's qualities.
    private static final String[] QUALITY_NAMES = {"low", "high", "qcif", "cif", "480p", "720p", "1080p", "2160p", "qvga"};
    private static final int[] QUALITIES = {
            CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_QCIF,
            CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_QVGA};

    private CameraHelper() {
    }

    /** Stops the controller's analysis and unbinds it from its lifecycle. */
    public static void releaseController(LifecycleCameraController controller) {
        if (controller == null)
            return;

        controller.clearImageAnalysisAnalyzer();
        controller.unbind();
    }

    /** Closes the frame; null is ignored. */
    public static void closeImage(ImageProxy imageProxy) {
        if (imageProxy != null)
            imageProxy.close();
    }

    /**
     * The luminance plane turned 90 degrees clockwise. The result is laid out height wide and
     * width high; chroma bytes after the plane are kept as they are.
     */
    public static byte[] rotateNv21(byte[] data, int width, int height) {
        int size = width * height;
        if ((data == null) || (size <= 0) || (data.length < size))
            return data;

        byte[] result = data.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                result[x * height + (height - 1 - y)] = data[y * width + x];
        }
        return result;
    }

    /** The luminance plane mirrored left to right. */
    public static byte[] mirrorNv21(byte[] data, int width, int height) {
        int size = width * height;
        if ((data == null) || (size <= 0) || (data.length < size))
            return data;

        byte[] result = data.clone();
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++)
                result[row + x] = data[row + (width - 1 - x)];
        }
        return result;
    }

    /** The luminance plane inverted, so light codes on a dark ground read as dark on light. */
    public static byte[] invertNv21(byte[] data, int width, int height) {
        int size = width * height;
        if ((data == null) || (size <= 0) || (data.length < size))
            return data;

        byte[] result = data.clone();
        for (int i = 0; i < size; i++)
            result[i] = (byte) (255 - (data[i] & 0xff));
        return result;
    }

    /** The CamcorderProfile quality of a name, or -1 for an unknown name. */
    public static int qualityOf(String quality) {
        for (int i = 0; i < QUALITY_NAMES.length; i++) {
            if (QUALITY_NAMES[i].equalsIgnoreCase(quality))
                return QUALITIES[i];
        }
        return -1;
    }

    /** The names of the qualities the camera can record. */
    public static List<String> getSupportedVideoProfiles(int cameraId) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < QUALITY_NAMES.length; i++) {
            if (CamcorderProfile.hasProfile(cameraId, QUALITIES[i]))
                result.add(QUALITY_NAMES[i]);
        }
        return result;
    }

    public static boolean isVideoProfileSupported(int cameraId, String quality) {
        int value = qualityOf(quality);
        return (value != -1) && CamcorderProfile.hasProfile(cameraId, value);
    }

    /** The camera's profile of that quality; an unknown or unsupported quality throws. */
    public static CamcorderProfile getCamcorderProfile(int cameraId, String quality) {
        int value = qualityOf(quality);
        if (value == -1)
            throw new IllegalArgumentException("Unknown video quality " + quality);

        if (!CamcorderProfile.hasProfile(cameraId, value))
            throw new IllegalArgumentException("Video quality " + quality + " is not supported by camera " + cameraId);

        return CamcorderProfile.get(cameraId, value);
    }

    /** The size's aspect ratio in lowest terms, as "4:3". */
    public static String getAspectRatio(Size size) {
        int width = size.getWidth();
        int height = size.getHeight();
        int gcd = gcd(width, height);
        if (gcd == 0)
            return width + ":" + height;

        return (width / gcd) + ":" + (height / gcd);
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return Math.abs(a);
    }
}
