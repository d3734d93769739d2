/*
 * Encodes a string-to-string map as a byte block and parses it back, for the properties stored
 * with each record. The block is a 4-byte entry count, then for each entry the UTF-8 key and the
 * UTF-8 value, each ended by a zero byte. parseMap reads the count as a little-endian int.
 */
package app.table;

import db.DbOperationException;

import utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public abstract class MapCodec {

    public static Map parseMap(byte[] data) {

        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        LittleEndianInputStream input = new LittleEndianInputStream(inputStream);
        int count = input.readInt();
        Map map = new Hashtable();

        for (int i = 0; i < count; ++i) {
            ByteArrayOutputStream keyBuilder = new ByteArrayOutputStream();
            ByteArrayOutputStream valueBuilder = new ByteArrayOutputStream();

            // Every nonzero byte belongs to the key, so keys and values cannot contain a zero
            // byte. If the data ends first, readByte throws EOFException.
            int ch;
            do {
                ch = input.readByte();
                if (ch != 0) {
                    keyBuilder.write(ch);
                }
            } while (ch != 0);

            do {
                ch = input.readByte();
                if (ch != 0) {
                    valueBuilder.write(ch);
                }
            } while (ch != 0);

            // Hashtable keeps the last value when a key repeats.
            map.put(new String(keyBuilder.toByteArray(), StandardCharsets.UTF_8),
                    new String(valueBuilder.toByteArray(), StandardCharsets.UTF_8));
        }

        return map;
    }

    public static byte[] toBytes(Map map) {

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            LittleEndianOutputStream output = new LittleEndianOutputStream(outputStream);

            output.writeInt(map.size());

            for (String key : (Set<String>) map.keySet()) {
                String value = (String) map.get(key);
                // Uses UTF-8, as parseMap does.
                output.write(key.getBytes(StandardCharsets.UTF_8));
                output.write(0);

                // An empty value writes only its terminator, so {a=""} encodes as the count, then
                // the byte for a, then 0, then 0.
                if (!StringUtils.isEmpty(value)) {
                    output.write(value.getBytes(StandardCharsets.UTF_8));
                }

                output.write(0);
            }

            return outputStream.toByteArray();
        } catch (Exception ex) {
            // Any failure, including a key or value that is not a String, surfaces as
            // DbOperationException code 280.
            throw new DbOperationException(ex, 280, "Error serializando los datos de la lista.");
        }
    }
}
