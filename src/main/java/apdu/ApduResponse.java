package apdu;

/**
 * A response APDU as the card sent it: the data and the two status bytes.
 */
public interface ApduResponse {
    byte[] getData();

    /** SW1 and SW2 as one number, such as 0x9000. */
    int getSw();
}
