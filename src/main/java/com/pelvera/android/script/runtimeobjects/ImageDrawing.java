package com.pelvera.android.script.runtimeobjects;

import androidx.exifinterface.media.ExifInterface;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * EXIF helpers for images that are rewritten (rotated, resized or drawn on): the metadata of
 * the source file is copied onto the new file.
 */
public final class ImageDrawing {

    /** The EXIF tags read and copied, as named by android.media.ExifInterface. */
    public static final String[] ALL_EXIF_TAGS = {
            "Artist", "BitsPerSample", "Compression", "Copyright", "DateTime", "ImageDescription",
            "ImageLength", "ImageWidth", "Make", "Model", "Orientation", "PhotometricInterpretation",
            "PlanarConfiguration", "ResolutionUnit", "Software", "XResolution", "YResolution",
            "ExposureTime", "FNumber", "ExposureProgram", "ISOSpeedRatings", "DateTimeOriginal",
            "DateTimeDigitized", "ShutterSpeedValue", "ApertureValue", "BrightnessValue",
            "ExposureBiasValue", "MaxApertureValue", "MeteringMode", "LightSource", "Flash",
            "FocalLength", "SubSecTime", "SubSecTimeOriginal", "SubSecTimeDigitized", "ColorSpace",
            "PixelXDimension", "PixelYDimension", "ExposureMode", "WhiteBalance", "DigitalZoomRatio",
            "FocalLengthIn35mmFilm", "SceneCaptureType", "Contrast", "Saturation", "Sharpness",
            "ImageUniqueID", "UserComment", "GPSVersionID", "GPSLatitudeRef", "GPSLatitude",
            "GPSLongitudeRef", "GPSLongitude", "GPSAltitudeRef", "GPSAltitude", "GPSTimeStamp",
            "GPSSpeedRef", "GPSSpeed", "GPSImgDirectionRef", "GPSImgDirection", "GPSProcessingMethod",
            "GPSDateStamp"
    };

    private ImageDrawing() {
    }

    /**
     * Copies every tag of ALL_EXIF_TAGS present in source onto target and saves target. The
     * returned attributes of target may be changed further and saved again.
     */
    public static ExifInterface copyExifMetadata(File source, File target) throws IOException {
        ExifInterface from = new ExifInterface(source.getAbsolutePath());
        ExifInterface to = new ExifInterface(target.getAbsolutePath());
        for (String tag : ALL_EXIF_TAGS) {
            String value = from.getAttribute(tag);
            if (!TextUtils.isEmpty(value)) {
                to.setAttribute(tag, value);
            }
        }
        to.saveAttributes();
        return to;
    }

    /** As copyExifMetadata, with the size tags set to the new width and height. */
    public static ExifInterface copyExifMetadataWithNewSizeTags(File source, File target, int width, int height) throws IOException {
        ExifInterface to = copyExifMetadata(source, target);
        to.setAttribute("ImageWidth", String.valueOf(width));
        to.setAttribute("ImageLength", String.valueOf(height));
        to.setAttribute("PixelXDimension", String.valueOf(width));
        to.setAttribute("PixelYDimension", String.valueOf(height));
        to.saveAttributes();
        return to;
    }
}
