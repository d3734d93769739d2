/*
 * Captures a finger-drawn signature and saves it as a JPEG at a fixed path in the app files
 * folder. onCreate reads the configuration extras and applies the screen orientation before
 * super.onCreate. It then registers for the finish-all broadcast and wires the overlay and buttons
 * in setupViews. The gesture callbacks record strokes and enable Save only when a stroke ends.
 * Save writes the image when something was drawn and then finishes. Errors from any path go
 * through showError, which keeps at most one error dialog visible, and onDestroy dismisses that
 * dialog and unregisters the receiver.
 */
package com.pelvera.android.framework.activities;

import activitysupport.ErrorInfo;

import app.task.ViewUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import broadcast.receivers.SignActivityFinishReceiver;

import intents.IntentExtras;

import errors.ExceptionWrapper;
import common.FontResources;
import helpers.ReflectionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import activitysupport.ErrorReporter;

public final class XoneSignActivity extends Activity implements GestureOverlayView.OnGestureListener, ErrorReporter {
    public ImageButton saveButton;
    public GestureOverlayView gestureOverlay;
    public Gesture lastGesture;
    public Gesture fullGesture;
    public Bitmap gestureBitmap;
    public Bitmap outputBitmap;
    /**
     * Set when a stroke starts and reset by Clear. Save only writes a file while this is true.
     */
    public boolean hasDrawn;
    public String screenOrientation;
    /**
     * Zero means the gesture's bounding box size is used, and saveGestureImage stores that size
     * back into these fields.
     */
    public int maxWidth;
    public int maxHeight;
    public String strokeColor;
    /**
     * Passed to the overlay as its fade offset. Without the "interval" extra it defaults to 120000
     * ms.
     */
    public long fadeOffset;
    public String backgroundImage;
    public File saveButtonImage;
    public File clearButtonImage;
    public AlertDialog errorDialog;

    /**
     * Registered in onCreate and unregistered in onDestroy on the local broadcast manager.
     */
    @NonNull
    public final SignActivityFinishReceiver finishReceiver = new SignActivityFinishReceiver(this);

