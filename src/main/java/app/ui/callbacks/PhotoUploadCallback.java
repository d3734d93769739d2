/*
 * Imports a photo or video that the camera wrote to photoFile into the app's file storage, then
 * writes its name, or its Base64 content, into a property of a data object. The background step
 * checks that the file is non-empty and picks the photo or video path. The photo path resizes or
 * compresses the image, using limits from the property's attributes or, with no property name,
 * from the activity; it then copies EXIF data and deletes the source. Both paths then notify the
 * activity and run the callback that was pending when this object was built. The post-execute step
 * passes the property name to setPermissions.
 */
package app.ui.callbacks;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.fields.FieldHelper;

import helpers.Base64Utils;
import utils.NumberUtils;
import utils.StringUtils;

import helpers.BitmapLoader;

import tasks.ActionCallbacks;
import tasks.AsyncTaskRunner;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;

public final class PhotoUploadCallback implements AsyncTaskRunner.AsyncCallback {
    @NonNull
    public final WeakReference activityRef;
    @NonNull
    public final IXoneObject dataObject;
    public final String propName;
    @NonNull
    public final File photoFile;
    public final boolean isVideo;
    @Nullable
    public final Object callbackTarget;
    @Nullable
    public final IXoneObject callbackObject;

    public PhotoUploadCallback(@NonNull XoneBaseActivity activity, @NonNull IXoneObject dataObject, String propName, @NonNull File photoFile, boolean isVideo) {
        this.activityRef = new WeakReference(activity);
        this.dataObject = dataObject;
        this.propName = propName;
        this.photoFile = photoFile;
        this.isVideo = isVideo;
        // Captured at construction, so the callback pending when capture started is the one run
        // later, whatever the activity holds by then.
        this.callbackTarget = activity.getPendingCallback();
        this.callbackObject = activity.getCurrentObject();
    }

    private XoneBaseActivity getActivity() {
        final XoneBaseActivity baseActivity = (XoneBaseActivity)activityRef.get();
        if (baseActivity == null) {
            return null;
        }

        // A dismissed activity is treated like a collected one, so no error display, field update
        // or callback happens on it.
        if (baseActivity.isDismissed()) {
            return null;
        }

        return baseActivity;
    }

    @Override
    public void onError(Exception exception) {
        XoneBaseActivity activity = getActivity();
        if (activity == null) {
            exception.printStackTrace();
            return;
        }

        activity.showError(exception);
    }

