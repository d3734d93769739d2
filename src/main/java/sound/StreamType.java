/*
 * Names the stream types a SoundBuilder accepts as text. Only Alarm makes Smart output consult
 * Bluetooth devices, and Music and Undefined play as media.
 */
package sound;

import android.text.TextUtils;

import java.util.Locale;

public enum StreamType {
    Undefined("undefined"),
    Music("music"),
    Alarm("alarm");

    public final String key;

    StreamType(String key) {
        this.key = key;
    }

    public static StreamType[] copyValues() {
        return new StreamType[]{
            Undefined,
            Music,
            Alarm
        };
    }
    public static StreamType fromKey(String key) {
        // The key is matched without regard to case, and an unknown key throws
        // IllegalArgumentException.
        key = key.toLowerCase(Locale.US);
        for (StreamType each : values()) {
            if (TextUtils.equals(each.key, key))
                return each;
        }

        throw new IllegalArgumentException("Invalid type argument: " + key);
    }
}
