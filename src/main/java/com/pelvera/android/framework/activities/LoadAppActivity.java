/*
 * Shows the startup splash while the app is loaded in the background, then closes with a result.
 * onCreate registers the instance in a static weak reference and picks a splash: a video, else an
 * image file, else the built-in drawable. It then starts a LoadAppTask unless one is still
 * running. Other code reaches the screen through getInstance and the static updateMessages, which
 * advances a three-step progress bar. Methods that touch views check for the main thread and
 * otherwise post to their OnUi counterparts. The activity ends with RESULT_OK through
 * quitActivity, or with RESULT_CANCELED when an error dialog from showError is dismissed.
 */
package com.pelvera.android.framework.activities;

import device.DeviceException;

import dialogs.MessageBoxDialog;


import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Keep;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.bugreport.DialogButtonListener;
import app.bugreport.ResourceIds;

import helpers.BitmapLoader;
import errors.ExceptionWrapper;
import common.FontResources;

import drawables.AnimatedGifDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import sound.SoundBuilder;

import app.task.LoadAppTask;

import androidx.core.content.res.ResourcesCompat;

import exceptions.AppDataException;
import exceptions.AppWizardException;
import exceptions.MappingsException;

public class LoadAppActivity extends Activity {
    /**
     * Bundle keys under which onSaveInstanceState stores the message text and progress value for
     * onRestoreInstanceState.
     */
    private static final String MESSAGEVIEW_SAVEKEY = "LoadAppActivity-name";
    private static final String PROGRESSVALUE_SAVEKEY = "LoadAppActivity-progressvalue";

    /**
     * Points at the live instance between onCreate and onDestroy; the reference is weak so the
     * static field does not keep a destroyed activity in memory.
     */
    public static WeakReference activityRef;

    public AlertDialog errorDialog;
    /**
     * Replaced on each getLoadingDialog call; onDestroy dismisses both this and errorDialog.
     */
    public MessageBoxDialog loadingDialog;

    public String logTag;

    public RelativeLayout splashLayout;
    public ProgressBar progressBar;
    public TextView messageView;

    /* when non null is the VideoView component reference */
    public VideoView videoView;