    @Override
    public void onPostExecute() {
        XoneBaseActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!TextUtils.isEmpty(propName)) {
            activity.setPermissions(Utils.toSet(propName));
        }
    }

    @Override
    public void doInBackground() throws IOException, InterruptedException, ParseException {

        // length() is 0 both for an empty file and for a missing one, so both fail here.
        if (photoFile.length() <= 0) {
            throw new IOException("Error, photo returned by camera app has a file size of 0 bytes");
        }

        if (isVideo) {
            updateVideoProperty();
        } else {
            updatePhotoProperty();
        }
    }

    @Override
    public void execute() {
        ActionCallbacks.execute(this);
    }

    /**
     * Resizes or compresses the captured photo into the app's file storage and stores its name in the property.
     */
    public final void updatePhotoProperty() throws IOException, InterruptedException, ParseException {
        //
        // Maximum number of pixels in X direction.
        //
        int maxW = -1;
        //
        // Maximum number of pixels in Y direction.
        //
        int maxH = -1;
        //
        // Maximum size in bytes.
        //
        long maxSize = 0;
        //
        // Quality (0..100).
        //
        int quality = 90;

        if (!TextUtils.isEmpty(propName)) {
            // Defaults when an attribute gives no number: no size limit (0), no width or height
            // limit (-1) and quality 90.
            maxSize = NumberUtils.toLong(dataObject.FieldPropertyValue(propName, "file-maxsize"), 0L);
            maxW = NumberUtils.toInt(dataObject.FieldPropertyValue(propName, "file-maxwidth"), -1);
            maxH = NumberUtils.toInt(dataObject.FieldPropertyValue(propName, "file-maxheight"), -1);
            quality = NumberUtils.toInt(dataObject.FieldPropertyValue(propName, "file-quality"), 90);
        } else {
            XoneBaseActivity activity = getActivity();
            if (activity != null) {
                maxSize = activity.getMaxFileSize();
                maxW = activity.getMaxImageWidth();
                maxH = activity.getMaxImageHeight();
                quality = activity.getImageQuality();
            }
        }

        // The destination keeps the source file's name, resolved through the app's
        // resolveFilePath.
        File tempFile = new File(getXoneApp().resolveFilePath(photoFile.getName()));

        // Example: with maxW 800 and maxH 0, the image is resized to width 800 and the returned
        // height is stored in maxH, so both values are positive for the EXIF step below. With no
        // dimension limit, a positive maxSize compresses the image to that byte size; otherwise
        // the file is copied unchanged.
        if (maxW > 0 || maxH > 0) {
            if (maxW > 0 && maxH > 0)
                BitmapLoader.resize(photoFile,
                        tempFile, maxW, maxH, quality);
            else if (maxW > 0)
                maxH = BitmapLoader.resizeToWidth(photoFile,
                        tempFile, maxW, quality);
            else
                maxW = BitmapLoader.resizeToHeight(photoFile,
                        tempFile, maxH, quality);
        } else {
            if (maxSize > 0)
                BitmapLoader.compressToMaxSize(photoFile, tempFile, maxSize);
            else {
                Utils.copyFile(photoFile, tempFile);
            }
        }

        // New size tags are written only when both dimensions are known. After a plain copy or a
        // size-only compression, the metadata is copied as it is.
        if (maxW > 0 && maxH > 0)
            ImageDrawing.copyExifMetadataWithNewSizeTags(photoFile, tempFile, maxW, maxH);
        else
            ImageDrawing.copyExifMetadata(photoFile, tempFile);

        // The source is deleted only after the converted copy and its metadata are written; a
        // failed delete throws before the property is set.
        if (!photoFile.delete()) {
            throw new IOException("updatePhotoProperty(): Cannot delete " + photoFile.getAbsolutePath());
        }

        XoneBaseActivity activity = getActivity();

        if (!TextUtils.isEmpty(propName)) {
            String value = tempFile.getName();

            // When the embed attribute is true, the property holds the file's Base64 text instead
            // of its name.
            if (StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "embed"), false))
                value = Base64Utils.encodeFile(tempFile);

            // If the activity is gone or dismissed, the converted file stays in storage, but
            // neither the property nor the pending callback is updated.
            if (activity == null) {
                return;
            }

            FieldHelper.setFieldValues(activity.getApplicationContext(), dataObject, propName, new String[]{value});
            activity.notifyFieldChanged(dataObject, propName);
        }

        if ((activity != null) && (callbackTarget != null)) {
            // The pending callback gets the file name even when the property stored Base64
            // content.
            activity.executeWithSelf(callbackTarget, callbackObject, tempFile.getName());
        }
    }

    /**
     * Copies the recorded video into the app's file storage and stores its name in the property.
     */
    public final void updateVideoProperty() throws IOException, InterruptedException, ParseException {
        //
        // Maximum size in bytes.
        //
        long maxSize = 0;

        if (!TextUtils.isEmpty(propName)) {
            maxSize = NumberUtils.toLong(dataObject.FieldPropertyValue(propName, "file-maxsize"), 0L);
        } else {
            XoneBaseActivity activity = getActivity();
            if (activity != null) {
                maxSize = activity.getMaxFileSize();
            }
        }

        File tempFile = new File(getXoneApp().resolveFilePath(photoFile.getName()));
        // Videos are never resized. A video larger than maxSize fails before copying, so the
        // source file is left in place.
        if (maxSize > 0 && photoFile.length() > maxSize) {
            throw new IOException("updateVideoProperty(): File is larger than max size.");
        } else {
            Utils.copyFile(photoFile, tempFile);
        }
        if (!photoFile.delete()) {
            throw new IOException("updateVideoProperty(): Cannot delete " + photoFile.getAbsolutePath());
        }

        XoneBaseActivity activity = getActivity();

        if (!TextUtils.isEmpty(propName)) {
            String value = tempFile.getName();

            if (StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "embed"), false)) {
                value = Base64Utils.encodeFile(tempFile);
            }

            if (activity == null) {
                return;
            }

            FieldHelper.setFieldValues(activity.getApplicationContext(), dataObject, propName, new String[]{value});
            activity.notifyFieldChanged(dataObject, propName);

        }

        if ((activity != null) && (callbackTarget != null)) {
            activity.executeWithSelf(callbackTarget, callbackObject, tempFile.getName());
        }
    }

    public static xoneApp getXoneApp() {
        return xoneApp.getInstance();
    }
}
