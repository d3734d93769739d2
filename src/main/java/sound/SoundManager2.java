/*
 * Plays a configured list of sounds through one reused MediaPlayer, moving to the next entry each
 * time a track completes. It can also start one-off files on separate players. configure copies a
 * SoundBuilder's settings and resets the counters, and playFirst starts the list. After that, the
 * completion listener installed by preparePlayer advances index and cycles until the repeat budget
 * runs out. Before each start, applyAudioAttributes chooses media or alarm output; Smart mode asks
 * the headset proxy, delivered by BluetoothServiceListener, for connected devices. Two lazily
 * created shared instances exist, and releaseInstance tears down the primary one.
 */
package sound;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import errors.ExceptionWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class SoundManager2 {
    public static SoundManager2 instance;
    public static SoundManager2 secondaryInstance;

    /**
     * Created and reset by preparePlayer and set to null by stopPlayer. Every playback path calls
     * preparePlayer first, so the player is recreated after a stop.
     */
    public MediaPlayer player;

    /**
     * Absolute file paths or the default-sound marker, as supplied by the builder.
     */
    public String[] sounds = null;
    /**
     * Serves only as a gate here: vibrate does nothing while it is null or empty.
     */
    public String tag = null;
    /**
     * Extra passes over the list after the first one, and a negative value means endless. A
     * builder count of 3 is stored as 2, giving three passes in total.
     */
    public int repeatCount = 0;
    /**
     * Exposed through isLooping. Each track is started with MediaPlayer looping off, and
     * repetition comes from onTrackCompleted instead.
     */
    public boolean looping = false;
    /**
     * Position in sounds of the current track.
     */
    public int index = 0;
    /**
     * Number of times index has wrapped back to 0, compared against repeatCount.
     */
    public int cycles = 0;
    /**
     * Entries that threw in a row while starting; it goes back to 0 after any successful start.
     */
    public int failed = 0;

    public StreamType streamType = StreamType.Undefined;
    public OutputMode outputMode = OutputMode.Undefined;

    /**
     * Looked up once and cached by getBluetoothAdapter.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Set and cleared by BluetoothServiceListener when the headset proxy connects or disconnects.
     */
    public BluetoothHeadset headset;
    public BluetoothA2dp a2dp;
    /**
     * Non-null once a headset proxy request has been accepted, which prevents further requests.
     */
    public BluetoothServiceListener profileListener;

    //region CONSTRUCTOR AND SINGLETON INTERFACE
    public SoundManager2() {
        // The player exists from construction, with its listeners attached.
        preparePlayer();
    }
    public static SoundManager2 getInstance() {
        // Created on the first call and kept until releaseInstance clears it.
        return instance != null ? instance : (instance = new SoundManager2());
    }
    /**
     * A separate manager with its own player and state. releaseInstance does not touch it.
     */
    public static SoundManager2 getSecondaryInstance() {
        return secondaryInstance != null ?
            secondaryInstance :
            (secondaryInstance = new SoundManager2());
    }
    //endregion

    /*** Plays a single file with its own player, released once playback completes. */
    public static void playFile(File file) {
        try {
            // Null input, a missing file or a directory returns quietly instead of throwing.
            if (file == null) return;
            if (!file.exists()) return;
            if (!file.isFile()) return;

            // Each call gets a fresh player, so overlapping calls play at the same time and leave
            // the shared player and its list position alone.
            MediaPlayer filePlayer = new MediaPlayer();
            try {
                filePlayer.setDataSource(file.getAbsolutePath());
            }
            catch (Throwable e) {
                // Released before rethrowing, so a bad path does not keep a native player alive.
                filePlayer.release();
                throw e;
            }
            // Preparation is asynchronous: start runs in the prepared callback, and completion
            // frees the player.
            filePlayer.setOnCompletionListener(p -> releasePlayer(p));
            filePlayer.setOnPreparedListener(MediaPlayer::start);
            filePlayer.prepareAsync();
        }
        catch (Throwable e) {
            // A checked IOException from setDataSource leaves unwrapped.
            throw sneakyThrow(e);
        }
    }

    public static boolean hasInstance() {
        return instance != null;
    }
    public static void releaseInstance() {
        if (!hasInstance()) return;
        // The player is stopped and released before the reference is dropped.
        instance.stopPlayer();
        // Closes the headset profile proxy that Smart mode may have requested.
        if (instance.headset != null)
            instance.getBluetoothAdapter().closeProfileProxy(BluetoothProfile.HEADSET, instance.headset);
        // The next getInstance builds a new manager with a new player and an empty configuration.
        instance = null;
    }

    public static void releasePlayer(MediaPlayer p) {
        p.reset();
        p.release();
    }

    public void playFirst() {
        playSound(0);
    }
    public void playSound(int soundIndex) {
        // Does nothing until configure has supplied at least one entry. onTrackCompleted wraps
        // index to 0 before it reaches sounds.length.
        if (sounds == null) return;
        if (sounds.length == 0) return;
        // An exact match with the marker plays the default notification sound, and any other entry
        // is treated as a file path.
        if (TextUtils.equals("##DEFAULT##", sounds[soundIndex]))
            playDefaultRingtone();
        else
            playPath(sounds[soundIndex]);
    }
    public void playPath(String path) {
        try {
            // MediaPlayer accepts setDataSource only from the idle state, which the reset inside
            // preparePlayer restores.
            preparePlayer();
            player.setDataSource(path);
            player.setLooping(false);
            // Must run before prepare, because MediaPlayer applies the stream type or attributes
            // only when it prepares.
            applyAudioAttributes();
            // Synchronous prepare blocks the calling thread until the file is ready, and start
            // follows directly.
            player.prepare();
            player.start();
        }
        catch (Throwable e) {
            // Errors leave unwrapped. onTrackCompleted catches them to skip the entry.
            throw sneakyThrow(e);
        }
    }

    public void vibrate() {
        // Vibration happens only when a tag was configured.
        if (TextUtils.isEmpty(tag)) return;

        // getVibrator turns a missing service into null.
        Vibrator vibrator = getVibrator();
        if (vibrator == null) {
            Utils.log("XOneAndroidFramework", "Device does not have a vibrator.");
            return;
        }

        if (!vibrator.hasVibrator()) {
            Utils.log("XOneAndroidFramework", "Device does not have a vibrator.");
            return;
        }

        //Only vibrate one time.
        vibrator.vibrate(1000);
    }

    public void setHeadset(BluetoothHeadset profileObj) {
        headset = profileObj;
    }
    public void setA2dp(BluetoothA2dp a2dpArg) {
        a2dp = a2dpArg;
    }

    /**
     * Replaces the whole setup. Call it before playFirst, since playSound does nothing without
     * sounds.
     */
    public void configure(SoundBuilder builder) {
        sounds = builder.getSources();
        tag = builder.getTag();
        repeatCount = builder.getRepeatCount();
        looping = builder.isLooping();
        streamType = builder.getStreamType();
        outputMode = builder.getOutputMode();

        // A builder count of 0 stays 0 and 1 becomes 0, so both give a single pass. A count of 2
        // becomes 1, giving two passes, and negative values stay as they are and mean endless
        // repetition.
        if (repeatCount >= 1)
            repeatCount--;

        // The counters are reset, so a new list starts at its first entry with no failures
        // counted.
        index = 0;
        cycles = 0;
        failed = 0;
    }

    public boolean isLooping() { return looping; }

    //region PRIVATE METHODS
    public void playDefaultRingtone() {
        AudioManager audioManager = getAudioManager();
        audioManager.setMode(AudioManager.MODE_NORMAL);

        final int type = RingtoneManager.TYPE_NOTIFICATION;
        // Uses the default notification sound, not the default ringtone.
        Uri soundUri = RingtoneManager.getDefaultUri(type);

        try {
            preparePlayer();
            // A content URI needs the Context overload of setDataSource.
            player.setDataSource(getContext(), soundUri);
            player.setLooping(false);
            applyAudioAttributes();
            player.prepare();
            player.start();
        }
        catch (IOException e) {
            e.printStackTrace();
            android.media.Ringtone ringtone =
                RingtoneManager.getRingtone(getContext(), soundUri);
            ringtone.play();
        }
    }
    public void applyAudioAttributes() {
        // Before Lollipop only legacy stream types exist, so the same three modes map to music
        // stream, alarm stream and the Bluetooth-dependent choice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (outputMode) {
                case Undefined:
                    useMusicStream();
                    break;
                case All:
                    useAlarmStream();
                    break;
                case Smart:
                    useSmartStream();
                    break;
            }
            return;
        }

        AudioAttributes.Builder builder =
            new AudioAttributes.Builder();
        switch (outputMode) {
            case Undefined:
                applyMusicAttributes(builder);
                break;
            case All:
                applyAlarmAttributes(builder);
                break;
            case Smart:
                applySmartAttributes(builder);
                break;
        }
        // Applied before prepare, just like the legacy stream type.
        AudioAttributes attrs = builder.build();
        player.setAudioAttributes(attrs);
    }
    public void stopPlayer() {
        try {
            if (player != null) {
                // stop is called only while playing. release frees the native player, and the null
                // makes preparePlayer create a new one.
                if (player.isPlaying()) player.stop();
                player.release();
                player = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region AUDIO ATTRIBUTES METHODS
    public void applyAlarmAttributes(AudioAttributes.Builder builder) {
        builder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
        // Alarm usage is the attribute form of STREAM_ALARM, used before Lollipop.
        builder.setUsage(AudioAttributes.USAGE_ALARM);
    }
    public void useAlarmStream() {
        //noinspection deprecation
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
    }
    public void applyMusicAttributes(AudioAttributes.Builder builder) {
        builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        builder.setUsage(AudioAttributes.USAGE_MEDIA);
    }
    public void useMusicStream() {
        //noinspection deprecation
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void applySmartAttributes(AudioAttributes.Builder builder) {
        // Only the Alarm stream type leads to the Bluetooth check; Music and Undefined go straight
        // to media.
        if (streamType == StreamType.Music || streamType == StreamType.Undefined) {
            applyMusicAttributes(builder);
            return;
        }

        BluetoothAdapter bt = getBluetoothAdapter();
        if (!bt.isEnabled()) {
            applyMusicAttributes(builder);
            return;
        }
        // The headset proxy is requested once per manager, and BluetoothServiceListener delivers
        // it later by setting headset. If the request is refused, the listener is dropped so that
        // a later call tries again.
        if (profileListener == null) {
            profileListener = new BluetoothServiceListener(this);
            if (!bt.getProfileProxy(getContext(), profileListener, BluetoothProfile.HEADSET)) {
                profileListener = null;
                applyMusicAttributes(builder);
                return;
            }
        }
        // Blocks the calling thread for 500 ms. An interrupt is rethrown through
        // ExceptionWrapper.wrap.
        if (headset == null) {
            //Give the headset profile proxy time to connect
            try { Thread.sleep(500); } catch (InterruptedException e) { throw ExceptionWrapper.wrap(e); }
        }
        // Without a proxy yet, the track plays as media. A later call finds headset set if the
        // proxy has connected in the meantime.
        if (headset == null) {
            applyMusicAttributes(builder);
            return;
        }

        // A missing Bluetooth permission comes back as an error toast and an empty list, which the
        // next check turns into media.
        List connectedDevices = getConnectedDevices();

        if (connectedDevices.isEmpty()) {
            applyMusicAttributes(builder);
            return;
        }

        // One car-audio or hands-free device among those connected is enough for alarm output. For
        // example, headphones plus a car kit give alarm, while headphones alone give media.
        boolean needAlarmStream = false;
        BluetoothDevice device;
        int devClass;
        for (Object connectedDevice : connectedDevices) {
            device = (BluetoothDevice) connectedDevice;
            devClass = device.getBluetoothClass().getDeviceClass();
            if (devClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                needAlarmStream = true;
                continue;
            }
            if (devClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                needAlarmStream = true;
                continue;
            }
        }

        if (needAlarmStream)
            applyAlarmAttributes(builder);
        else
            applyMusicAttributes(builder);
    }
    /**
     * Makes the same decision as applySmartAttributes, but as a legacy stream type. It queries the
     * proxy directly, so a SecurityException is not caught here and leaves through playPath's
     * rethrow.
     */
    public void useSmartStream() {
        if (streamType == StreamType.Music || streamType == StreamType.Undefined) {
            useMusicStream();
            return;
        }

        BluetoothAdapter bt = getBluetoothAdapter();
        if (!bt.isEnabled()) {
            useMusicStream();
            return;
        }
        if (profileListener == null) {
            profileListener = new BluetoothServiceListener(this);
            if (!bt.getProfileProxy(getContext(), profileListener, BluetoothProfile.HEADSET)) {
                profileListener = null;
                useMusicStream();
                return;
            }
        }
        if (headset == null) {
            //Give the headset profile proxy time to connect
            try { Thread.sleep(500); } catch (InterruptedException e) { throw ExceptionWrapper.wrap(e); }
        }
        if (headset == null) {
            useMusicStream();
            return;
        }

        List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
        if (connectedDevices == null || connectedDevices.isEmpty()){
            useMusicStream();
            return;
        }

        boolean needAlarmStream = false;
        int devClass;
        for (BluetoothDevice connectedDevice : connectedDevices) {
            devClass = connectedDevice.getBluetoothClass().getDeviceClass();
            if (devClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                needAlarmStream = true;
                continue;
            }
            if (devClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                needAlarmStream = true;
                continue;
            }
        }

        if (needAlarmStream) {
            useAlarmStream();
        }
        else {
            useMusicStream();
        }
    }
    //endregion

    //region PRIVATE PROPERTIES ACCESSORS
    public BluetoothAdapter getBluetoothAdapter() {
        // The adapter is looked up once and reused.
        if (bluetoothAdapter != null) return bluetoothAdapter;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter;
    }
    public List getConnectedDevices() {
        // With no proxy there are no devices to inspect.
        if (headset == null)
            return new ArrayList();

        List connectedDevices;
            /*
             * Si el SoundManager está en modo bluetooth
             * y el usuario no activó el permiso "acceder a dispositivos bluetooth"
             * al hacer getConnectedDevices() será lanzada la exception:
             * Caused by: java.lang.SecurityException: Need BLUETOOTH permission:
             * */
        try {
            connectedDevices = headset.getConnectedDevices();
        }
        catch (SecurityException e) {
            notifyError("SecurityException while applying smart audio attributes. Might need bluetooth permission");
            return new ArrayList();
        }

        // A null result is treated the same as no connected devices.
        if (connectedDevices == null)
            return new ArrayList();

        return connectedDevices;
    }
    public AudioManager getAudioManager() {
        return (AudioManager) getRequiredSystemService(Context.AUDIO_SERVICE);
    }
    public Context getContext() {
        return xoneApp.getInstance();
    }
    public Object getRequiredSystemService(String name) {
        Context ctx = getContext();
        // Services are requested from the application context rather than from a shorter-lived
        // one.
        ctx = ctx.getApplicationContext();
        Object service = ctx.getSystemService(name);
        // A missing service becomes an exception, which getVibrator converts back to null.
        if (service == null)
            throw new UnsupportedOperationException("Cannot obtain service " + name);
        return service;
    }
    public Vibrator getVibrator() {
        try {
            return (Vibrator) getRequiredSystemService(Context.VIBRATOR_SERVICE);
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }
    /*** @noinspection Convert2MethodRef*/
    public void preparePlayer() {
        // Called before every play. It creates the player when needed and resets it to idle, and
        // the listeners are attached again each time.
        if (player == null)
            player = new MediaPlayer();
        player.reset();
        // Completion drives the list forward through onTrackCompleted.
        player.setOnCompletionListener(p -> onTrackCompleted(p));
        player.setOnErrorListener((p, w, e) ->  onPlayerError(p, w, e));
    }
    //endregion

    public void notifyError(String errMessage) {
        Utils.log("XOneAndroidFramework", errMessage);
        Utils.showToastSimple(getContext() ,errMessage);
    }
    //endregion

    //region LISTENER CALLS
    public void onTrackCompleted(MediaPlayer p) {
        try {
            // Continues while repetition is endless, passes remain, or entries remain in the
            // current pass. With three sounds and repeatCount 1: after index 2 ends, index wraps
            // to 0 and cycles becomes 1. At the next end of index 2, 1 is not below 1 and 3 is not
            // below 3, so playback stops.
            if ((repeatCount < 0) || (cycles < repeatCount) || (index + 1 < sounds.length)) {
                index++;
                if (index >= sounds.length) {
                    index = 0;
                    cycles++;
                }
                playSound(index);
                // Reached only when playSound did not throw.
                failed = 0;
            }
        }
        catch (Exception e) {
            // Recursing moves on to the next entry. With three entries, the third failure in a row
            // makes failed equal 3, which is not below 3, and playback stops.
            e.printStackTrace();
            // A failed entry is skipped, until a whole pass of the list has failed in a row.
            if (++failed < sounds.length) onTrackCompleted(p);
        }
    }
    public boolean onPlayerError(MediaPlayer p, int nWhat, int nExtra) {
        StringBuilder playerErrorLog = new StringBuilder("MediaPlayer error: ");

        // The what code gives the broad category, and unknown values are logged as numbers.
        switch(nWhat) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                playerErrorLog.append("MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:         // 1
                playerErrorLog.append("MEDIA_ERROR_UNKNOWN");
                break;
            default:
                playerErrorLog.append("Unknown. nWhat == ");
                playerErrorLog.append(nWhat);
        }

        // The extra code gives the detail, and unrecognised values are logged as numbers.
        switch(nExtra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:

                /**
                 * Bitstream is conforming to the related coding standard
                 * or file spec, but the media framework does not support the  feature.
                 */
                playerErrorLog.append("MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                /**
                 * Bitstream is not conforming to the related coding standard or file spec.
                 */
                playerErrorLog.append("MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                playerErrorLog.append("MEDIA_ERROR_TIMED_OUT");
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                playerErrorLog.append("MEDIA_ERROR_IO");
                break;
            default:
                playerErrorLog.append("Unknown. nExtra == ");
                playerErrorLog.append(nExtra);
        }

        Utils.log("XOneAndroidFramework", "SoundManager onError(): " +
            playerErrorLog);

        //Returning false lets the completion listener be called
        return false;
    }
    //endregion

    /*** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
