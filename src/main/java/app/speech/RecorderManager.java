/*
 * Wraps one MediaRecorder held by a lazily created singleton that records from the microphone and
 * reports the output file to the current screen when recording ends. Callers configure it through
 * setupRecorder and the setters, then call start, which prepares and starts the recorder.
 * finishRecording is called directly or when the maximum duration is reached. It stops and resets
 * the recorder, runs the screen method named by commandData with the file path, fires the optional
 * completion method, and clears both names for the next command.
 */
package app.speech;

import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.task.ExecuteNodeTask;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

/**
 *
 * This class controls media audio recording and stopping.
 *
 * */
public final class RecorderManager
{
    public MediaRecorder recorder = null;
    public static RecorderManager instance;
    /**
     * Optional event method started with the output file when recording finishes; it is cleared
     * together with commandData.
     */
    public String /* on completion */ completionMethod;
    public String outputFile;
    public boolean recording;

    /**
     * Name of the screen method that the task in finishRecording runs with the output file; it is
     * null again after each finishRecording that reaches a screen.
     */
    public String commandData = null;

    /**
     * Creates the instance with a fresh MediaRecorder on first use, and later calls reuse it.
     * After stopRecorder's reset the same recorder has to be configured again before the next
     * start.
     */
    public static RecorderManager getInstance ()
    {
        if (instance == null)
        {
            final RecorderManager manager = new RecorderManager ();
            manager.setRecorder (new android.media.MediaRecorder ());
            instance = manager;
        }

        return instance;
    }
    public static boolean hasInstance ()
    {
        return instance != null;
    }
    public final String /* commandData */ getCommandData ()
    {
        return commandData;
    }
    public boolean isRecording ()
    {
        return recording;
    }

    public final void onRecorderError (MediaRecorder mr, int nWhat, int nExtra)
    {
        Utils.logMessage ("XOneAndroidFramework", "MediaRecorderManager onError(): " +
            "An error has happened. nWhat: " + nWhat + " nExtra: " + nExtra);
    }

    /**
     * Only the maximum-duration info code is handled, and it ends the recording through the same
     * finishRecording path. Other info codes are ignored.
     */
    public final void onRecorderInfo (MediaRecorder mr, int nWhat, int nExtra)
    {
        switch (nWhat)
        {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                finishRecording ();
                break;
        }
    }

    /**
     * Must run first after creation or reset, because MediaRecorder accepts the output format,
     * encoder and output file only after the audio source is set.
     */
    public void setupRecorder ()
    {
        recorder.setAudioSource (MediaRecorder.AudioSource.MIC);
        recorder.setOnInfoListener (this::onRecorderInfo);
        recorder.setOnErrorListener (this::onRecorderError);
    }

    public void setAudioEncoder (int audioEncoder)
    {
        recorder.setAudioEncoder (audioEncoder);
    }
    public void setCommandData (String commandData)
    {
        this.commandData = commandData;
    }
    public void setCompletionMethod (String completionMethod)
    {
        this.completionMethod = completionMethod;
    }
    public void setMaxDuration (int maxDuration)
    {
        recorder.setMaxDuration (maxDuration);
    }
    public final void setRecorder (MediaRecorder recorder)
    {
        this.recorder = recorder;
    }
    /**
     * The path is kept so that finishRecording can pass it to both screen methods.
     */
    public void setOutputFile (String outputFile)
    {
        this.outputFile = outputFile;
        recorder.setOutputFile (outputFile);
    }
    public void setOutputFormat (int outputFormat)
    {
        recorder.setOutputFormat (outputFormat);
    }

    /**
     * prepare has to follow the configuration setters. A failure in prepare or start is rethrown
     * unchecked and leaves recording false.
     */
    public void start ()
    {
        try
        {
            recorder.prepare ();
            recorder.start ();
            recording = true;
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow (throwable);
        }
    }

    public void finishRecording ()
    {
        final XoneBaseActivity xoneBaseActivity =
            (XoneBaseActivity) xoneApp.getInstance ().getFragmentManager ();

        ExecuteNodeTask asyncTask;

        // With no screen to notify, the recorder is still stopped, any failure is only printed,
        // and the flag is cleared.
        if (xoneBaseActivity == null)
        {
            try
            {
                stopRecorder ();
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
            recording = false;
            return;
        }

        // A null recorder ends the method here with recording still true and nothing reported.
        if (!stopRecorder ())
        {
            return;
        }

        // The task is built before the names are cleared below, so it keeps the method name read
        // from commandData at this point.
        asyncTask = new ExecuteNodeTask.Builder ()
            .setPage (xoneBaseActivity)
            .setXoneObject (xoneBaseActivity.getDataObject ())
            .setHandler (xoneBaseActivity.getHandler ())
            .setMethodName (getCommandData ())
            .setArgs (outputFile)
            .build ();

        // The completion method receives the same output path as its single argument.
        if (!TextUtils.isEmpty (completionMethod))
        {
            xoneBaseActivity.startEventThread (
                xoneBaseActivity.getDataObject (), completionMethod, new Object [] {outputFile}, false, false);
        }

        // Reset command data and completion method so that they're not used for the next
        // speech/audio command issued

        setCommandData (null);
        setCompletionMethod (null);
        // The serial executor runs this task after any task queued earlier on the same executor.
        asyncTask.executeOnExecutor (AsyncTask.SERIAL_EXECUTOR);

        recording = false;
    }

    public final boolean /* succeeded */ stopRecorder ()
    {
        if (recorder != null)
        {
            // stop throws a runtime exception when called before start or when no valid audio was
            // recorded. reset returns the recorder to its idle state so it can be set up again.
            recorder.stop ();
            recorder.reset ();
            return true;
        }
        return false;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings ("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
    {
        // The original throwable reaches the caller of start unchanged and undeclared.
        throw (T) thrown;
    }
}
