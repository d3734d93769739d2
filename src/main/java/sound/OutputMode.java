/*
 * Names the routing choices SoundManager2 applies before each track: Undefined plays as media, All
 * plays as alarm, and Smart decides from the connected Bluetooth devices.
 */
package sound;

import android.text.TextUtils;

import java.util.Locale;

public enum OutputMode {
    Undefined("undefined"),
    All("all"),
    Smart("smart");

    public final String key;

    OutputMode(String key) {
        this.key = key;
    }

    public static OutputMode[] copyValues() {
        return new OutputMode[]{
            Undefined,
            All,
            Smart
        };
    }
    public static OutputMode fromKey(String key) {
        // The key is matched without regard to case, and an unknown key throws
        // IllegalArgumentException.
        key = key.toLowerCase(Locale.US);
        for (OutputMode each : values()) {
            if (TextUtils.equals(each.key, key))
                return each;
        }

        throw new IllegalArgumentException("Invalid output argument: " + key);
    }
}
