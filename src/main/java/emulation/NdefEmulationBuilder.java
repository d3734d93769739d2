/*
 * Gathers the settings of an emulated NDEF tag through chained setters that each return the
 * builder, then hands them to a JsArray in build. build checks only the size. The message goes
 * over as its serialized bytes, or as null when none was set.
 */
package emulation;

import android.nfc.NdefMessage;

/**
 * Collects the settings of an emulated NDEF tag. Defaults: 32767 bytes, no password, readable,
 * not writable, one-shot, empty message.
 */
public final class NdefEmulationBuilder {
    /**
     * 32767 is 0x7FFF, the largest size build accepts.
     */
    private int size = 32767;
    private byte[] password;
    private boolean readAllowed = true;
    private boolean writeAllowed;
    private boolean oneShot = true;
    private NdefMessage message;

    public NdefEmulationBuilder setSize(int size) {
        this.size = size;
        return this;
    }

    /** Null or empty means no password; longer than 16 bytes is refused. */
    public NdefEmulationBuilder setPassword(byte[] password) {
        // A 16-byte password passes, while 17 bytes throws and keeps the password set before.
        if (password != null && password.length > 16) {
            throw new IllegalArgumentException("Password longer than 16 bytes");
        }
        this.password = password;
        return this;
    }

    public NdefEmulationBuilder setReadAllowed(boolean readAllowed) {
        this.readAllowed = readAllowed;
        return this;
    }

    public NdefEmulationBuilder setWriteAllowed(boolean writeAllowed) {
        this.writeAllowed = writeAllowed;
        return this;
    }

    public NdefEmulationBuilder setOneShot(boolean oneShot) {
        this.oneShot = oneShot;
        return this;
    }

    public NdefEmulationBuilder setMessage(NdefMessage message) {
        this.message = message;
        return this;
    }

    public JsArray build() {
        // Accepted sizes run from 2 to 32767 inclusive; for example 1 or 32768 throws here, not in
        // the setter.
        if (size < 2 || size > 0x7FFF) {
            throw new IllegalArgumentException("Invalid tag size " + size);
        }
        return new JsArray(size, password, readAllowed, writeAllowed, oneShot, message == null ? null : message.toByteArray());
    }
}
