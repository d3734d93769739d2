package buffers;

/**
 * The bytes of one binary WebSocket message.
 */
public final class FrameData {
    private final byte[] bytes;

    public FrameData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
