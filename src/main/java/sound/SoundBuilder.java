/*
 * Collects playback settings (sound entries, tag, repeat count, looping flag, output mode and
 * stream type), which SoundManager2.configure then copies in one step. Entries are checked and
 * resolved as they are added. The list therefore holds only absolute paths of existing files or
 * entries carrying the default-sound marker. An unset mode or type reads back as Undefined.
 */
package sound;

import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public final class SoundBuilder {
    /**
     * Entries are kept in insertion order, and getSources copies them into a String array.
     */
    public final ArrayList sources;
    public String tag;

    /**
     * Stored as given. configure lowers it by one when it is at least 1, and a negative value
     * makes playback repeat without end.
     */
    public int repeatCount;
    public boolean looping;
    public OutputMode outputMode;
    public StreamType streamType;

    public SoundBuilder() {
        sources = new ArrayList();
    }

    public int getRepeatCount() {
        return repeatCount;
    }
    public OutputMode getOutputMode() {
        return outputMode == null ? OutputMode.Undefined : outputMode;
    }

    /***
     * @noinspection unused
     * */
    public void setStreamType(String strType) {
        streamType = StreamType.fromKey(strType);
    }
    public StreamType getStreamType() {
        return streamType == null ? StreamType.Undefined : streamType;
    }
    /***
     * @noinspection unused
     * */
    public void setOutputMode(String strMode) {
        outputMode = OutputMode.fromKey(strMode);
    }
    /***
     * @noinspection unused
     * */
    public SoundBuilder setLooping(boolean isLooping) {
        looping = isLooping;
        return this;
    }
    /***
     * @noinspection unused
     * */
    public SoundBuilder setRepeatCount(int cycles) {
        repeatCount = cycles;
        return this;
    }
    /***
     * @noinspection unused
     * */
    public SoundBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }
    /***
     * @noinspection unused
     * */
    public SoundBuilder addSources(final String paths) {
        try {
            // Null or empty input adds nothing.
            if (TextUtils.isEmpty(paths)) return this;

            // Semicolons separate entries, so "a.mp3;;b.mp3" gives an empty middle segment that is
            // skipped.
            final String[] segments = paths.split(";");

            String trimmed;
            for (String current : segments)
                if (!TextUtils.isEmpty(current)) {
                    trimmed = current.trim();
                    // Marker entries are kept verbatim, without a file check. SoundManager2 plays
                    // the default notification sound only when an entry equals the marker exactly.
                    if (trimmed.contains("##DEFAULT##"))
                        this.sources.add(trimmed);
                    else {
                        // Relative names are resolved against the app files path. A missing path
                        // or a directory throws FileNotFoundException, and entries added before
                        // the failing one stay in the list.
                        File file = Utils.getFileFromExecutionPath(xoneApp.getInstance().getUserAgent(), xoneApp.getInstance().getAppFilesPath(), trimmed);
                        if (!file.exists())
                            throw new FileNotFoundException("Sound file " + file.getAbsolutePath() + " does not exist");
                        if (!file.isFile())
                            throw new FileNotFoundException("Path " + file.getAbsolutePath() + " is not a file");
                        String absolutePath = file.getAbsolutePath();
                        this.sources.add(absolutePath);
                    }
                }

            return this;
        }
        catch (Throwable t) {
            // The checked FileNotFoundException leaves unwrapped even though the method declares
            // no throws clause.
            throw sneakyThrow(t);
        }
    }
    /***
     * @noinspection unused
     * */
    public SoundBuilder addFile(File file) {
        // Goes through addSources, so the file gets the same existence and is-a-file checks.
        this.addSources(file.getAbsolutePath());
        return this;
    }

    public String[] getSources() {
        return (String[]) sources.toArray(new String[0]);
    }
    public String getTag() {
        return tag;
    }
    public boolean isLooping() {
        return looping;
    }

    /*** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
