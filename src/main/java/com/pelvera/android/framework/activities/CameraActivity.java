/*
 * Runs a full-screen camera that captures one photo or video for the field being edited in the
 * app's last edit view and hands the result's URI back to the caller. onCreate picks photo or
 * video mode from the intent action and reads the duration and size limits. It then configures the
 * XOneCameraView and wires the buttons. Capture callbacks, which may arrive off the main thread,
 * go through showResultPreview into showFilePreview, which turns the same buttons into accept and
 * retake. Accept finishes with RESULT_OK, and retake deletes the file and restores the live camera
 * through showCameraPreview. The mode field is shared by back handling, onResume and these preview
 * switches. Errors flow through showError or showErrorDialog into buildErrorDialog, which chooses
 * the message and whether a copy button appears by exception type.
 */
package com.pelvera.android.framework.activities;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import app.camera.CameraExposureSeekListener;
import app.camera.CameraZoomSeekListener;

import app.data.CodedException;

import app.permissions.DeniedPermission;
import app.permissions.PermissionRequest;
import app.permissions.PermissionRequestHandler;
import app.permissions.PermissionsManager;

import media.MediaException;
import media.PendingActionException;

import androidx.camera.video.VideoRecordEvent;
import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvera.android.framework.AppStrings;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import threading.NamedThreadFactory;

import intents.IntentExtras;

import app.bugreport.BugReporter;
import app.bugreport.DialogButtonListener;
import app.bugreport.ResourceIds;

import helpers.BitmapLoader;
import common.CameraPermissionException;
import errors.ExceptionWrapper;
import common.FontResources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.JavaScriptException;

import exceptions.ScriptAbortException;
import exceptions.ScriptException2;
import exceptions.XoneException;

import activitysupport.ErrorInfo;
import activitysupport.ErrorReporter;
import activitysupport.Selectable;
import activitysupport.ScreenState;
import activitysupport.SecureDestroyable;
import activitysupport.SourceLocatedException;

import layout.LayoutNode;

import androidx.core.content.res.ResourcesCompat;

import dialogs.DialogFactory;

import errors.ErrorCodes;

/**
 * Implements five framework callback interfaces so the framework can query its state (destroyed,
 * paused, orientation), route errors and messages to it, and hand it permission requests. The
 * annotation silences Android lint's unsafe opt-in check for every member of the class.
 */
