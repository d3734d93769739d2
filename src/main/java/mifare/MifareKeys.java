package mifare;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sector keys for MIFARE Classic tags, parsed from a keys file: one sector a line, as
 * "sector;keyA;keyB" (separators ; , : = or blanks; keyB may be left out), keys as 12 hex digits.
 * Empty lines and lines starting with # are skipped. getKeys gives back the text as read, so it
 * can be stored and parsed again.
 */
public final class MifareKeys {
    private final String keys;
    private final Map<Integer, byte[]> keysA = new HashMap<>();
    private final Map<Integer, byte[]> keysB = new HashMap<>();

    public MifareKeys(String keys) {
        this.keys = keys == null ? "" : keys;
        for (String line : this.keys.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final String[] parts = line.split("[;,:=\\s]+");
            if (parts.length < 2) {
                throw new IllegalArgumentException("Invalid MIFARE keys line: " + line);
            }
            final int sector = Integer.parseInt(parts[0]);
            keysA.put(sector, parseKey(parts[1]));
            if (parts.length > 2 && !TextUtils.isEmpty(parts[2])) {
                keysB.put(sector, parseKey(parts[2]));
            }
        }
    }

    private static byte[] parseKey(String hex) {
        hex = hex.toUpperCase(Locale.US);
        if (hex.length() != 12 || !hex.matches("[0-9A-F]+")) {
            throw new IllegalArgumentException("Invalid MIFARE key: " + hex);
        }
        final byte[] key = new byte[6];
        for (int i = 0; i < 6; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return key;
    }

    public String getKeys() {
        return keys;
    }

    /** Null when the file gives no key A for the sector. */
    public byte[] getKeyA(int sector) {
        return keysA.get(sector);
    }

    /** Null when the file gives no key B for the sector. */
    public byte[] getKeyB(int sector) {
        return keysB.get(sector);
    }
}