    private Typeface getDialogTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), FontResources.mainFont);
    }

    private AlertDialog createErrorDialog(@NonNull final Throwable ex) {
        final AlertDialog alertDialog = XoneBaseActivity.createErrorDialogBuilder(this, ex, null, null).create();
        alertDialog.setOwnerActivity(this);
        return alertDialog;
    }

    /**
     * Must run before setContentView, because onCreate applies screenOrientation and setupViews
     * uses the colour, fade offset and image files.
     */
    private void readIntentExtras() {
        final Intent i = getIntent();
        screenOrientation = IntentExtras.getString(i, "screen-orientation", "");
        maxWidth = IntentExtras.getInt(i, "file-maxwidth", 0);
        maxHeight = IntentExtras.getInt(i, "file-maxheight", 0);
        strokeColor = IntentExtras.getString(i, "stroke-color", "");
        fadeOffset = IntentExtras.getLong(i, "interval", 120000);
        backgroundImage = IntentExtras.getString(i, "imgbk", "");
        saveButtonImage = (File) IntentExtras.getSerializable(i, "img-save", null);
        clearButtonImage = (File) IntentExtras.getSerializable(i, "img-delete", null);
    }

    /**
     * The name is fixed, so each save overwrites the previous signature, and other code can locate
     * the result through this static method.
     */
    @NonNull
    public static File getGestureFile(@NonNull final Context context) {
        final Context appContext = context.getApplicationContext();
        return new File(appContext.getFilesDir(), "gesture.jpg");
    }

    @SuppressWarnings("RedundantCast")
    private void setupViews() {
        gestureOverlay = findViewById(ResIds.signGestureOverlay);
        saveButton = findViewById(ResIds.signSaveButton);

        // A custom image replaces the button background. Without one, the layout's own background
        // stays.
        if (saveButtonImage != null) {
            final Drawable drawable = Drawable.createFromPath(saveButtonImage.getAbsolutePath());
            saveButton.setBackground(drawable);
        }

        saveButton.setOnClickListener(
                v -> onSaveClicked(v)
        );

        final ImageButton clear = (ImageButton) findViewById(ResIds.signClearButton);

        if (clearButtonImage != null) {
            clear.setBackground(Drawable.createFromPath(clearButtonImage.getAbsolutePath()));
        }

        clear.setOnClickListener(
                v -> onClearClicked(v)
        );

        // Starts a new accumulated signature each time the views are set up.
        fullGesture = null;

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
        // would abort onCreate.
        if (!TextUtils.isEmpty(strokeColor)) {
            gestureOverlay.setGestureColor(Color.parseColor(strokeColor));
            ReflectionUtils.invokeMethod(gestureOverlay, "init");
        }

        // The multiple stroke type lets a signature be made of several separate strokes.
        gestureOverlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        gestureOverlay.setFadeOffset(fadeOffset);
        gestureOverlay.addOnGestureListener(this);
        gestureOverlay.addOnGesturePerformedListener(
                (GestureOverlayView overlay, Gesture gesture) -> onGesturePerformed(overlay, gesture)
        );

        // Only an existing regular file is used. An empty path leaves the overlay's layout
        // background in place.
        final String backgroundImagePath = getBackgroundPath();

        if (!TextUtils.isEmpty(backgroundImagePath)) {
            final Drawable backgroundDrawable = Drawable.createFromPath(backgroundImagePath);
            gestureOverlay.setBackground(backgroundDrawable);
        }
    }

    /**
     * Runs only on the UI thread, posted by showError. It rechecks destruction because the
     * activity may have been destroyed between posting and running.
     */
    private void showErrorDialog(@NonNull final Throwable ex) {
        if (isActivityDestroyed()) {
            Utils.logMessage("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        errorDialog = createErrorDialog(ex);
        errorDialog.show();

        final TextView textView = errorDialog.findViewById(android.R.id.message);

        if (textView != null) {
            textView.setTypeface(getDialogTypeface());
        }
    }

    @Override
    public void showErrorDialog(@NonNull final Throwable ex, final DialogInterface.OnClickListener listener) {
        runOnUiThread(() -> {
            final AlertDialog previous = errorDialog;
            showError(ex);

            if ((listener != null) && (errorDialog != null) && (errorDialog != previous) && errorDialog.isShowing()) {
                errorDialog.setOnDismissListener(dialog -> listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE));
            }
        });
    }

    @Override
    public void showMessage(final CharSequence text) {
        runOnUiThread(() -> {
            if (!isActivityDestroyed()) {
                new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        readIntentExtras();
        ViewUtils.loadOrientation(this, screenOrientation);
        super.onCreate(savedInstanceState);
        // Lets a local broadcast with this action finish this activity along with the others.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));
        setContentView(ResLayouts.signActivity);
        setupViews();
    }

    @Override
    public void onDestroy() {
        final LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(this);

        try {
            localBroadcast.unregisterReceiver(finishReceiver);
        }
        catch (final IllegalArgumentException ex) {
            //Ignore
        }

        // Dismisses a dialog that is still showing before the activity goes away. Failures during
        // dismissal are only printed.
        if (errorDialog != null) {
            try {
                if (errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onGesture(final GestureOverlayView overlay, final MotionEvent event) {
        //Empty
    }

    @Override
    public void onGestureCancelled(final GestureOverlayView overlay, final MotionEvent event) {
        //Empty
    }

    /**
     * Copies the strokes of the just-finished gesture into fullGesture. Save is re-enabled only
     * here, so it stays disabled while a stroke is in progress.
     */
    @Override
    public void onGestureEnded(final GestureOverlayView overlayView, final MotionEvent event) {
        lastGesture = overlayView.getGesture();

        if (fullGesture == null) {
            fullGesture = new Gesture();
        }

        for (int i = 0; i < lastGesture.getStrokesCount(); i++) {
            fullGesture.addStroke(lastGesture.getStrokes().get(i));
        }

        saveButton.setEnabled(true);
    }

    @Override
    public void onGestureStarted(final GestureOverlayView overlay, final MotionEvent event) {
        hasDrawn = true;
        saveButton.setEnabled(false);
        lastGesture = null;
    }

    public final File getGestureFileForApp() {
        return getGestureFile(getApplicationContext());
    }

    /**
     * Cancels any running clear animation first, so the animated clear starts from the current
     * drawing. It also empties lastGesture's stroke list.
     */
    public final void onClearClicked(final View v) {
        try {
            if (gestureOverlay != null) {
                gestureOverlay.cancelClearAnimation();
                gestureOverlay.clear(true);
                hasDrawn = false;
            }

            if (lastGesture != null) {
                final List<GestureStroke> strokes = lastGesture.getStrokes();

                if (strokes != null) {
                    strokes.clear();
                }
            }
        }
        catch (Exception e) {
            showError(e);
        }
    }

    /**
     * The activity finishes even when nothing was drawn. If saving throws, the error dialog is
     * shown and the activity stays open.
     */
    public final void onSaveClicked(final View v) {
        try {
            if (hasDrawn) {
                saveGestureImage();
            }

            finish();
        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public void showError(@NonNull final Throwable ex) {
        //Ignore these errors while the app is exiting
        if ((ex instanceof ErrorInfo) && (xoneApp.getInstance().isExiting())) {
            return;
        }

        ex.printStackTrace();

        if (isActivityDestroyed()) {
            Utils.logMessage("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        if ((errorDialog != null) && (errorDialog.isShowing())) {
            return;
        }

        if (Utils.isMainThread()) {
            errorDialog = createErrorDialog(ex);
            errorDialog.show();

            final TextView textView = errorDialog.findViewById(android.R.id.message);

            if (textView != null) {
                textView.setTypeface(getDialogTypeface());
            }
        }
        else {
            runOnUiThread(
                    () -> showErrorDialog(ex)
            );
        }
    }

    /**
     * Before API 17, isDestroyed is unavailable and the activity is always reported as alive.
     */
    public boolean isActivityDestroyed() {
        boolean isDestroyed;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = isDestroyed();
        }
        else {
            isDestroyed = false;
        }

        return isDestroyed;
    }

    /**
     * Works from lastGesture's bounding box. For example, with both limits 0 and a 300x120 box,
     * the image is 300x120. If the box has zero width, the method returns without writing a file.
     * With a background image, the whole overlay view, background included, is saved. Otherwise
     * the strokes are rendered black with width 8 onto a white canvas. The bitmaps are recycled
     * and cleared in every case.
     */
    public final void saveGestureImage() throws FileNotFoundException {
        final File filename = getGestureFileForApp();
        final Gesture gesture = lastGesture;

        try {
            final int gestureWidth = (int) gesture.getBoundingBox().width();
            final int gestureHeight = (int) gesture.getBoundingBox().height();

            if (maxWidth == 0) {
                maxWidth = gestureWidth;
            }

            if (maxHeight == 0) {
                maxHeight = gestureHeight;
            }

            if ((maxWidth <= 0) || (maxHeight <= 0)) {
                return;
            }

            if (!TextUtils.isEmpty(getBackgroundPath())) {
                Utils.saveViewAsImage(gestureOverlay, Bitmap.CompressFormat.JPEG, maxWidth, maxHeight, filename.getAbsolutePath());
            }
            else {
                gestureBitmap = gesture.toBitmap(maxWidth, maxHeight, 8, Color.parseColor("#FF000000"));
                outputBitmap = Bitmap.createBitmap(maxWidth, maxHeight, gestureBitmap.getConfig());

                final Canvas c = new Canvas(outputBitmap);
                c.drawColor(Color.WHITE);
                c.drawBitmap(gestureBitmap, 0, 0, null);

                compressToFile(filename);
            }
        }
        finally {
            Utils.recycleBitmaps(gestureBitmap, outputBitmap);
            gestureBitmap = null;
            outputBitmap = null;
        }
    }

    /**
     * The stream is closed on both paths. On failure the partial file is deleted and the exception
     * is rethrown wrapped, so callers never keep a half-written image.
     */
    public final void compressToFile(@NonNull final File file) throws FileNotFoundException {
        final FileOutputStream out = new FileOutputStream(file);

        try {
            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            Utils.closeQuietly(out);
        }
        catch (final Exception e) {
            Utils.closeQuietly(out);

            if (file.delete()) {
                Utils.logMessage("XOneAndroidFramework", "XoneSignActivity.dumpToFile(): Rethrowing exception. File " + file.getAbsolutePath() + " was deleted correctly");
            }
            else {
                Utils.logMessage("XOneAndroidFramework", "XoneSignActivity.dumpToFile(): Rethrowing exception. File " + file.getAbsolutePath() + " was NOT deleted correctly");
            }

            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Returns "" unless backgroundImage names an existing regular file. Both setupViews and
     * saveGestureImage use this to decide whether a background applies.
     */
    @NonNull
    public final String getBackgroundPath() {
        if (TextUtils.isEmpty(backgroundImage)) {
            return "";
        }

        final File f = new File(backgroundImage);

        if (!f.exists()) {
            return "";
        }

        if (!f.isFile()) {
            return "";
        }

        return f.getAbsolutePath();
    }

    public static void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture) {

    }

}
