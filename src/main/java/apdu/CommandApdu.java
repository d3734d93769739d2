package apdu;

import java.io.ByteArrayOutputStream;

/**
 * A command APDU in short form: CLA INS P1 P2, then Lc and the data when there is data, then Le
 * when a response length is expected (Le 256 is written as 00).
 */
public final class CommandApdu {
    public final int cla;
    public final int ins;
    public final int p1;
    public final int p2;
    public final byte[] data;
    public final Integer le;

    public CommandApdu(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
        if (data != null && data.length > 255) {
            throw new IllegalArgumentException("Command data longer than 255 bytes");
        }
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.data = data == null ? null : data.clone();
        this.le = le;
    }

    public byte[] getData() {
        return data == null ? null : data.clone();
    }

    public Integer getLe() {
        return le;
    }

    public byte[] getBytes() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data != null && data.length > 0) {
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le != null) {
            out.write(le == 256 ? 0 : le);
        }
        return out.toByteArray();
    }
}
