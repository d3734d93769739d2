/*
 * Checks that SoundManager2 plays a configured list of sound files in order and repeats it.
 * demoSounds copies the demo app, makes empty files in its files folder and returns their shadow
 * data sources. Each test registers those sources with ShadowMediaPlayer, either as playable media
 * or as a load error. It then configures the singleton from a SoundBuilder and starts it with
 * playFirst. Playback only moves on when the test idles the main looper, which lets the shadow
 * player finish the current sound; the test reads manager.player's data source between idles.
 */
package sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.task.CreateAppFromAssetsTask;

/** An app's sound list plays in order, as many times as asked, then stops. */
@RunWith(RobolectricTestRunner.class)
public class SoundManager2Test {

    @Test
    public void playlistPlaysEachSoundTheRequestedNumberOfTimes() throws Exception {
        List<DataSource> sources = demoSounds("beep.wav", "tone.wav");
        for (DataSource source : sources) {
            // MediaInfo(500, 0) gives each sound a 500 ms duration and no preparation delay. The
            // shadow player needs registered info for every source it is handed.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(500, 0));
        }

        // As the script call PlaySoundAndVibrate does.
        SoundBuilder builder = new SoundBuilder().addSources("beep.wav;tone.wav").setRepeatCount(2);
        SoundManager2 manager = SoundManager2.getInstance();
        manager.configure(builder);
        manager.playFirst();

        List<DataSource> played = new ArrayList<>();
        // Two sounds times a repeat count of 2 gives 4 plays, so the cap of 6 only stops a list
        // that never ends. The loop also ends once the player stops after the last sound.
        for (int i = 0; i < 6 && manager.player.isPlaying(); i++) {
            // Recording before idling captures the sound that is playing now, starting with the
            // one playFirst began.
            played.add(shadowOf(manager.player).getDataSource());
            // 600 ms passes the 500 ms duration, so the current sound completes and the manager
            // starts the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }

        // Two passes over both sounds.
        assertEquals(List.of(sources.get(0), sources.get(1), sources.get(0), sources.get(1)), played);
        // Drops the singleton so a later test configures a new instance.
        SoundManager2.releaseInstance();
    }

    @Test
    public void aSoundThatFailsToLoadIsSkipped() throws Exception {
        List<DataSource> sources = demoSounds("beep.wav", "broken.wav", "tone.wav");
        ShadowMediaPlayer.addMediaInfo(sources.get(0), new ShadowMediaPlayer.MediaInfo(500, 0));
        // addException makes the shadow player raise this IOException when the manager loads the
        // broken source.
        ShadowMediaPlayer.addException(sources.get(1), new java.io.IOException("unreadable"));
        ShadowMediaPlayer.addMediaInfo(sources.get(2), new ShadowMediaPlayer.MediaInfo(500, 0));

        SoundManager2 manager = SoundManager2.getInstance();
        manager.configure(new SoundBuilder().addSources("beep.wav;broken.wav;tone.wav"));
        manager.playFirst();
        // One 600 ms idle ends the first sound; the manager then meets the failing source and
        // moves on to the third within the same idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // The broken sound is passed over and the next one plays.
        assertEquals(sources.get(2), shadowOf(manager.player).getDataSource());
        // The third sound started only after the first sound's 500 ms, so it has not finished yet.
        assertTrue(manager.player.isPlaying());
        SoundManager2.releaseInstance();
    }

    /** Loads the demo app and makes the named sound files in its files folder. */
    private static List<DataSource> demoSounds(String... names) throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        // The copy task must return null, which this test takes as success, before the demo app
        // can be loaded.
        assertNull(new CreateAppFromAssetsTask(null).call());
        app.loadApplication("demo");
        File files = new File(app.getAppFilesPath(), "files");
        // The files folder may not exist in a fresh copy.
        files.mkdirs();
        List<DataSource> sources = new ArrayList<>();
        for (String name : names) {
            File sound = new File(files, name);
            // Content does not matter, because the shadow player takes the duration from the
            // registered MediaInfo, not from the file.
            sound.createNewFile();
            // This key must match the path the manager gives the player, or the registered info
            // and errors would not apply.
            sources.add(DataSource.toDataSource(sound.getAbsolutePath()));
        }
        return sources;
    }
}