@SuppressLint("UnsafeOptInUsageError")
public final class CameraActivity extends AppCompatActivity
    implements ErrorReporter, Selectable, ScreenState, PermissionRequestHandler, SecureDestroyable
{
    /**
     * Screen state. Both capture modes show the live camera, and FilePreview shows the
     * just-captured file with accept and retake buttons. onCreate, showCameraPreview and
     * showFilePreview set it.
     */
    public enum CaptureMode
    {
        FilePreview, PhotoCapture, VideoCapture
    }

    /**
     * The last dialog created by the error methods; showError checks it so a second error does not
     * open another dialog while this one is on screen.
     */
    public AlertDialog errorDialog;
    /**
     * Null until onCreate reaches findViewById. Lifecycle and click handlers test it because
     * onCreate can fail earlier and still leave the activity alive behind its error dialog.
     */
    public XOneCameraView cameraView;
    public AppCompatImageView photoPreview;
    public VideoView videoPreview;
    /**
     * Playback controller for the video preview; created or reused by createMediaController and
     * hidden again when the live camera returns.
     */
    public MediaController mediaController;
    /**
     * The capture listener chosen in onCreate, kept so showCameraPreview can reattach it after
     * showFilePreview gives the shutter the accept action.
     */
    public View.OnClickListener shutterClickListener;
    public AppCompatButton shutterButton;
    public AppCompatButton cameraSwitchButton;
    public AppCompatButton flashButton;
    public AppCompatButton timerButton;
    public AppCompatButton optionsButton;
    /**
     * Self-timer delay in seconds. onTimerToggle cycles it through 0, 5 and 10, and startCapture
     * and runCountdown read it.
     */
    public int timerSeconds;
    /**
     * Created on the first timed capture, reused after that, and shut down with interruption in
     * onDestroy.
     */
    public ExecutorService timerExecutor;
    public CaptureMode mode;
    /**
     * Temp file from the last edit view. Video recording writes to its absolute path, and both
     * capture callbacks require it to be set.
     */
    public File targetFile;
    /**
     * Looked up only when a positive duration limit was passed; otherwise it stays null and the
     * chronometer methods return at once.
     */
    public Chronometer recordingChronometer;
    /**
     * True between onPause and onResume; reported through isHidden.
     */
    public boolean paused;

    /**
     * Requests passed to onPermissionsResult, each kept at most once.
     */
    public final List<PermissionRequest> pendingPermissionRequests = new ArrayList<>();

    @Override
    public void onBackPressed()
    {
        // While a captured file is shown, back returns to the live camera instead of closing the
        // screen, so the user can retake.
        if (isFilePreview())
        {
            showCameraPreviewSafely();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        try
        {
            // Stops and then restarts the preview so the camera view is set up again for the new
            // configuration; any failure goes to the error dialog.
            cameraView.stopPreview();
            cameraView.startPreview();
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ResLayouts.activityCamera);

        // Every failure in setup, including a ClassCastException from the cast below, lands in the
        // catch. The catch shows a dialog whose OK button cancels and finishes the activity.
        try
        {
            // The app's last edit view supplies the data object, temp file, current property name
            // and page layout that this screen works on.
            final XoneBaseActivity lastActivity = (EditViewHyper) xoneApp.getInstance().getLastEditView();

            if (lastActivity == null)
            {
                throw new IllegalStateException("Last edit view not found");
            }

            final IXoneObject dataObject = lastActivity.getDataObject();

            if (dataObject == null)
            {
                throw new IllegalStateException("No data object found from activity");
            }

            final Intent intent = getIntent();
            // Missing extras default to -1. That value is stored as the string "-1" below and is
            // passed to startRecording unchanged; only a positive duration turns on the
            // chronometer.
            final int maxDuration = IntentExtras.getInt(intent,
                    MediaStore.EXTRA_DURATION_LIMIT, -1);
            final int maxFileSize = IntentExtras.getInt(intent,
                    MediaStore.EXTRA_SIZE_LIMIT, -1);
            int shutterResId;

            targetFile = lastActivity.getTempFile();

            // The intent action decides the mode. An action that is neither a photo nor a video
            // action aborts setup, and the error dialog then finishes the screen.
            if (isPhotoIntent())
            {
                setMode(CaptureMode.PhotoCapture);

                shutterResId = R.drawable.ph_camera_capture_button;
                // The listener is stored in a field so showCameraPreview can put the same instance
                // back after a preview.
                shutterClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        onShutterClick(v);
                    }
                };
            }
            else if (isVideoIntent())
            {
                setMode(CaptureMode.VideoCapture);

                shutterResId = R.drawable.ph_ic_circle;
                // The limits are captured here, so every later press passes the same values to
                // toggleRecording.
                shutterClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        onVideoShutterClick(maxDuration, maxFileSize, v);
                    }
                };
            }
            else
            {
                throw new IllegalArgumentException("Unknown intent action: " + getIntentAction());
            }

            cameraView = findViewById(R.id.camera_view);
            photoPreview = findViewById(R.id.photo_preview_image);
            videoPreview = findViewById(R.id.video_preview);

            // Example: a limit of 90 gives the format "%s/01:30", so the chronometer shows elapsed
            // time such as 00:12/01:30.
            if (maxDuration > 0)
            {
                recordingChronometer = findViewById(R.id.recording_timer);
                recordingChronometer.setBase(SystemClock.elapsedRealtime());
                recordingChronometer.setFormat("%s/" + formatDuration(maxDuration));
            }

            final String currentPropertyName = lastActivity.getCurrentPropertyName();
            final LayoutNode targetPage = lastActivity.getTargetPage();

            if (targetPage == null)
            {
                throw new IllegalStateException("No root layout found in activity");
            }

            final LayoutNode editText = targetPage.findNode(currentPropertyName);

            // These field properties are written on the data object before the same object and
            // layout node are passed to createView.
            dataObject.SetFieldPropertyValue(currentPropertyName, "camera-api", "camerax");
            dataObject.SetFieldPropertyValue(currentPropertyName, "pinch-to-zoom", "true");

            dataObject.SetFieldPropertyValue(currentPropertyName, "max-duration", String.valueOf(maxDuration));
            dataObject.SetFieldPropertyValue(currentPropertyName, "max-filesize", String.valueOf(maxFileSize));

            cameraView.setDefaultCameraApi("camerax");
            cameraView.createView(this, xoneApp.getInstance(),
                    null, dataObject, editText, false,
                    false, false, false, null,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    1, null,
                    100, 100);

            final LinearLayout optionsContainer = findViewById(R.id.options_container);
            // The shutter's background depends on the mode: a capture icon for photos and a circle
            // for video. The only text this class puts on it is the countdown digits from
            // runCountdown, shown in the app font at 24sp.
            shutterButton = findViewById(R.id.shutter_button);
            shutterButton.setBackgroundResource(shutterResId);
            shutterButton.setOnClickListener(shutterClickListener);
            shutterButton.setTypeface(loadAppTypeface());
            shutterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            cameraSwitchButton = findViewById(R.id.switch_camera_view);
            cameraSwitchButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    onSwitchCameraClick(v);
                }
            });

            flashButton = findViewById(R.id.flash_view);
            flashButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    onFlashToggle(v);
                }
            });

            timerButton = findViewById(R.id.timer_button);
            timerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    onTimerToggle(v);
                }
            });

            optionsButton = findViewById(R.id.options_button);
            optionsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    onOptionsClick(optionsContainer, v);
                }
            });

            // Each seek listener receives this activity. Seek changes reach setZoom and
            // setExposure, which pass the progress straight to the camera view.
            final AppCompatSeekBar zoomSeekBar = findViewById(R.id.zoom_seekbar);
            zoomSeekBar.setOnSeekBarChangeListener(new CameraZoomSeekListener(this));

            final AppCompatSeekBar exposureSeekBar = findViewById(R.id.exposure_seekbar);
            exposureSeekBar.setOnSeekBarChangeListener(new CameraExposureSeekListener(this));

            // Created for both modes; it stays out of sight until a video preview is shown.
            mediaController = createMediaController(videoPreview);

            paused = false;
        }
        catch (final Exception e)
        {
            showErrorDialog(e, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    onErrorDismissed(dialog, which);
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;

        // Only the capture modes restart the camera, so returning to a file preview keeps the
        // camera stopped. Posting to the view queues startPreview behind pending main-thread work.
        if (cameraView != null && (isPhotoCapture() || isVideoCapture()))
        {
            cameraView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    cameraView.startPreview();
                }
            });
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (cameraView != null)
        {
            // Runs in every mode. It is posted through the same view queue, so it runs after any
            // start that onResume has already queued.
            cameraView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    cameraView.stopPreview();
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        if (timerExecutor != null)
        {
            // Interrupts a countdown sleeping in runCountdown. The resulting InterruptedException
            // is caught there, and no picture is taken.
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean isSelected()
    {
        // isDestroyed exists only from API 17, so older versions always report false. The error
        // paths use this to avoid showing dialogs on a destroyed activity.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? false : isDestroyed();
    }

    @Override
    public void showError(@Nullable final Throwable error)
    {
        // Null errors are ignored.
        if (error == null)
        {
            return;
        }

        // On API 29 and up, a PendingActionException carries a security exception whose
        // user-action intent is launched in place of a dialog. If launching fails, handling falls
        // through to the normal path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && error instanceof PendingActionException)
        {
            final PendingActionException actionException = (PendingActionException) error;

            try
            {
                startIntentSenderForResult(actionException.getSecurityException()
                        .getUserAction().getActionIntent().getIntentSender(),
                        8008,
                        actionException.getFillInIntent(), 0, 0, 0, null);

                return;
            }
            catch (final IntentSender.SendIntentException e)
            {
                e.printStackTrace();
            }
        }

        // In silent mode, media errors are dropped here, before they are even printed.
        if (error instanceof MediaException && xoneApp.getInstance().isSilentMode())
        {
            return;
        }

        error.printStackTrace();

        // A destroyed activity cannot show a dialog, so the error is logged and sent as a bug
        // report instead.
        if (isSelected())
        {
            Utils.logMessage("XOneAndroidFramework", "An exception has happened while CameraActivity was being destroyed");
            new BugReporter(getApplicationContext(), error).sendAsync();
            return;
        }

        // Only one error dialog at a time: later errors are dropped while one is on screen.
        if (errorDialog != null && errorDialog.isShowing())
        {
            return;
        }

        // Dialogs are built on the main thread. From another thread the work is posted to
        // showErrorDialogOnUi, which checks the destroyed state again when it runs.
        if (Utils.isMainThread())
        {
            try
            {
                errorDialog = createDefaultErrorDialog(error);
                errorDialog.show();
                final TextView messageView = errorDialog.findViewById(android.R.id.message);

                if (messageView != null)
                {
                    messageView.setTypeface(loadAppTypeface());
                }
            }
            catch (final Exception e)
            {
                // If building or showing the dialog fails, the original error is still sent as a
                // bug report.
                e.printStackTrace();
                new BugReporter(getApplicationContext(), error).sendAsync();
            }
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showErrorDialogOnUi(error);
                }
            });
        }
    }

    @Override
    public void showMessage(final CharSequence text)
    {
        // Posted to the UI thread and skipped if the activity has been destroyed by the time it
        // runs.
        runOnUiThread(() -> {
            if (!isDestroyed())
            {
                DialogFactory.createBuilder(this).setMessage(text).setPositiveButton(AppStrings.ok, null).show();
            }
        });
    }

    @Override
    public void showErrorDialog(final Throwable error, final DialogInterface.OnClickListener onDismissClick)
    {
        // Always builds a fresh dialog whose OK button runs the given listener, even if another
        // error dialog is open. On a destroyed activity it only logs.
        error.printStackTrace();

        if (isSelected())
        {
            Utils.logMessage("XOneAndroidFramework", "An error has happened while CameraActivity was being destroyed");
            return;
        }

        if (Utils.isMainThread())
        {
            errorDialog = buildErrorDialog(error, null, onDismissClick).create();
            errorDialog.show();
            // The app font is applied after show(), once the dialog's message view can be found; a
            // null lookup is skipped.
            final TextView messageView = errorDialog.findViewById(android.R.id.message);

            if (messageView != null)
            {
                messageView.setTypeface(loadAppTypeface());
            }
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showErrorDialogWithListener(error, onDismissClick);
                }
            });
        }
    }

    @Override
    public void onPermissionsResult(final PermissionRequest permissionRequest)
    {
        // A request already in the list, judged by equals, is not added again.
        if (pendingPermissionRequests.contains(permissionRequest))
        {
            return;
        }

        pendingPermissionRequests.add(permissionRequest);
    }

    @Override
    public void performRequest(final PermissionRequest permissionRequest)
    {
        // The manager returns only the permissions that are still denied for this request.
        final List<DeniedPermission> deniedPermissions = PermissionsManager.findDeniedPermissions(this, permissionRequest);

        if (!deniedPermissions.isEmpty())
        {
            final Set<String> permanentlyDenied = new HashSet<>();

            for (final DeniedPermission deniedPermission : deniedPermissions)
            {
                // The blank-name substitution affects only the log line; the set below receives
                // the raw name.
                String permissionName = deniedPermission.getName();

                if (TextUtils.isEmpty(permissionName))
                {
                    permissionName = "";
                }

                Utils.logMessage("XOneAndroidFramework", "Permission denied: " + permissionName);

                if (deniedPermission.isDeniedPermanently())
                {
                    permanentlyDenied.add(deniedPermission.getName());
                }
            }

            // Asking again cannot help once any permission is permanently denied. A non-cancelable
            // dialog shows the request's rationale, and its OK button opens the app settings page
            // and finishes this screen.
            if (!permanentlyDenied.isEmpty())
            {
                final StringBuilder stringBuilder = new StringBuilder(permissionRequest.getRationaleMessage());
                final CameraPermissionException cameraPermissionException = new CameraPermissionException(stringBuilder);

                showErrorDialog(cameraPermissionException, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        openAppSettings(dialog, which);
                    }
                });

                permissionRequest.showRationale(permanentlyDenied);
            }
            else
            {
                // Otherwise the request is recorded once in the pending list, and then the system
                // permission prompt is requested.
                onPermissionsResult(permissionRequest);
                PermissionsManager.requestPermissions(this, permissionRequest);
            }
        }
        else
        {
            permissionRequest.notifyDenied(permissionRequest.getPermissions());
        }
    }

    @Override
    public boolean isInteractive()
    {
        // Portrait counts as interactive and landscape as attached; a null configuration gives
        // false for both.
        final Configuration configuration = getResources().getConfiguration();

        if (configuration == null)
        {
            return false;
        }

        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean isAttached()
    {
        final Configuration configuration = getResources().getConfiguration();

        if (configuration == null)
        {
            return false;
        }

        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public boolean isHidden()
    {
        return paused;
    }

    @Override
    public boolean isActivityGone()
    {
        // A finishing activity counts as gone even before it is destroyed.
        return isFinishing() || isDestroyed();
    }

    public final void startChronometer()
    {
        if (recordingChronometer == null)
        {
            return;
        }

        // The base is reset at each start, so every recording's display begins at 00:00, whatever
        // base onCreate set.
        recordingChronometer.setVisibility(View.VISIBLE);
        recordingChronometer.setBase(SystemClock.elapsedRealtime());
        recordingChronometer.start();
    }

    public final void stopChronometer()
    {
        if (recordingChronometer == null)
        {
            return;
        }

        // Stops and hides the display; the next start resets the base again.
        recordingChronometer.stop();
        recordingChronometer.setVisibility(View.GONE);
    }

    public final MediaController createMediaController(final VideoView videoView)
    {
        // Reuses a controller that already sits in the container under the shared id, so repeated
        // calls never add a second one.
        final ConstraintLayout layout = findViewById(R.id.preview_controller_container);
        final MediaController mediaController = layout.findViewById(R.id.video_preview_controller);

        if (mediaController != null)
        {
            mediaController.setVisibility(View.VISIBLE);
            return mediaController;
        }

        final MediaController newMediaController = new MediaController(videoView.getContext());

        newMediaController.setFocusableInTouchMode(false);
        // The id set here is what the lookup above finds on a later call.
        newMediaController.setId(R.id.video_preview_controller);
        newMediaController.setVisibility(View.VISIBLE);

        final ViewGroup parent = (ViewGroup) newMediaController.getParent();

        // addView throws if the child already has a parent, so any existing parent is detached
        // first.
        if (parent != null)
        {
            parent.removeView(newMediaController);
        }

        final ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Anchored above the record separator, full width minus a 10dp margin on each side; for
        // example, at a display density of 2.0 each margin is 20 pixels.
        layoutParams.bottomToTop = R.id.record_top_separator;

        layoutParams.leftMargin = layoutParams.rightMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, getScreenMetrics());

        layout.addView(newMediaController, layoutParams);
        // Binds the video view to this controller so its play, pause and seek controls drive the
        // preview.
        videoView.setMediaController(newMediaController);

        return newMediaController;
    }

    public final void startCapture()
    {
        try
        {
            // Disabled before any capture; the photo callbacks re-enable it in their finally
            // blocks.
            disableShutterSafely();

            // Zero takes the picture at once under a random ph_<uuid>.jpg name. A value of 5 or 10
            // runs runCountdown on the timer thread, which takes the picture after the delay.
            switch (timerSeconds)
            {
                case 0:

                    cameraView.takePictureInternal("ph_" + UUID.randomUUID().toString() + ".jpg",
                            result -> onPhotoSaved(result),
                            error -> onPhotoCaptureError(error));

                    break;
                case 5:
                case 10:

                    if (timerExecutor == null)
                    {
                        // A single lazily created worker thread. Two timed captures queue one
                        // after the other instead of counting down at the same time.
                        timerExecutor = Executors.newSingleThreadExecutor(new
                                NamedThreadFactory("CameraTimerThread"));
                    }

                    timerExecutor.submit(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            runCountdown();
                        }
                    });

                    break;
            }
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    public final void toggleRecording(final int maxDuration, final int maxFileSize)
    {
        try
        {
            // The same button stops and starts recording; isRecordingActive decides which.
            if (cameraView.isRecordingActive())
            {
                cameraView.stopRecording();

                // After stopping, the last edit view receives the camera view's recorded video
                // file, and the shutter returns to the circle icon.
                final XoneBaseActivity lastActivity = (EditViewHyper) xoneApp.getInstance().getLastEditView();

                if (lastActivity == null)
                {
                    throw new IllegalStateException("Last edit view not found");
                }

                stopChronometerSafely();
                lastActivity.setFile(cameraView.getTargetVideo());

                shutterButton.setBackgroundResource(R.drawable.ph_ic_circle);
            }
            else
            {
                // Recording always uses 720p with audio, written to the target file with the
                // intent's limits. Recorder events go to onVideoRecordEvent.
                final String videoQuality = "720p";
                final boolean withAudio = true;

                cameraView.startRecording(targetFile.getAbsolutePath(), videoQuality,
                        withAudio, maxDuration, maxFileSize, event -> onVideoRecordEvent(event));

                // The rectangle icon marks the button as the stop control while recording runs.
                startRecordingTimerSafely();
                shutterButton.setBackgroundResource(R.drawable.ph_ic_rectangle);
            }
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    public final void setZoom(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        try
        {
            // The seek bar progress is passed through unchanged as the zoom percent; for example,
            // progress 50 is sent as 50.
            cameraView.setZoomPercent(progress);
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    public final void setExposure(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        try
        {
            // The raw progress is sent as the exposure compensation value, with no mapping in this
            // method.
            cameraView.setExposureCompensation(progress);
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    public final void startRecordingTimerSafely()
    {
        // Chronometer calls must run on the main thread; from a recorder or timer thread they are
        // posted there.
        if (Utils.isMainThread())
        {
            startChronometer();
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    startChronometer();
                }
            });
        }
    }

    /**
     * Main-thread counterpart of startRecordingTimerSafely, used both when recording is stopped
     * and when a recording is finalized.
     */
    private void stopChronometerSafely()
    {
        if (Utils.isMainThread())
        {
            stopChronometer();
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    stopChronometer();
                }
            });
        }
    }

    public final void showResultPreview(final Uri imageUri)
    {
        // Capture callbacks can arrive off the main thread, so the preview switch is posted when
        // needed; both paths end in showFilePreview.
        if (Utils.isMainThread())
        {
            showFilePreview(imageUri);
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showFilePreviewOnUi(imageUri);
                }
            });
        }
    }

    /**
     * Used by back press and by retake to return from a file preview to the live camera.
     */
    public final void showCameraPreviewSafely()
    {
        if (Utils.isMainThread())
        {
            showCameraPreview();
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showCameraPreview();
                }
            });
        }
    }

    public final void disableShutterSafely()
    {
        // runOnUiThread runs the action at once on the main thread and posts it otherwise, so this
        // works from capture callbacks and from the timer thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                disableShutterButton();
            }
        });
    }

    public final void enableShutterSafely()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                enableShutterButton();
            }
        });
    }

    /**
     * Pads minutes and seconds to two digits. For example, 125 gives "02:05" and 59 gives "00:59".
     * 6000 gives "100:00", because only one-digit values are padded.
     */
    public static String formatDuration(final int totalSeconds)
    {
        final int minutes = totalSeconds / 60;
        final int seconds = totalSeconds % 60;

        String secondsStr = String.valueOf(seconds);

        if (secondsStr.length() == 1)
        {
            secondsStr = "0" + secondsStr;
        }

        String minutesStr = String.valueOf(minutes);

        if (minutesStr.length() == 1)
        {
            minutesStr = "0" + minutesStr;
        }

        return minutesStr + ":" + secondsStr;
    }

    public final String getIntentAction()
    {
        return IntentExtras.getAction(getIntent());
    }

    /**
     * Treats the URI's path as a local file path. It throws IllegalArgumentException unless the
     * path names an existing, readable regular file, and otherwise returns the absolute path.
     */
    public static String getFilePathFromUri(final Uri uri)
    {
        final String path = uri.getPath();

        if (TextUtils.isEmpty(path))
        {
            throw new IllegalArgumentException("Cannot obtain file path from uri " + uri);
        }

        final File file = new File(path);

        if (!file.exists())
        {
            throw new IllegalArgumentException("File " + file.getAbsolutePath()
                    + " does not exist");
        }

        if (!file.isFile())
        {
            throw new IllegalArgumentException("Path " + file.getAbsolutePath()
                    + " is not a file");
        }

        if (!file.canRead())
        {
            throw new IllegalArgumentException("Cannot read file "
                    + file.getAbsolutePath());
        }

        return file.getAbsolutePath();
    }

    private Typeface loadAppTypeface()
    {
        // Loads the app's default font from resources on every call.
        return ResourcesCompat.getFont(getApplicationContext(), FontResources.defaultFont);
    }

    public final void setMode(final CaptureMode mode)
    {
        this.mode = mode;
    }

    public final CaptureMode getMode()
    {
        return mode;
    }

    public final boolean isFilePreview()
    {
        return getMode() == CaptureMode.FilePreview;
    }

    public final boolean isPhotoIntent()
    {
        final String action = getIntentAction();
        // Any of the three still-image actions, including the secure one, selects photo mode.
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action);
    }

    public final boolean isPhotoCapture()
    {
        return getMode() == CaptureMode.PhotoCapture;
    }

    public final boolean isVideoIntent()
    {
        final String action = getIntentAction();
        // Only the video capture action selects video mode.
        return MediaStore.ACTION_VIDEO_CAPTURE.equals(action);
    }

    public final boolean isVideoCapture()
    {
        return getMode() == CaptureMode.VideoCapture;
    }

    public final void disableShutterButton()
    {
        shutterButton.setEnabled(false);
    }

    public final void enableShutterButton()
    {
        shutterButton.setEnabled(true);
    }

    /**
     * Builds a dialog with no message override and the default dismiss button.
     */
    private AlertDialog createDefaultErrorDialog(final Throwable exception)
    {
        return createErrorDialog(exception, null);
    }

    public final AlertDialog createErrorDialog(final Throwable exception, @Nullable CharSequence errorMessage)
    {
        final AlertDialog errorDialog = buildErrorDialog(exception, errorMessage, null).create();
        // Sets this activity as the dialog's owner.
        errorDialog.setOwnerActivity(this);

        return errorDialog;
    }

    /**
     * Default OK action for error dialogs; it only dismisses.
     */
    public static void dismissDialog(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
    }

    private AlertDialog.Builder buildErrorDialog(final Throwable exception,
                                                 @Nullable CharSequence errorMessage,
                                                 DialogInterface.OnClickListener onDismissClick)
    {
        final AlertDialog.Builder builder = DialogFactory.createBuilder(this);

        // enableCopy is final and assigned in each branch, so the compiler checks that every
        // exception path decides whether a copy button appears.
        final boolean enableCopy;
        String stackTrace = null;

        // Branches are tried in order, and the first matching type wins. Script, coded and camera
        // permission errors show their own message unless one was passed in, and they get no copy
        // button.
        if (exception instanceof JavaScriptException
                || exception instanceof ScriptAbortException
                || exception instanceof ScriptException2
                || exception instanceof CodedException
                || exception instanceof CameraPermissionException)
        {
            if (TextUtils.isEmpty(errorMessage))
            {
                errorMessage = exception.getMessage();
            }

            enableCopy = false;

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(AppStrings.errorTitle);

            // A permission dialog cannot be dismissed with back or an outside touch, so the user
            // has to press OK.
            if (exception instanceof CameraPermissionException)
            {
                builder.setCancelable(false);
            }
        }

        else if (exception instanceof SourceLocatedException)
        {
            // A located script error always replaces any passed message with describeScriptError's
            // text, and its stack trace is offered for copying.
            errorMessage = describeScriptError((SourceLocatedException) exception);
            stackTrace = Utils.getStackTraceString(exception);

            enableCopy = true;

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(AppStrings.errorTitle);
        }

        else if (exception instanceof XoneException)
        {
            final XoneException xoneException = (XoneException) exception;

            // Expected error codes show the exception's message, or its summary if that is empty,
            // with no icon, title or copy button. Other codes behave like unknown errors: debug
            // builds show a summary, release builds show the generic text, and copying is offered.
            if (ErrorCodes.isExpected(xoneException.getErrorCode()))
            {
                if (TextUtils.isEmpty(errorMessage))
                {
                    errorMessage = exception.getMessage();
                }

                if (TextUtils.isEmpty(errorMessage))
                {
                    errorMessage = Utils.getExceptionSummary(exception);
                }

                enableCopy = false;
            }
            else
            {
                if (Utils.isAppDebuggable(xoneApp.getInstance()))
                {
                    if (TextUtils.isEmpty(errorMessage))
                    {
                        errorMessage = Utils.getExceptionSummary(exception);
                    }
                }
                else
                {
                    errorMessage = getText(ResourceIds.errorGeneric);
                }

                stackTrace = Utils.getStackTraceString(exception);

                enableCopy = true;

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(AppStrings.errorTitle);
            }
        }

        else if (exception instanceof ErrorInfo)
        {
            final ErrorInfo errorInfo = (ErrorInfo) exception;

            // A retryable error always shows its own message, replacing any passed one. Otherwise
            // a passed message is kept, media errors fall back to their message or "No details
            // available", and other errors fall back to a summary. Copy appears only for fatal
            // errors.
            if (errorInfo.isRetryable())
            {
                errorMessage = exception.getMessage();
            }
            else if (TextUtils.isEmpty(errorMessage))
            {
                if (exception instanceof MediaException)
                {
                    errorMessage = exception.getMessage();

                    if (TextUtils.isEmpty(errorMessage))
                    {
                        errorMessage = "No details available";
                    }
                }
                else
                {
                    errorMessage = Utils.getExceptionSummary(exception);
                }
            }

            stackTrace = Utils.getStackTraceString(exception);

            enableCopy = errorInfo.isFatal();

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(AppStrings.errorTitle);
        }

        else if (exception instanceof MediaException)
        {
            // A media error whose cause is a retryable ErrorInfo shows the cause's message, and
            // release builds otherwise show the generic text. Copy follows the cause's fatal flag,
            // and it is on whenever the cause is not an ErrorInfo.
            final Throwable cause = exception.getCause();
            final boolean causeIsError = cause instanceof ErrorInfo;

            if (causeIsError && ((ErrorInfo) cause).isRetryable())
            {
                errorMessage = cause.getMessage();
            }
            else if (!Utils.isAppDebuggable(xoneApp.getInstance()))
            {
                errorMessage = getText(ResourceIds.errorGeneric);
            }
            else if (TextUtils.isEmpty(errorMessage))
            {
                errorMessage = exception.getMessage();

                if (TextUtils.isEmpty(errorMessage))
                {
                    errorMessage = "No details available";
                }
            }

            stackTrace = Utils.getStackTraceString(exception);

            enableCopy = causeIsError ? ((ErrorInfo) cause).isFatal() : true;

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(AppStrings.errorTitle);
        }

        else if (exception != null)
        {
            // Any other exception: debug builds show a summary unless a message was passed, and
            // release builds show the generic text. For example, a RuntimeException in a release
            // build shows the generic text with a Copy button.
            if (Utils.isAppDebuggable(xoneApp.getInstance()))
            {
                if (TextUtils.isEmpty(errorMessage))
                {
                    errorMessage = Utils.getExceptionSummary(exception);
                }
            }
            else
            {
                errorMessage = getText(ResourceIds.errorGeneric);
            }

            stackTrace = Utils.getStackTraceString(exception);

            enableCopy = true;

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(AppStrings.errorTitle);
        }

        else
        {
            // A null exception still gets an icon, a title and a copy button, with a null stack
            // trace.
            enableCopy = true;

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(AppStrings.errorTitle);
        }

        // Blank results from any branch fall back to the generic text, so the dialog never shows
        // an empty message.
        if (TextUtils.isEmpty(errorMessage))
        {
            errorMessage = getText(ResourceIds.errorGeneric);
        }

        builder.setMessage(errorMessage);

        // With no listener given, OK just dismisses the dialog.
        if (onDismissClick == null)
        {
            onDismissClick = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    dismissDialog(dialog, which);
                }
            };
        }

        builder.setPositiveButton(AppStrings.ok, onDismissClick);

        // The copy listener receives the shown message and the stack trace, which may be null.
        if (enableCopy)
        {
            final DialogInterface.OnClickListener copyErrorClickListener = new DialogButtonListener(
                    this, errorMessage, stackTrace);

            builder.setNeutralButton(ResourceIds.copyError, copyErrorClickListener);
        }

        return builder;
    }

    private CharSequence describeScriptError(final SourceLocatedException e)
    {
        final StringBuilder stringBuilder = new StringBuilder();

        // Debug builds get the fixed heading plus the message, or the summary when the message is
        // empty; release builds get only the generic text.
        if (Utils.isAppDebuggable(xoneApp.getInstance()))
        {
            String message = e.getMessage();

            if (TextUtils.isEmpty(message))
            {
                message = Utils.getExceptionSummary(e);
            }

            stringBuilder.append("VBScript runtime exception.");
            stringBuilder.append("\n");
            stringBuilder.append("Message: ");
            stringBuilder.append(message);
        }
        else
        {
            stringBuilder.append(getText(ResourceIds.errorGeneric));
        }

        return stringBuilder;
    }

    private void onPhotoCaptureError(final ImageCaptureException exception)
    {
        try
        {
            // The finally block re-enables the shutter even if showing the error throws.
            showError(exception);
        }
        finally
        {
            enableShutterSafely();
        }
    }

    private void onPhotoSaved(final ImageCapture.OutputFileResults result)
    {
        try
        {
            // Failures in this method are only printed, never shown, so a failed save leaves the
            // camera screen in place with the shutter enabled again.
            if (targetFile == null)
            {
                throw new IllegalStateException("Target photo path not set");
            }

            final File parent = targetFile.getParentFile();

            if (parent != null && !parent.exists() && !parent.mkdirs())
            {
                throw new IOException("Cannot create parent directory " + parent.getAbsolutePath());
            }

            // The preview uses the URI reported by the capture result; a null URI stops here
            // without a preview.
            final Uri imageUri = result.getSavedUri();

            if (imageUri == null)
            {
                throw new NullPointerException("Empty file uri");
            }

            showResultPreview(imageUri);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            enableShutterSafely();
        }
    }

    private void onVideoRecordEvent(final VideoRecordEvent event)
    {
        // Only Finalize events are handled; every other event returns immediately.
        if (!(event instanceof VideoRecordEvent.Finalize))
        {
            return;
        }

        try
        {
            // The chronometer stops on every finalize event, whether the recording succeeded or
            // failed.
            stopChronometerSafely();

            if (targetFile == null)
            {
                throw new IllegalStateException("Target video path not set");
            }

            final File parent = targetFile.getParentFile();

            if (parent != null && !parent.exists() && !parent.mkdirs())
            {
                throw new IOException("Cannot create parent directory " + parent.getAbsolutePath());
            }

            final VideoRecordEvent.Finalize finished = (VideoRecordEvent.Finalize) event;

            // A non-null cause is wrapped and rethrown, so it reaches showError instead of the
            // preview.
            if (finished.getCause() != null)
            {
                throw ExceptionWrapper.wrap(finished.getCause());
            }

            // The recorded file's URI goes to the preview. Any failure is shown, and the finally
            // block re-enables the shutter.
            showResultPreview(finished.getOutputResults().getOutputUri());
        }
        catch (final Exception e)
        {
            showError(e);
        }
        finally
        {
            enableShutterSafely();
        }
    }

    public final void onErrorDismissed(final DialogInterface dialogInterface, final int which)
    {
        // Ends the screen with a cancel result; this is the OK action of the setup error dialog.
        setResult(RESULT_CANCELED);
        finish();
    }

    public final void onSwitchCameraClick(final View target)
    {
        if (cameraView == null)
        {
            return;
        }

        try
        {
            // Failures while switching lenses go to showError.
            cameraView.toggleCamera();
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    public final void onShutterClick(final View target)
    {
        // Photo shutter: takes the picture at once or after the self-timer.
        startCapture();
    }

    public final void onVideoShutterClick(final int maxDuration, final int maxFileSize, final View target)
    {
        // Video shutter: starts or stops recording with the limits captured in onCreate.
        toggleRecording(maxDuration, maxFileSize);
    }

    // Cycles the flash mode: on -> off -> auto -> on; any other mode switches to on.
    public final void onFlashToggle(final View target)
    {
        if (cameraView == null)
        {
            return;
        }

        try
        {
            // A null flash mode makes the string switch throw, and that also ends in showError.
            switch (cameraView.getFlashMode())
            {
                case "on":

                    cameraView.setFlashMode("off");
                    target.setBackgroundResource(R.drawable.ph_ic_flash_off);

                    break;
                case "off":

                    cameraView.setFlashMode("auto");
                    target.setBackgroundResource(R.drawable.ph_ic_flash_auto);

                    break;
                default:

                    cameraView.setFlashMode("on");
                    target.setBackgroundResource(R.drawable.ph_ic_flash_light);

                    break;
            }
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    public final void onTimerToggle(final View target)
    {
        try
        {
            // Cycles 0 -> 5 -> 10 -> 0 seconds and swaps the icon to match; any other value is
            // left unchanged.
            switch (timerSeconds)
            {
                case 0:

                    timerSeconds = 5;
                    target.setBackgroundResource(R.drawable.ph_ic_timer_5_cyan);

                    break;
                case 5:

                    timerSeconds = 10;
                    target.setBackgroundResource(R.drawable.ph_ic_timer_10_cyan);

                    break;
                case 10:

                    timerSeconds = 0;
                    target.setBackgroundResource(R.drawable.ph_ic_timer_off_white);

                    break;
            }
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    public final void onOptionsClick(final LinearLayout optionsContainer, final View target)
    {
        // Each tap flips the options container between shown and gone.
        toggleLayoutVisibility(optionsContainer);
    }

    public final DisplayMetrics getScreenMetrics()
    {
        return getResources().getDisplayMetrics();
    }

    public final void onPreviewAcceptClick(final Uri imageUri, final View target)
    {
        // Accept returns the previewed URI to the caller.
        acceptPreviewUri(imageUri);
    }

    public final void onPreviewRetakeClick(final Uri imageUri, final View target)
    {
        // Retake deletes the captured file and goes back to the live camera.
        discardPreview(imageUri);
    }

    /**
     * Must run on the UI thread. It restores the capture and switch listeners that showFilePreview replaced.
     * The mode comes from the intent, not the current mode.
     */
    public final void showCameraPreview()
    {
        // The camera preview is restarted before the buttons are rewired and the preview views are
        // cleared.
        cameraView.startPreview();

        shutterButton.setOnClickListener(shutterClickListener);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onSwitchCameraClick(v);
            }
        });

        int shutterResId;

        if (isPhotoIntent())
        {
            shutterResId = R.drawable.ph_camera_capture_button;
            photoPreview.setVisibility(View.GONE);
            // Clearing the bitmap releases the image view's reference to the last photo.
            photoPreview.setImageBitmap(null);
            setMode(CaptureMode.PhotoCapture);
        }
        else if (isVideoIntent())
        {
            shutterResId = R.drawable.ph_ic_circle;
            videoPreview.setVisibility(View.GONE);
            mediaController.setVisibility(View.GONE);
            // Clears the previewed clip from the video view.
            videoPreview.setVideoURI(null);
            setMode(CaptureMode.VideoCapture);
        }
        else
        {
            throw new IllegalStateException("Unknown mode");
        }

        // Restores the capture icons and the camera-only buttons that showFilePreview hid.
        shutterButton.setBackgroundResource(shutterResId);
        cameraSwitchButton.setBackgroundResource(R.drawable.ph_ic_switch_camera);
        cameraView.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);
        timerButton.setVisibility(View.VISIBLE);
        optionsButton.setVisibility(View.VISIBLE);
    }
    /**
     * Runnable target used when the preview switch is posted from another thread.
     */
    public final void showFilePreviewOnUi(final Uri imageUri)
    {
        showFilePreview(imageUri);
    }

    /**
     * Fallback used after an out-of-memory error in showFilePreview.
     */
    public final void showPreviewImage(final Uri imageUri)
    {
        showScaledPreviewImage(imageUri);
    }

    /**
     * Static entry point that forwards a seek change to the given activity's setExposure;
     * onZoomSeekChanged does the same for setZoom.
     */
    public static void onExposureSeekChanged(final CameraActivity cameraActivity, final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        cameraActivity.setExposure(seekBar, progress, fromUser);
    }

    public static void onZoomSeekChanged(final CameraActivity cameraActivity, final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        cameraActivity.setZoom(seekBar, progress, fromUser);
    }

    public final void showErrorDialogOnUi(final Throwable error)
    {
        try
        {
            // Checked again because the activity may have been destroyed between posting and
            // running; unlike showError, this path sends no bug report for that case.
            if (isSelected())
            {
                Utils.logMessage("XOneAndroidFramework", "An exception has happened while CameraActivity was being destroyed");
                return;
            }

            errorDialog = createDefaultErrorDialog(error);
            errorDialog.show();
            final TextView messageView = errorDialog.findViewById(android.R.id.message);

            if (messageView != null)
            {
                messageView.setTypeface(loadAppTypeface());
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            new BugReporter(getApplicationContext(), error).sendAsync();
        }
    }

    /**
     * Main-thread half of showErrorDialog when it was called from another thread.
     */
    public final void showErrorDialogWithListener(final Throwable error, final DialogInterface.OnClickListener onClickListener)
    {
        errorDialog = buildErrorDialog(error, null, onClickListener).create();
        errorDialog.show();
        final TextView messageView = errorDialog.findViewById(android.R.id.message);

        if (messageView != null)
        {
            messageView.setTypeface(loadAppTypeface());
        }
    }

    public final void openAppSettings(final DialogInterface dialog, final int which)
    {
        try
        {
            // Opens this app's system details page, where permissions can be granted, then
            // finishes without setting a result, so the caller sees RESULT_CANCELED.
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            final Uri uri = Uri.fromParts("package", getPackageName(), null);

            intent.setData(uri);
            startActivity(intent);
            finish();
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    public final void toggleLayoutVisibility(final LinearLayout target)
    {
        try
        {
            final int visibility = target.getVisibility();

            // A hidden or invisible container becomes visible, and a visible one becomes gone, so
            // a second tap removes it without keeping its space.
            switch (visibility)
            {
                case View.GONE:
                case View.INVISIBLE:

                    target.setVisibility(View.VISIBLE);

                    break;
                case View.VISIBLE:

                    target.setVisibility(View.GONE);

                    break;
            }
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    public final void showFilePreview(final Uri imageUri)
    {
        // The mode is set first, so back handling and onResume treat the screen as a preview even
        // before the views change.
        setMode(CaptureMode.FilePreview);
        cameraView.stopPreview();

        // The switch button becomes retake and the shutter becomes accept, both bound to this URI.
        cameraSwitchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onPreviewRetakeClick(imageUri, v);
            }
        });

        shutterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onPreviewAcceptClick(imageUri, v);
            }
        });

        shutterButton.setBackgroundResource(R.drawable.ph_check);
        cameraSwitchButton.setBackgroundResource(R.drawable.ph_rotate);
        // The camera view and the camera-only controls are hidden while the captured file is
        // shown.
        cameraView.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
        timerButton.setVisibility(View.GONE);
        optionsButton.setVisibility(View.GONE);

        if (isPhotoIntent())
        {
            photoPreview.setVisibility(View.VISIBLE);

            // A large photo can run out of memory at full size. The catch runs garbage collection
            // and retries on the view's queue with a bitmap scaled to the view.
            try
            {
                photoPreview.setImageURI(imageUri);
            }
            catch (final OutOfMemoryError ignored)
            {
                System.gc();

                // Retry with a bitmap scaled down to the view size
                photoPreview.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showPreviewImage(imageUri);
                    }
                });
            }
        }
        else if (isVideoIntent())
        {
            videoPreview.setVisibility(View.VISIBLE);
            mediaController.setVisibility(View.VISIBLE);
            // Video preview needs a real file path; getFilePathFromUri throws if the URI does not
            // point to a readable file.
            videoPreview.setVideoPath(getFilePathFromUri(imageUri));
        }
    }

    public final void acceptPreviewUri(final Uri imageUri)
    {
        returnResultUri(imageUri);
    }

    public final void returnResultUri(final Uri resultUri)
    {
        final Intent resultIntent = new Intent();
        // The caller receives the capture's URI as the result data, together with RESULT_OK.
        resultIntent.setData(resultUri);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public final void discardPreview(final Uri imageUri)
    {
        // The file is deleted before the camera comes back, so a retake does not leave the
        // rejected capture behind.
        deleteCapturedFile(imageUri);
        showCameraPreviewSafely();
    }

    public final void deleteCapturedFile(final Uri imageUri)
    {
        if (imageUri == null)
        {
            return;
        }

        // Tries both a plain file delete on the URI's path and a content resolver delete, so
        // either a file URI or a media store URI is removed.
        deleteFile(imageUri);
        deleteMediaUri(imageUri);
    }

    public final void deleteFile(final Uri imageUri)
    {
        if (imageUri == null)
        {
            return;
        }

        try
        {
            // Each reason the file cannot be deleted is logged, not thrown.
            final String path = imageUri.getPath();

            if (TextUtils.isEmpty(path))
            {
                Utils.logMessage("XOneAndroidFramework", "Cannot obtain file path from uri " + imageUri);
            }
            else
            {
                final File file = new File(path);

                if (!file.exists())
                {
                    Utils.logMessage("XOneAndroidFramework", "File " + file.getAbsolutePath()
                            + " does not exist");
                }
                else if (!file.isFile())
                {
                    Utils.logMessage("XOneAndroidFramework", "Path " + file.getAbsolutePath()
                            + " is not a file");
                }
                else if (!file.delete())
                {
                    Utils.logMessage("XOneAndroidFramework", "Cannot delete file "
                            + file.getAbsolutePath());
                }
            }
        }
        catch (final Exception e)
        {

        }
    }

    public final void deleteMediaUri(final Uri mediaUri)
    {
        if (mediaUri == null)
        {
            return;
        }

        try
        {
            // Deletes the rows matching the URI; any exception from the resolver ends the method
            // with nothing reported.
            getContentResolver().delete(mediaUri, null, null);
        }
        catch (final Exception e)
        {

        }
    }

    public final void showScaledPreviewImage(final Uri imageUri)
    {
        try
        {
            final AppCompatImageView imageView = getPhotoPreview();
            final int viewWidth = imageView.getWidth();
            final int viewHeight = imageView.getHeight();

            // Before layout the view has no size, so the image is loaded at full size.
            if (viewWidth <= 0 || viewHeight <= 0)
            {
                imageView.setImageURI(imageUri);
            }
            else
            {
                final String path = getFilePathFromUri(imageUri);
                // Bounds are read first without decoding pixels, and the sample size then shrinks
                // the decode. For example, a sample size of 4 turns a 4000x3000 photo into a
                // 1000x750 bitmap.
                final BitmapFactory.Options boundsOptions = BitmapLoader.decodeBounds(path);

                final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = BitmapLoader.calculateInSampleSize(boundsOptions,
                        viewWidth, viewHeight);

                imageView.setImageBitmap(BitmapFactory.decodeFile(path, decodeOptions));
            }
        }
        catch (final Exception e)
        {
            showError(e);
        }
    }

    public final AppCompatImageView getPhotoPreview()
    {
        return photoPreview;
    }

    // Shows the remaining seconds on the shutter button, then takes the picture.
    public final void runCountdown()
    {
        try
        {
            // Example: with a 5 second timer the button shows 5, 4, 3, 2 and 1 a second apart,
            // then 0. The picture is taken about five seconds after the press.
            for (int i = timerSeconds; i > 0; i--)
            {
                // Checked every second, so a cleared view or button ends the countdown without a
                // picture.
                if (cameraView == null)
                {
                    return;
                }

                if (shutterButton == null)
                {
                    return;
                }

                // Copied into a final local so the posted runnable shows this iteration's number.
                final String remaining = String.valueOf(i);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        shutterButton.setText(remaining);
                    }
                });

                // Sleeps on the timer thread, never on the main thread. An interrupt from
                // onDestroy throws here and is caught below.
                TimeUnit.SECONDS.sleep(1);

                if (i - 1 == 0)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            shutterButton.setText(String.valueOf(0));
                        }
                    });
                }
            }

            if (cameraView == null)
            {
                return;
            }

            // Takes the picture from the timer thread with the same name pattern and callbacks as
            // an immediate capture.
            cameraView.takePictureInternal("ph_" + UUID.randomUUID().toString() + ".jpg",
                    result -> onPhotoSaved(result),
                    error -> onPhotoCaptureError(error));
        }
        catch (final Exception e)
        {
            // Interruptions and capture start failures are only printed here.
            e.printStackTrace();
        }
    }
}
