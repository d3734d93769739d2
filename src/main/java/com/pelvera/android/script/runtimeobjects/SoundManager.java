/*
 * Exposes a script-callable sound player. It resolves a file against the app's files path and
 * plays it through an Android MediaPlayer, repeating it a requested number of times and forwarding
 * player events to script callbacks. play() reads an options object into fields: file, count,
 * callbacks and audio attributes. playInternal() then builds a fresh MediaPlayer, prepares it
 * synchronously and starts it. onCompletion releases the finished player and either fires
 * onCompleted or decrements the count and plays again. A static map keyed by the file string makes
 * a second play() of a file skip while the mapped manager's player still reports playing.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptObjectUtils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.AppContext;

/**
 * Registered with the script engine as a function object; calling it from script returns a new
 * manager through call(), and this class is the listener for completion, info, error and prepared
 * events on every player it creates.
 */
@ScriptAllowed
@Keep
public final class SoundManager extends BaseFunction implements IRuntimeObject, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = "SoundManager";

    private final IXoneApp appData;
    private final Context context;
    /**
     * Remaining plays including the current one, set from the "count" option; with count 3,
     * completions move it 3 to 2 (replay), 2 to 1 (replay), then at 1 onCompleted fires, giving
     * three plays in all.
     */
    private final AtomicInteger nCount = new AtomicInteger();

    /**
     * Read through getMediaPlayerInstance() by the static isAlreadyPlaying check on whichever
     * manager the map holds for a file.
     */
    private WeakReference<MediaPlayer> mediaPlayerReference;
    /**
     * This strong field keeps the latest player reachable while this manager is reachable, so the
     * weak reference above does not clear in that time.
     */
    private MediaPlayer currentMediaPlayer;

    private File fSound;
    private Object jsOnPrepared;
    private Object jsOnCompleted;
    private Object jsOnError;
    private Object jsOnInfo;
    /**
     * Holds an AudioAttributes built only on Lollipop and later; while it is null, playInternal
     * sets no attributes and the player uses its defaults.
     */
    private Object audioAttributes;
    /**
     * Captured from the global "self" at each playInternal and installed as "self" around
     * callbacks, so callbacks see the self that was current when playback started.
     */
    private IXoneObject selfObject;

    /**
     * Keeps the application context rather than the caller's, and registers this object's script
     * functions with the engine.
     */
    public SoundManager(Context context, IXoneApp appData) {
        this.context = context.getApplicationContext();
        this.appData = appData;

        XOneJavascript.addFunctions(this);
    }

    private static void DebugLog(CharSequence sMsg) {
        Utils.logInfo(TAG, sMsg);
    }

    /**
     * Chosen when the "alarm" option is true, so the sound is routed as an alarm instead of media.
     */
    private Object getAlarmAudioAttributes() {
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
        builder.setUsage(AudioAttributes.USAGE_ALARM);
        return builder.build();
    }

    /**
     * Assumes the application context is an AppContext; any other type fails here with a
     * ClassCastException.
     */
    private AppContext getApp() {
        return (AppContext) getContext().getApplicationContext();
    }

    private Context getContext() {
        return this.context;
    }

    /**
     * Each call creates a new player instead of reusing one, and it overwrites both references.
     * Replays after a completion therefore run on a new player, and the already-playing check sees
     * the newest one.
     */
    private MediaPlayer getMediaPlayer() {
        // Create MediaPlayer
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);

        // Create weak reference for any case
        mediaPlayerReference = new WeakReference<>(player);
        currentMediaPlayer = player;
        return player;
    }

    /**
     * Null when play has never created a player or the weak reference has been cleared.
     */
    private MediaPlayer getMediaPlayerInstance() {
        if (this.mediaPlayerReference == null)
            return null;

        return this.mediaPlayerReference.get();
    }

    private Object getMusicAudioAttributes() {
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        builder.setUsage(AudioAttributes.USAGE_MEDIA);
        return builder.build();
    }

    /**
     * Null when there is no global scope or its "self" value is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null)
            return null;

        Object oValue = scope.get("self");
        if (oValue instanceof IXoneObject)
            return (IXoneObject) oValue;
        else
            return null;
    }

    /**
     * Forwards the stack-trace text to the script's onError callback. Exceptions thrown by that
     * callback are only printed, so this never throws back into a listener.
     */
    private void handleError(Throwable e) {
        try {
            e.printStackTrace();
            invokeCallback(jsOnError, Utils.stackTraceToString(e));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * A null callback is ignored. A Function with a parent scope gets "self" in that scope swapped
     * to selfObject and restored in finally, even if the callback throws. Other callbacks are
     * called directly without touching "self".
     */
    private void invokeCallback(Object oCallback, Object... args) {
        if (oCallback == null)
            return;

        Scriptable scriptable = null;
        if (oCallback instanceof Function) {
            scriptable = ((Function) oCallback).getParentScope();
        }

        // Callback is not inside object
        if (scriptable == null) {
            XOneJavascript.callObject(oCallback, args);
            return;
        }

        Object oOldSelf = ScriptableObject.getProperty(scriptable, "self");
        ScriptableObject.putProperty(scriptable, "self", selfObject);
        try {
            XOneJavascript.callObject(oCallback, args);
        } finally {
            ScriptableObject.putProperty(scriptable, "self", oOldSelf);
        }
    }

    /**
     * Synchronized on the class. It returns false when no manager is mapped for the file, its
     * player is gone, or isPlaying throws, for example on an already released player.
     */
    private static synchronized boolean isAlreadyPlaying(String fileName) {
        SoundManager soundManager = mapSoundManagers.get(fileName);
        if (soundManager == null)
            return false;

        MediaPlayer mediaPlayer = soundManager.getMediaPlayerInstance();
        if (mediaPlayer == null)
            return false;

        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null player, or one whose isPlaying call throws, counts as released.
     */
    private static boolean isMediaPlayerReleased(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null)
            return true;

        try {
            mediaPlayer.isPlaying();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Attributes are applied before prepare(), which blocks until the source is ready. Any IO or
     * runtime failure releases the new player before rethrowing, so a failed attempt leaves no
     * open player behind and the caller reports the error.
     */
    private void playInternal() throws IOException {
        selfObject = getSelfObject();
        MediaPlayer mediaPlayer = getMediaPlayer();

        try {
            mediaPlayer.setDataSource(getContext(), Utils.getFileUri(getContext(), fSound));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioAttributes instanceof AudioAttributes)
                mediaPlayer.setAudioAttributes((AudioAttributes) audioAttributes);

            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            releaseMediaPlayer(mediaPlayer);
            throw e;
        }
    }

    /**
     * Null is ignored, and failures while releasing are printed rather than thrown.
     */
    private static void releaseMediaPlayer(MediaPlayer player) {
        if (player == null)
            return;

        try {
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The VBScript-facing members of IRuntimeObject all throw; only the JavaScript path through
     * call() and play() is supported.
     */
    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public NamedNode GetTypeInfo(String memberName) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new SoundManager(getContext(), appData);
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public String getName() {
        return "SoundManager";
    }

    @Override
    public ExecutionContext getScope() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The finished player is released before deciding whether to replay. A failure during the
        // replay is reported through onError rather than thrown to MediaPlayer.
        try {
            releaseMediaPlayer(mediaPlayer);
            if (nCount.get() <= 1)
                invokeCallback(jsOnCompleted);
            else {
                nCount.decrementAndGet();
                playInternal();
            }
        } catch (Exception exc) {
            handleError(exc);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int nWhat, int nExtra) {
        StringBuilder sb = new StringBuilder();
        switch (nWhat) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sb.append("MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sb.append("MEDIA_ERROR_UNKNOWN");
                break;
            default:
                sb.append("Unknown error. Error code: ").append(nWhat);
        }

        switch (nExtra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                sb.append(" MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                sb.append(" MEDIA_ERROR_TIMED_OUT");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                sb.append(" MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                sb.append(" MEDIA_ERROR_IO");
                break;
            default:
                sb.append(" Unknown. nExtra == ").append(nExtra);
        }

        String sError = sb.toString();
        DebugLog("SoundManager.onError(): " + sError);
        handleError(new IOException(sError));
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int nWhat, int nExtra) {
        // Unknown codes are passed to the script as their decimal string, and returning false
        // reports the info as not handled.
        String sInfo;
        switch(nWhat) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                sInfo = "MEDIA_INFO_BAD_INTERLEAVING";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                sInfo = "MEDIA_INFO_BUFFERING_END";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                sInfo = "MEDIA_INFO_BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                sInfo = "MEDIA_INFO_METADATA_UPDATE";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                sInfo = "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                sInfo = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                sInfo = "MEDIA_INFO_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                sInfo = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                sInfo = "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                sInfo = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            default:
                sInfo = String.valueOf(nWhat);
        }

        try {
            invokeCallback(jsOnInfo, sInfo);
        } catch (Exception exc) {
            handleError(exc);
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            invokeCallback(jsOnPrepared);
        } catch (Exception exc) {
            handleError(exc);
        }
    }

    @ScriptAllowed
    public SoundManager play(Object... args) {
        String sMethod = "Play";
        Utils.checkArgsNotNull(sMethod, args);
        Utils.checkArgCount(sMethod, args, 1);

        AppContext appContext = getApp();
        NativeObject jsObject = (NativeObject) args[0];
        String sFile = ScriptObjectUtils.getString(jsObject, "file");
        // Play only in case if no other MediaPlayer is already playing this file
        if (isAlreadyPlaying(sFile)) {
            // We need to ignore multiple attempts to play sound file with single SoundManager object
            DebugLog("File " + sFile + " is already being played. Skipping");
            return this;
        }
        // Resolved before the empty-file check below, so that check reports the script's string,
        // not the lookup.
        fSound = Utils.getFileFromExecutionPath(appContext.getUserAgent(), appContext.getAppFilesPath(), sFile);
        // Missing count defaults to 1; zero or negative values also play once, because
        // onCompletion only replays while the count is above 1.
        nCount.set(ScriptObjectUtils.getInt(jsObject, "count", 1));
        jsOnPrepared = ScriptObjectUtils.getValue(jsObject, "onPrepared", null);
        jsOnCompleted = ScriptObjectUtils.getValue(jsObject, "onCompleted", null);
        jsOnError = ScriptObjectUtils.getValue(jsObject, "onError", null);
        jsOnInfo = ScriptObjectUtils.getValue(jsObject, "onInfo", null);

        // Set either alarm or ordinary Audio attributes
        boolean bAlarm = ScriptObjectUtils.getBoolean(jsObject, "alarm", false);
        // Before Lollipop the field is left as it was, which is null for a manager that has not
        // played.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (bAlarm)
                audioAttributes = getAlarmAudioAttributes();
            else
                audioAttributes = getMusicAudioAttributes();
        }

        try {
            if (TextUtils.isEmpty(sFile))
                throw new IllegalArgumentException(sMethod + "(): Empty file argument");

            // The callbacks were assigned above, so these argument errors reach this call's own
            // onError callback.
            if (fSound == null)
                throw new IllegalArgumentException(sMethod + "(): Cannot obtain sound file");

            playInternal();
            // Remember the object which is playing this sound file, to prevent multiple plays
            mapSoundManagers.put(sFile, this);
        } catch (Exception e) {
            handleError(e);
        }
        return this;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SoundManager script object");

        if (selfObject != null)
            sb.append("\nSelf: ").append(selfObject.toString());

        sb.append("\nonPrepared(): ").append(jsOnPrepared)
                .append("\nonCompleted(): ").append(jsOnCompleted)
                .append("\nonError(): ").append(jsOnError)
                .append("\nonInfo(): ").append(jsOnInfo);

        return sb.toString();
    }

    /**
     * Map from the script's file string to the SoundManager that last started it, so a second
     * play() of the same file is skipped. Entries are only put, never removed, so a finished
     * manager stays mapped until a later play() of that file replaces it.
     */
    private static final Map<String, SoundManager> mapSoundManagers = new HashMap<>();
}
