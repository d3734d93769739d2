/*
 * A daemon thread accepts one client at a time, reads one Message, handles it while holding the
 * server's lock, writes the encoded answer and closes the socket; once stop() clears the running
 * flag, the failure from the closed socket is not printed. The public data methods synchronize on
 * the same lock, so handling a message never overlaps with them. Each device's place in rpl_queue
 * is its last confirmed ID in rpl_cursor: pending returns later entries from other origins in ID
 * order, and confirm only moves that ID forward.
 */
package localservers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stands in for the replication server that the replicator of an app talks to, on this machine
 * only (127.0.0.1, a free port): an app's license.ini points at it with replicahosts=127.0.0.1 and
 * replicaport=getPort(). One message per connection, in the replicator's wire form (big endian:
 * int magic "RCMD", int command, int result, UTF message, short + session bytes, int field count,
 * fields as UTF name, type byte 0 = UTF text or 1 = int length + bytes, then CRC32); the answer is
 * written and the connection closed.
 * <p>
 * The server keeps the master data in an in-memory SQLite database. Operations that a device
 * sends (command 46, a batch of SQL operations) are run on it and queued for the other devices;
 * operations made on the server with execAndReplicate are queued for every device. A device
 * fetches its queued operations in batches (30, then 31 to confirm and get the next batch; 9/11
 * one at a time). Logon (1) checks the device's licence, and as a licence server's stand-in this one
 * refuses every licence with 210: the licence check stays in force. Unknown sessions answer 233, an
 * empty queue 202.
 */
public final class ReplicationServer {
    private static final int MAGIC = 0x52434D44;

    private final ServerSocket socket;
    private final SQLiteDatabase database;
    private final Map<String, String[]> sessions = new HashMap<String, String[]>();
    private final List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean running = true;

