package app.license.command;

import app.license.AppDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * One message of the replication protocol, a request from the client or the server's answer: a
 * command number, a result code and message (answers), the session id and named fields, each a
 * string, a byte block or a map of strings.
 * <p>
 * Wire form (big endian): int magic "RCMD", int command, int result code, UTF message, short
 * session length and session bytes, int field count, then per field UTF name, byte type (0 string,
 * 1 bytes) and the value (UTF, or int length and bytes), and last the CRC32 of all that precedes.
 * Maps travel as byte fields holding int count and UTF key/value pairs.
 */
public class ReplicaCommand {
    public static final int MAGIC = 0x52434D44;

    public int command;
    public int resultCode;
    public String message = "";
    public byte[] session = new byte[0];
    public final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public ReplicaCommand() {
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }

    public void setSession(byte[] session) {
        this.session = session == null ? new byte[0] : session.clone();
    }

    public void setSessionId(byte[] session) {
        setSession(session);
    }

    public byte[] getSession() {
        return session;
    }

    public void setField(String name, String value) {
        fields.put(name, value == null ? "" : value);
    }

    public void putArgument(String name, String value) {
        setField(name, value);
    }

    /** The string field, or null when absent or not a string. */
    public String getField(String name) {
        final Object value = fields.get(name);
        return value instanceof String ? (String) value : null;
    }

    public String getArgument(String name) {
        return getField(name);
    }

    public void setBytes(String name, byte[] data) {
        fields.put(name, data == null ? new byte[0] : data);
    }

    public void putData(String name, byte[] data) {
        setBytes(name, data);
    }

    /** The byte field, or null when absent or not bytes. */
    public byte[] getBytes(String name) {
        final Object value = fields.get(name);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public void setMap(String name, Map map) {
        setBytes(name, encodeMap(map));
    }

    /** The map field, empty when absent. */
    public Map getMap(String name) {
        final byte[] data = getBytes(name);
        return data == null ? new Hashtable() : decodeMap(data);
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getResponseCode() {
        return resultCode;
    }

    public int getErrorCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    /** The message as sent to the server of the given application. */
    public byte[] encode(AppDescriptor session) {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(MAGIC);
            out.writeInt(command);
            out.writeInt(resultCode);
            out.writeUTF(message);
            out.writeShort(this.session.length);
            out.write(this.session);
            out.writeInt(fields.size());
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                out.writeUTF(entry.getKey());
                if (entry.getValue() instanceof byte[]) {
                    final byte[] data = (byte[]) entry.getValue();
                    out.writeByte(1);
                    out.writeInt(data.length);
                    out.write(data);
                } else {
                    out.writeByte(0);
                    out.writeUTF(String.valueOf(entry.getValue()));
                }
            }
            out.flush();
            final CRC32 crc = new CRC32();
            crc.update(buffer.toByteArray());
            out.writeInt((int) crc.getValue());
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] serialize(AppDescriptor session) {
        return encode(session);
    }

    /**
     * Reads a message in wire form into this one. With checkCrc a damaged message throws
     * IOException ("CRC error").
     */
    public void decode(byte[] bytes, boolean checkCrc) throws IOException {
        if (bytes == null || bytes.length < 8) {
            throw new IOException("Replica message too short");
        }
        if (checkCrc) {
            final CRC32 crc = new CRC32();
            crc.update(bytes, 0, bytes.length - 4);
            final DataInputStream tail = new DataInputStream(new ByteArrayInputStream(bytes, bytes.length - 4, 4));
            if (tail.readInt() != (int) crc.getValue()) {
                throw new IOException("Replica message CRC error");
            }
        }
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length - 4));
        if (in.readInt() != MAGIC) {
            throw new IOException("Not a replica message");
        }
        command = in.readInt();
        resultCode = in.readInt();
        message = in.readUTF();
        session = new byte[in.readShort()];
        in.readFully(session);
        fields.clear();
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String name = in.readUTF();
            if (in.readByte() == 1) {
                final byte[] data = new byte[in.readInt()];
                in.readFully(data);
                fields.put(name, data);
            } else {
                fields.put(name, in.readUTF());
            }
        }
    }

    public static byte[] encodeMap(Map map) {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(map == null ? 0 : map.size());
            if (map != null) {
                for (Object item : map.entrySet()) {
                    final Map.Entry entry = (Map.Entry) item;
                    out.writeUTF(String.valueOf(entry.getKey()));
                    out.writeUTF(String.valueOf(entry.getValue()));
                }
            }
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map decodeMap(byte[] data) {
        final Map<String, String> map = new Hashtable<String, String>();
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                map.put(in.readUTF(), in.readUTF());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Malformed replica map", e);
        }
        return map;
    }
}