    /**
     * Dismisses only a dialog that is showing, and prints any exception dismiss throws so that
     * teardown continues.
     */
    public static void dismissSafely(final Dialog dialog) {
        if (null == dialog) {
            return;
        }

        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no instance is registered and when the registered one is destroyed,
     * so callers need only one null check.
     */
    public static LoadAppActivity getInstance() {
        if (null == activityRef) {
            return null;
        }

        final LoadAppActivity result = (LoadAppActivity) activityRef.get();
        return (null == result) || result.isActivityDestroyed() ? null : result;
    }

    /**
     * startupUrl selects the class: "portrait" gives LoadAppActivityPortrait, "landscape" gives
     * LoadAppActivityLandscape, and an empty or any other value gives this class. The match is
     * exact and case sensitive.
     */
    public static Intent createLaunchIntent() {
        final String startupUrl = xoneApp.getInstance().getStartupUrl();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        final Context context = xoneApp.getInstance();

        if (TextUtils.isEmpty(startupUrl)) {
            return intent.setClass(context, LoadAppActivity.class);
        }

        if (startupUrl.compareTo("portrait") == 0) {
            return intent.setClass(context, LoadAppActivityPortrait.class);
        }

        if (startupUrl.compareTo("landscape") == 0) {
            return intent.setClass(context, LoadAppActivityLandscape.class);
        }

        return intent.setClass(context, LoadAppActivity.class);
    }

    /**
     * Accepts either text or a Number used as a string resource id; any other type, including
     * null, throws IllegalArgumentException. Messages are dropped when no live instance exists,
     * when a splash video view is set, or when the text is empty. Off the main thread the update
     * is posted with runOnUiThread.
     */
    @Keep
    public static void updateMessages(final Object message) {
        LoadAppActivity activity = getInstance();

        if (null == activity) {
            return;
        }

        if (null != activity.videoView) {
            return;
        }

        CharSequence msg;
        if (message instanceof CharSequence) {
            msg = ((CharSequence) message).toString();
        }
        else if (message instanceof Number) {
            final int textId = ((Number) message).intValue();
            // getText throws Resources.NotFoundException for an id that names no resource.
            msg = activity.getApplicationContext().getResources().getText(textId);
        }
        else {
            throw new IllegalArgumentException("Unknown message class type");
        }

        if (TextUtils.isEmpty(msg)) {
            Utils.logMessage("XOneAndroidFramework", "LoadAppActivity.doUpdateMessages(): Empty text received");
            return;
        }

        if (Utils.isMainThread()) {
            applyMessage(activity, msg);
        }
        else {
            final CharSequence finalMsg = msg;
            activity.runOnUiThread(() -> showMessageOnUi(activity, finalMsg));
        }
    }

    public static void showMessageOnUi(final LoadAppActivity activity, final CharSequence message) {
        applyMessage(activity, message);
    }

    /**
     * Each message advances the bar by one. With the maximum of 3 set in onCreate, the third
     * message fills the bar and later ones leave it full.
     */
    public static void applyMessage(final LoadAppActivity activity, final CharSequence message) {
        if (null != activity.progressBar) {
            activity.progressBar.incrementProgressBy(1);
        }

        if (null != activity.messageView) {
            activity.messageView.setText(message);
        }
    }

    /**
     * Callback called by the VideoView component when the video is fully loaded and ready for the play.
     *
     * @param mp is a MediaPlayer instance returned by VideoView#onPrepared() callback
     */
    public static void onVideoPrepared(final MediaPlayer mp) {
    }

    /**
     * Callback called by the VideoView component when the video finished playing.
     *
     * @param mp is a MediaPlayer instance returned by VideoView#onCompletion() callback
     */
    public final void onVideoCompleted(final MediaPlayer mp) {
        // closing is set before quitting, so the check in onCreate does not start another load
        // task once the finished one is done.
        final xoneApp application = xoneApp.getInstance();
        application.closing = true;
        if (null != videoView) {
            videoView.setVisibility(View.GONE);
        }
        quitActivity();
    }

    /**
     * Callback called by the VideoView component when a fatal error occured on video play.
     *
     * @param mp    is a MediaPlayer instance returned by VideoView#onError() callback
     * @param what  is the error code
     * @param extra is the extended value
     *
     * @return always false.
     */
    public static boolean onVideoError(final MediaPlayer mp,
                                       final int what,
                                       final int extra) {
        // Returning false leaves the error unhandled, so VideoView applies its own default error
        // handling.
        return false;
    }

    /**
     * Callback invoked when user clicks the Skip button.
     *
     * @param v is a View instance of the button clicked. Not used.
     */
    public final void onSkipClicked(final View v) {
        if (null != videoView) {
            // stopPlayback is retried with a one-second wait for as long as the view still reports
            // playing; an interrupt ends the loop early.
            while (videoView.isPlaying()) {
                videoView.stopPlayback();
                try {
                    Thread.sleep(1000);
                }
                catch (final InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        final xoneApp application = xoneApp.getInstance();
        // The screen closes here only when closing is already set; otherwise it stays open until
        // finishIfNotPlaying or other code quits it.
        if (application.closing) {
            quitActivity();
        }
    }

    /**
     * Posted to the UI thread by hideProgressSafely; like the other OnUi methods it touches views
     * directly and must run there.
     */
    public final void hideProgressOnUi() {
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

    public final void hideSplashOnUi() {
        splashLayout.setVisibility(View.GONE);
    }

    public final void showDialogOnUi(final int type,
                                     final String title,
                                     final String message,
                                     final SoundBuilder soundBuilder) {
        // Runs on the UI thread from the runnable that showMessageBox posts, so this second call
        // to showMessageBox takes its main-thread branch.
        showMessageBox(type, title, message, soundBuilder);
    }

    public final void showProgressOnUi() {
        progressBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
    }

    public final void showSplashOnUi() {
        splashLayout.setVisibility(View.VISIBLE);
    }

    public final void showDefaultSplash() {
        final Resources resources = getResources();
        final int width = resources.getDisplayMetrics().widthPixels;

        // The default splash is sized to the full screen width; showSplashDrawable decides the
        // height.
        showSplashDrawable(width, ResourcesCompat.getDrawable(resources, ResDrawables.defaultSplash, null));
    }

    /**
     * Show splash loaded by a physical file.
     *
     * @param source is a valid splash File instance.
     */
    public final void showSplashFile(final File source) throws IOException {
        final Resources resources = getResources();
        final int width = resources.getDisplayMetrics().widthPixels;
        final long fileLength = source.length();

        // file should contain some data
        if (fileLength <= 0) {
            // File.length also returns 0 for a file that does not exist, so a file removed after
            // lookup ends here too.
            throw new IOException("Cannot load splash image " + source.getAbsolutePath() +
                    ", file size is " + fileLength + " bytes");
        }

        // try to get bitmap or drawable from this file
        final String lowerName = source.getName().toLowerCase(Locale.US);
        // WebP goes through ImageDecoder only on API 28 and later. On older releases a .webp file
        // falls through to the last branch and is decoded as a still bitmap.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && lowerName.endsWith(".webp")) {
            final ImageDecoder.Source imsrc = ImageDecoder.createSource(source);
            final Drawable drawable = ImageDecoder.decodeDrawable(imsrc);
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable)drawable).start();
            }

            showSplashDrawable(width, drawable);
        }
        else if (lowerName.endsWith(".gif")) {
            // The GIF drawable gets the screen width and 0 as its size arguments. setVisible(true,
            // true) is called after the drawable is installed and asks it to restart from its
            // first frame.
            final AnimatedGifDrawable mImage = new AnimatedGifDrawable(source, width, 0);
            showSplashDrawable(width, mImage);
            mImage.setVisible(true, true);
        }
        else if (lowerName.endsWith(".apng")) {
            // Try-with-resources closes the stream once the drawable is built; an
            // AnimationDrawable result is started after it is installed.
            try (final FileInputStream stream = new FileInputStream(source)) {
                final xoneApp application = xoneApp.getInstance();
                final Drawable drawable = Drawable.createFromStream(stream, source.getName());
                showSplashDrawable(width, drawable);
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable)drawable).start();
                }
            }
            catch (final IOException e) {
                // An IOException from opening or reading the file is passed to
                // ExceptionWrapper.wrap and rethrown in that form.
                throw ExceptionWrapper.wrap(e);
            }
        }
        else {
            // Every other extension, including .jpg, .png and .bmp, is decoded as a bitmap scaled
            // to the screen width; a null result is reported as an IOException.
            final Bitmap bitmap = BitmapLoader.decodeScaled(source, width, 0, false);
            if (null == bitmap) {
                throw new IOException("Cannot obtain bitmap from file " + source.getAbsolutePath());
            }

            showSplashDrawable(width, new BitmapDrawable(resources, bitmap));
        }
    }

    /**
     * Show splash visually loaded by a video format file.
     *
     * @param media is a valid splash video file.
     */
    public final void showSplashMedia(final File media) {
        // The splash image is cleared and the progress views are hidden with INVISIBLE, which
        // keeps their layout space. The splash area is then set to fill its parent for the video.
        splashLayout.setBackground(null);

        progressBar.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.INVISIBLE);

        final ViewGroup.LayoutParams params = splashLayout.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;

        playSplashVideo(media);
    }

    public final void logEvent(final String eventName) {
        // Logging happens only in debuggable builds. With the tag LoadAppActivity and eventName
        // onCreate, the logged text is "LoadAppActivity onCreate event fired."; an empty name
        // gives "LoadAppActivity unknown event fired."
        if (!Utils.isAppDebuggable(getApplicationContext())) {
            return;
        }
        final StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(logTag)) {
            logTag = getClass().getSimpleName();
        }
        // getSimpleName returns an empty string for anonymous classes, hence the fixed fallback
        // tag.
        if (TextUtils.isEmpty(logTag)) {
            logTag = "XoneBaseActivity";
        }
        builder.append(logTag);
        if (TextUtils.isEmpty(eventName)) {
            builder.append(" unknown event fired.");
        }
        else {
            builder.append(' ');
            builder.append(eventName);
            builder.append(" event fired.");
        }
        Utils.logInfo("XOneAndroidFramework", builder);
    }

    /**
     * Dismissing the error dialog by any means ends the screen with RESULT_CANCELED and sets
     * closing, so onCreate does not start another load task after the finished one.
     */
    public void onErrorDialogDismissed(final DialogInterface dialog) {
        if (null != dialog) {
            dialog.dismiss();
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
        final xoneApp application = xoneApp.getInstance();
        application.closing = true;
    }

    /**
     * Hands the error summary and the full stack trace to DialogButtonListener.show, then
     * dismisses the dialog, which in turn triggers onErrorDialogDismissed.
     */
    public static void onErrorDialogNeutral(final Context context,
                                            final WeakReference viewReference,
                                            final String errorSummary,
                                            final String fullMessageStack,
                                            final DialogInterface dialog,
                                            int which) {
        DialogButtonListener.show(context, viewReference, errorSummary, fullMessageStack);
        dialog.dismiss();
    }

    public final void quitActivity() {
        Utils.logMessage("XOneAndroidFramework", "LoadAppActivity.quitActivity() invoked, result code: " + (Activity.RESULT_OK));
        setResult(Activity.RESULT_OK);
        finish();
    }

    public final void showSplashDrawable(final int width, final Drawable drawable) {
        // Only a BitmapDrawable gives a fixed height, its bitmap's pixel height; any other
        // drawable, such as an animated one, gets WRAP_CONTENT. On a 1080-pixel-wide screen with a
        // 1920-pixel-tall bitmap, the layout becomes 1080 by 1920 whatever the bitmap's own width.
        int mBitmapHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (drawable instanceof BitmapDrawable) {
            final Bitmap mBitmap = ((BitmapDrawable)drawable).getBitmap();
            mBitmapHeight = mBitmap.getHeight();
        }

        splashLayout.setBackground(drawable);

        final ViewGroup.LayoutParams params = splashLayout.getLayoutParams();
        params.width = width;
        params.height = mBitmapHeight;

        splashLayout.setLayoutParams(params);
    }

    public void showMessageBox(final int type,
                               final String title,
                               final String message,
                               final SoundBuilder soundBuilder) {
        // A destroyed activity shows no dialog. On the main thread a fresh MessageBoxDialog
        // replaces any earlier one; on other threads the call is posted and re-enters through
        // showDialogOnUi.
        if (isActivityDestroyed()) {
            return;
        }

        if (Utils.isMainThread()) {
            final MessageBoxDialog dialog = getLoadingDialog();
            dialog.showMessage(type, soundBuilder, title, message);
            dialog.show();
        }
        else {
            runOnUiThread(() -> LoadAppActivity.this.showDialogOnUi(type, title, message, soundBuilder));
        }
    }

    public void showProgress() {
        if (Utils.isMainThread()) {
            progressBar.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
        }
        else {
            LoadAppActivity.this.runOnUiThread(() -> LoadAppActivity.this.showProgressOnUi());
        }
    }

    public void showSplash() {
        if (Utils.isMainThread()) {
            splashLayout.setVisibility(View.VISIBLE);
        }
        else {
            runOnUiThread(() -> LoadAppActivity.this.showSplashOnUi());
        }
    }

    /**
     * Start play splash video using VideoView widget.
     *
     * @param media is File instance containing the video format file.
     */
    public final void playSplashVideo(final File media) {
        // videoView stays null when the layout lacks this view, and updateMessages then keeps
        // showing messages. Once the view is found, the field makes updateMessages ignore them.
        videoView = findViewById(ResIds.splashVideoView);
        if (null == videoView) {
            return;
        }

        videoView.setVideoPath(media.getAbsolutePath());
        // With no media controller the user cannot seek or pause; the skip button, if the layout
        // has one, is the only control.
        videoView.setMediaController(null);

        // set listeners
        videoView.setOnPreparedListener(mediaPlayer -> onVideoPrepared(mediaPlayer));
        // Completion quits the activity through onVideoCompleted; the prepared hook does nothing
        // and onVideoError leaves errors to VideoView.
        videoView.setOnCompletionListener(mediaPlayer -> LoadAppActivity.this.onVideoCompleted(mediaPlayer));
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> onVideoError(mediaPlayer, what, extra));

        //on skip button click
        final Button skipButton = findViewById(ResIds.skipButton);
        if (null != skipButton) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(v -> LoadAppActivity.this.onSkipClicked(v));
        }

        videoView.requestFocus();
        videoView.setVisibility(View.VISIBLE);
        videoView.start();
    }

    /**
     * finish if video isn't being played.
     */
    public void finishIfNotPlaying() {
        // With no video the screen quits at once. With a video it quits only after playback has
        // stopped; otherwise onVideoCompleted quits later.
        if (null == videoView) {
            quitActivity();
        }
        else if (!videoView.isPlaying()) {
            quitActivity();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        logEvent("onCreate");

        // requestWindowFeature has to come before setContentView, so it runs ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(ResLayouts.loadApp);
        // The instance is registered right after the layout is set, so getInstance can return it
        // before the load task below is started.
        activityRef = new WeakReference(LoadAppActivity.this);
        try {
            final Window mwin = getWindow();
            // The window behind this one is dimmed to half strength.
            mwin.getAttributes().dimAmount = 0.5f;
            mwin.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            splashLayout = findViewById(ResIds.splashLayout);
            progressBar = findViewById(ResIds.progressBar);
            messageView = findViewById(ResIds.messageText);

            progressBar.setMax(3);

            // A splash video takes priority over any image. The image search falls back to the
            // built-in drawable when no file is found.
            final File splashVideo = findSplashVideo();
            if (null != splashVideo) {
                showSplashMedia(splashVideo);
            }
            else {
                //show the splash image first or default
                final File splashImage = findSplashImage();
                if (null != splashImage) {
                    showSplashFile(splashImage);
                }
                else {
                    showDefaultSplash();
                }
            }

            // start loading the app asynchronously
            final xoneApp application = xoneApp.getInstance();
            // A new load task starts when none exists, or when the last one has ended and closing
            // (set once the app is loaded, cleared by a new launch) is off. A recreated activity
            // keeps the task that is still running.
            if ((null == application.getFuture()) || (application.getFuture().isDone() && !application.closing)) {
                application.setFuture(new LoadAppTask().runSeriallyAsyncTask());
            }
        }
        catch (final Exception e) {
            // Any failure during setup, including an unreadable splash file, goes to showError,
            // whose dismissal finishes the activity. If the exception comes before the load task
            // is created, no task is started.
            showError(e);
        }
    }

    @Override
    public void onDestroy() {
        logEvent("onDestroy");

        // After destroy, getInstance no longer returns this instance, and background calls such as
        // updateMessages no longer reach it.
        if (activityRef != null && activityRef.get() == this) {
            // Only the matching instance clears the reference, so an older instance being
            // destroyed does not unregister a newer one that its own onCreate has already
            // registered.
            activityRef.clear();
            activityRef = null;
        }

        // Dialogs still showing are dismissed before the activity's window goes away.
        dismissSafely(errorDialog);
        dismissSafely(loadingDialog);
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        logEvent("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        String name;
        // A missing text key leaves the view as it is, and a missing progress key reads as 0.
        name = savedInstanceState.getString(MESSAGEVIEW_SAVEKEY);
        if (null != name) {
            messageView.setText(name);
        }

        progressBar.setProgress(savedInstanceState.getInt(PROGRESSVALUE_SAVEKEY));

        final xoneApp application = xoneApp.getInstance();
        if (null != application.getFuture()) {
            // When a load future exists, the indeterminate progress indicator is turned on.
            setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        logEvent("onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Empty text is not saved, so a later restore leaves the view's text untouched.
        final CharSequence name = messageView.getText();
        if (null != name) {
            final String value = name.toString();
            if (!TextUtils.isEmpty(value)) {
                outState.putString(MESSAGEVIEW_SAVEKEY, value);
            }
        }
        outState.putInt(PROGRESSVALUE_SAVEKEY, progressBar.getProgress());
    }

    public void showError(final Throwable t) {
        if (t == null) {
            return;
        }

        final int title;
        String message;
        boolean cancel = true;

        final Throwable cause = t.getCause();
        // The three app exception types get their own titles. A DeviceException, thrown directly
        // or carried as the direct cause, clears cancel and so removes the report button. The
        // cause is checked only after the other three types, so those always offer reporting.
        if (t instanceof MappingsException) {
            title = ResStrings.mappingsErrorTitle;
            message = t.getMessage();
        }
        else if (t instanceof AppWizardException) {
            title = ResStrings.appWizardErrorTitle;
            message = t.getMessage();
        }
        else if (t instanceof AppDataException) {
            title = ResStrings.appDataErrorTitle;
            message = t.getMessage();
        }
        else if (t instanceof DeviceException) {
            title = ResStrings.errorTitle;
            message = t.getMessage();
            cancel = false;
        }
        else if (cause instanceof DeviceException) {
            title = ResStrings.errorTitle;
            message = cause.getMessage();
            cancel = false;
        }
        else {
            title = ResStrings.errorTitle;
            message = t.getMessage();
        }

        // A missing or empty message is replaced with a summary built from the throwable.
        if (TextUtils.isEmpty(message)) {
            message = Utils.getExceptionSummary(t);
        }

        final String stackMsg = Utils.stackTraceToString(t);

        // The dismiss listener is set further down, so every way of closing this dialog ends the
        // activity through onErrorDialogDismissed.
        final AlertDialog.Builder builder = XoneBaseActivity.createErrorDialogBuilder(this, null, message, Utils::dismissDialog);
        builder.setTitle(title);

        if (cancel) {
            final Context context = getApplicationContext();
            // The report action holds the application context and only a weak reference to the
            // content view.
            final WeakReference viewReference = new WeakReference(findViewById(android.R.id.content));
            final String msg = message;
            builder.setNeutralButton(ResourceIds.reportLabel, (dialog, which) -> onErrorDialogNeutral(context, viewReference, msg, stackMsg, dialog, which));
        }
        else {
            // A null label and null listener leave the dialog without a neutral button.
            builder.setNeutralButton(null, null);
        }

        errorDialog = builder.create();
        errorDialog.setOwnerActivity(this);
        errorDialog.setOnDismissListener(LoadAppActivity.this::onErrorDialogDismissed);
        errorDialog.show();

        // The message view is looked up after show because the dialog's views are created when it
        // is first shown.
        final TextView view = errorDialog.findViewById(android.R.id.message);
        if (null != view) {
            view.setTypeface(getErrorTypeface());
        }
    }

    public void hideProgressSafely() {
        if (Utils.isMainThread()) {
            progressBar.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
        }
        else {
            LoadAppActivity.this.runOnUiThread(() -> LoadAppActivity.this.hideProgressOnUi());
        }
    }

    public void hideSplashSafely() {
        if (Utils.isMainThread()) {
            splashLayout.setVisibility(View.GONE);
        }
        else {
            runOnUiThread(() -> LoadAppActivity.this.hideSplashOnUi());
        }
    }

    public final Typeface getErrorTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), FontResources.dialogFont);
    }

    public boolean isActivityDestroyed() {
        // isDestroyed needs API 17. On older releases this always reports false, so getInstance
        // and showMessageBox treat the activity as alive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        }
        else {
            return false;
        }
    }

    /**
     * Returns null for an empty name or a path that does not exist. An existing directory is also
     * returned, since only exists is checked.
     */
    public final File existingFile(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }

        final File result = new File(filename);
        if (result.exists()) {
            return result;
        }

        return null;
    }

    /**
     * Returns the MessageBoxDialog ready to use.
     */
    public MessageBoxDialog getLoadingDialog() {
        // Each call dismisses the previous dialog before creating a new one, so at most one dialog
        // made here is showing.
        dismissSafely(loadingDialog);
        loadingDialog = new MessageBoxDialog(this);
        return loadingDialog;
    }

    /**
     * Returns the reference to a file instance containing the splash video.
     *
     * @return a valid file instance or null if not exists.
     */
    public final File findSplashVideo() {
        final xoneApp application = xoneApp.getInstance();
        // Lookup order is splash.3gp, then splash.mp4 in the app path, then the same two names in
        // xone/app_ plus the app name under external storage. A directory with one of these names
        // is skipped.
        final String buildPath = application.getAppPath();
        //check from internal path
        File file = new File(buildPath, "splash.3gp");
        if (file.exists() && file.isFile()) {
            return file;
        }
        file = new File(buildPath, "splash.mp4");
        if (file.exists() && file.isFile()) {
            return file;
        }

        //check from external path (if exists)
        file = new File(Environment.getExternalStorageDirectory(), "/xone/app_" + application.getAppName());
        if (file.exists()) {
            //check inside the external app folder
            final File appDir = file;
            file = new File(appDir, "splash.3gp");
            if (file.exists() && file.isFile()) {
                return file;
            }
            file = new File(appDir, "splash.mp4");
            if (file.exists() && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Returns the reference to a file instance containing the splash image.
     *
     * @return a valid file instance or null if not exists.
     */
    public final File findSplashImage() {
        final xoneApp application = xoneApp.getInstance();
        final String projectID = application.getAppName();
        final String buildPath = application.getAppPath();

        // Extensions are tried in the order jpg, png, gif, bmp, webp, apng, and the first existing
        // file is returned. The first three use buildPathDefault and the last three use
        // buildPathNoCreate.
        File result;

        // try jpeg first
        result = existingFile(Utils.buildPathDefault(projectID, buildPath, "./splash.jpg"));
        if (null != result) {
            return result;
        }

        // try .png
        result = existingFile(Utils.buildPathDefault(projectID, buildPath, "./splash.png"));
        if (null != result) {
            return result;
        }

        // .gif is an alternative
        result = existingFile(Utils.buildPathDefault(projectID, buildPath, "./splash.gif"));
        if (null != result) {
            return result;
        }

        // simple bmp file
        result = existingFile(Utils.buildPathNoCreate(projectID, buildPath, "./splash.bmp", true));
        if (null != result) {
            return result;
        }

        // try new file format now (webp)
        result = existingFile(Utils.buildPathNoCreate(projectID, buildPath, "./splash.webp", true));
        if (null != result) {
            return result;
        }

        // try new file format now (apng)
        return existingFile(Utils.buildPathNoCreate(projectID, buildPath, "./splash.apng", true));
    }
}