    private ReplicationServer(ServerSocket socket) {
        this.socket = socket;
        this.database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE rpl_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, OPERID TEXT, SQL TEXT, ORIGIN TEXT)");
        database.execSQL("CREATE TABLE rpl_cursor (DEVICE TEXT PRIMARY KEY, LASTID INTEGER)");
        database.execSQL("CREATE TABLE rpl_inventory (DEVICE TEXT, NAME TEXT, VALUE TEXT)");
        database.execSQL("CREATE TABLE rpl_errors (DEVICE TEXT, ERR TEXT, SQL TEXT)");
    }

    public static ReplicationServer start() throws IOException {
        final ReplicationServer server = new ReplicationServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        final Thread thread = new Thread(server::acceptLoop, "ReplicationServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        running = false;
        socket.close();
    }

    /** Runs SQL on the server's data, for setting it up; nothing is replicated. */
    public synchronized void execSql(String sql) {
        database.execSQL(sql);
    }

    /** Runs SQL on the server's data and queues it for every device. */
    public synchronized void execAndReplicate(String sql) {
        database.execSQL(sql);
        queue(sql, "server");
    }

    public synchronized Cursor query(String sql, String... args) {
        return database.rawQuery(sql, args);
    }

    /** The operations received from devices so far: sql, operid, device. */
    public synchronized List<Map<String, Object>> getReceivedOperations() {
        return new ArrayList<Map<String, Object>>(received);
    }

    private void queue(String sql, String origin) {
        database.execSQL("INSERT INTO rpl_queue (OPERID, SQL, ORIGIN) VALUES (?, ?, ?)",
                new Object[]{"S" + Long.toHexString(random.nextLong()).toUpperCase(Locale.US), sql, origin});
    }

    private void acceptLoop() {
        while (running) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(30000);
                final Message request = Message.read(client.getInputStream());
                final Message answer;
                synchronized (this) {
                    answer = handle(request);
                }
                final OutputStream out = client.getOutputStream();
                out.write(answer.encode());
                out.flush();
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Message handle(Message request) {
        if (request.command == 1) {
            return logon(request);
        }
        final String[] session = sessions.get(hex(request.session));
        if (session == null) {
            return Message.answer(request.command, 233, "No session");
        }
        final String device = session[2];
        switch (request.command) {
            case 2:
                database.execSQL("INSERT INTO rpl_errors VALUES (?, ?, ?)", new Object[]{device, request.text("err"), request.text("sql")});
                return Message.answer(2, 0, "");
            case 42: {
                for (Map.Entry<String, String> item : decodeMap(request.bytes("plist")).entrySet()) {
                    database.execSQL("INSERT INTO rpl_inventory VALUES (?, ?, ?)", new Object[]{device, item.getKey(), item.getValue()});
                }
                return Message.answer(42, 0, "");
            }
            case 46:
                return receiveBatch(request, device);
            case 30:
                return nextBatch(device);
            case 31:
                confirm(device, request.text("lid"));
                return nextBatch(device);
            case 9:
                return nextSingle(device);
            case 11:
                confirmOperId(device, request.text("oid"));
                return nextSingle(device);
            case 12:
                // The server keeps no history of rows.
                return Message.answer(12, 219, "No history");
            default:
                return Message.answer(request.command, 216, "Operation not supported");
        }
    }

    private Message logon(Message request) {
        return Message.answer(1, 210, "Invalid license");
    }

    private Message receiveBatch(Message request, String device) {
        final List<Object[]> records;
        try {
            records = readBatch(request.bytes("data"));
        } catch (IOException e) {
            return Message.answer(46, 223, "Invalid operation batch: " + e.getMessage());
        }
        String lastOperId = null;
        database.beginTransaction();
        try {
            for (Object[] record : records) {
                final String sql = (String) record[1];
                database.execSQL(sql);
                queue(sql, device);
                final Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("sql", sql);
                item.put("operid", record[2]);
                item.put("device", device);
                received.add(item);
                lastOperId = (String) record[2];
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            return Message.answer(46, 205, "SQL error: " + e.getMessage());
        } finally {
            database.endTransaction();
        }
        final Message answer = Message.answer(46, 0, "");
        answer.fields.put("loid", lastOperId == null ? "" : lastOperId);
        return answer;
    }

    private int cursorOf(String device) {
        try (Cursor c = database.rawQuery("SELECT LASTID FROM rpl_cursor WHERE DEVICE=?", new String[]{device})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private void confirm(String device, String lastId) {
        if (lastId == null || lastId.isEmpty() || Integer.parseInt(lastId) < 0) {
            return;
        }
        database.execSQL("INSERT OR REPLACE INTO rpl_cursor (DEVICE, LASTID) VALUES (?, ?)",
                new Object[]{device, Math.max(cursorOf(device), Integer.parseInt(lastId))});
    }

    private void confirmOperId(String device, String operId) {
        try (Cursor c = database.rawQuery("SELECT ID FROM rpl_queue WHERE OPERID=?", new String[]{operId == null ? "" : operId})) {
            if (c.moveToFirst()) {
                confirm(device, String.valueOf(c.getInt(0)));
            }
        }
    }

    private List<Object[]> pending(String device, int limit) {
        final List<Object[]> items = new ArrayList<Object[]>();
        try (Cursor c = database.rawQuery("SELECT ID, SQL, OPERID FROM rpl_queue WHERE ID>? AND ORIGIN<>? ORDER BY ID LIMIT " + limit,
                new String[]{String.valueOf(cursorOf(device)), device})) {
            while (c.moveToNext()) {
                items.add(new Object[]{c.getInt(0), c.getString(1), c.getString(2)});
            }
        }
        return items;
    }

    private Message nextBatch(String device) {
        final List<Object[]> items = pending(device, 50);
        if (items.isEmpty()) {
            return Message.answer(30, 202, "No operations");
        }
        final Message answer = Message.answer(30, 0, "");
        answer.fields.put("data", writeBatch(items));
        return answer;
    }

    private Message nextSingle(String device) {
        final List<Object[]> items = pending(device, 1);
        if (items.isEmpty()) {
            return Message.answer(9, 202, "No operations");
        }
        final Message answer = Message.answer(9, 0, "");
        answer.fields.put("oid", items.get(0)[2]);
        answer.fields.put("sql", items.get(0)[1]);
        answer.fields.put("map", encodeMap(new HashMap<String, String>()));
        return answer;
    }

    // ---- operation batches: little endian header (size, body length, flags, crc, extra), body
    // deflated when flags bit 0 is set; per record: int id, 20 timestamp bytes + 0, int length +
    // SQL + 0, int length + map + 0, int length + operation id + 0, type byte, int end, int flags.

    private static List<Object[]> readBatch(byte[] data) throws IOException {
        if (data == null || data.length < 20) {
            throw new IOException("short batch");
        }
        final ByteBuffer header = ByteBuffer.wrap(data, 0, 20).order(ByteOrder.LITTLE_ENDIAN);
        final int size = header.getInt();
        final int length = header.getInt();
        final int flags = header.getInt();
        byte[] body = new byte[length];
        System.arraycopy(data, 20, body, 0, length);
        if ((flags & 1) != 0) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(body))) {
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            body = out.toByteArray();
        }
        final ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        final List<Object[]> records = new ArrayList<Object[]>();
        for (int i = 0; i < size; i++) {
            final int id = in.getInt();
            in.position(in.position() + 21);
            final String sql = readText(in);
            readText(in);
            final String operId = readText(in);
            in.get();
            in.getInt();
            in.getInt();
            records.add(new Object[]{id, sql, operId});
        }
        return records;
    }

    private static String readText(ByteBuffer in) {
        final byte[] text = new byte[in.getInt()];
        in.get(text);
        in.get();
        return new String(text, StandardCharsets.UTF_8);
    }

    private static byte[] writeBatch(List<Object[]> items) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final String ts = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
        for (Object[] item : items) {
            writeInt(body, (Integer) item[0]);
            final byte[] stamp = new byte[21];
            java.util.Arrays.fill(stamp, 0, 20, (byte) ' ');
            final byte[] tsBytes = ts.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(tsBytes, 0, stamp, 0, tsBytes.length);
            body.write(stamp, 0, 21);
            writeText(body, ((String) item[1]).getBytes(StandardCharsets.UTF_8));
            writeText(body, new byte[]{0, 0, 0, 0});
            writeText(body, ((String) item[2]).getBytes(StandardCharsets.UTF_8));
            body.write(3);
            writeInt(body, 0);
            writeInt(body, 0);
        }
        final byte[] plain = body.toByteArray();
        final CRC32 crc = new CRC32();
        crc.update(plain);
        final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(plain);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final byte[] compressed = deflated.toByteArray();
        final ByteArrayOutputStream all = new ByteArrayOutputStream();
        writeInt(all, items.size());
        writeInt(all, compressed.length);
        writeInt(all, 1);
        writeInt(all, (int) crc.getValue());
        writeInt(all, 0);
        all.write(compressed, 0, compressed.length);
        return all.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream out, byte[] text) {
        writeInt(out, text.length);
        out.write(text, 0, text.length);
        out.write(0);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), 0, 4);
    }

    private static Map<String, String> decodeMap(byte[] data) {
        final Map<String, String> map = new LinkedHashMap<String, String>();
        if (data == null) {
            return map;
        }
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                map.put(in.readUTF(), in.readUTF());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    private static byte[] encodeMap(Map<String, String> map) {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(map.size());
            for (Map.Entry<String, String> item : map.entrySet()) {
                out.writeUTF(item.getKey());
                out.writeUTF(item.getValue());
            }
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        final StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return text.toString();
    }

    /** One message of the wire protocol. */
    private static final class Message {
        int command;
        int result;
        String message = "";
        byte[] session = new byte[0];
        final Map<String, Object> fields = new LinkedHashMap<String, Object>();

        static Message answer(int command, int result, String message) {
            final Message answer = new Message();
            answer.command = command;
            answer.result = result;
            answer.message = message;
            return answer;
        }

        String text(String name) {
            final Object value = fields.get(name);
            return value instanceof String ? (String) value : null;
        }

        byte[] bytes(String name) {
            final Object value = fields.get(name);
            return value instanceof byte[] ? (byte[]) value : null;
        }

        /** Reads one message from the stream, checking its CRC. */
        static Message read(InputStream stream) throws IOException {
            final ByteArrayOutputStream copy = new ByteArrayOutputStream();
            final DataInputStream in = new DataInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    final int b = stream.read();
                    if (b >= 0) {
                        copy.write(b);
                    }
                    return b;
                }
            });
            final Message m = new Message();
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a replica message");
            }
            m.command = in.readInt();
            m.result = in.readInt();
            m.message = in.readUTF();
            m.session = new byte[in.readShort()];
            in.readFully(m.session);
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final String name = in.readUTF();
                if (in.readByte() == 1) {
                    final byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    m.fields.put(name, data);
                } else {
                    m.fields.put(name, in.readUTF());
                }
            }
            final CRC32 crc = new CRC32();
            crc.update(copy.toByteArray());
            if (new DataInputStream(stream).readInt() != (int) crc.getValue()) {
                throw new IOException("Replica message CRC error");
            }
            return m;
        }

        byte[] encode() throws IOException {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(MAGIC);
            out.writeInt(command);
            out.writeInt(result);
            out.writeUTF(message == null ? "" : message);
            out.writeShort(session.length);
            out.write(session);
            out.writeInt(fields.size());
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                out.writeUTF(entry.getKey());
                if (entry.getValue() instanceof byte[]) {
                    out.writeByte(1);
                    out.writeInt(((byte[]) entry.getValue()).length);
                    out.write((byte[]) entry.getValue());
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
        }
    }
}
