package emulation;

/**
 * Status words and the NDEF application id of an NFC Forum Type 4 tag, as the emulator answers
 * them.
 */
public final class ContentNodeLookup {
    /** NDEF Tag Application AID (version 2). */
    public static final byte[] NDEF_AID = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};

    public static final byte[] SW_SUCCESS = {(byte) 0x90, 0x00};
    /** File or application not found. */
    public static final byte[] SW_FAILURE = {0x6A, (byte) 0x82};
    public static final byte[] SW_CLASS_NOT_SUPPORTED = {0x6E, 0x00};
    /** Security status not satisfied. */
    public static final byte[] SW_ACCESS_DENIED = {0x69, (byte) 0x82};
    public static final byte[] SW_CONDITIONS_NOT_SATISFIED = {0x69, (byte) 0x85};
    /** Verification needed, no retry counter. */
    public static final byte[] SW_VERIFICATION_REQUIRED = {0x63, 0x00};
    /** Wrong password, no retry counter. */
    public static final byte[] SW_WRONG_PASSWORD = {0x63, (byte) 0xC0};

    private ContentNodeLookup() {
    }
}
