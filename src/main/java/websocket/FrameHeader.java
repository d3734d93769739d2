package websocket;

/**
 * The opcode and length of a WebSocket message.
 */
public final class FrameHeader {
    public final int opcode;
    public final int length;

    public FrameHeader(int opcode, int length) {
        this.opcode = opcode;
        this.length = length;
    }
}
