/*
 * Turns a list of records into one block, a RecordHeader followed by the record body, and reads
 * such a block back one record at a time. For each record, toBytes writes the row id, timestamp,
 * value, properties map, operation text and operation type, plus an end value and an end flag from
 * version 2 on. It then stores a checksum of the body in the header count and deflates the body
 * unless the header type is -1. readFrom loads the header and body, inflating when needed, and
 * must run before readNextRecord, which walks data with readOffset and stops after header size
 * records.
 */
package app.table;

import checksum.Checksum;

import util.Base642;
import utils.StringUtils;

import db.DbOperationException;

import app.license.AppDescriptor;
import app.license.ReplicaDbUtils;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class RecordTable {

    public final AppDescriptor charset;
    public final RecordHeader header;
    /**
     * Records queued for toBytes. addRecord keeps header size equal to their number, and
     * readNextRecord uses that size as the number of records to read.
     */
    public final List records;
    public final boolean rowIdEnabled;
    public int version;
    public String name;
    /**
     * Uncompressed body set by readFrom, which readNextRecord reads from at readOffset.
     */
    public byte[] data;
    public int index;
    /**
     * readCount counts the records already returned, and readOffset is the absolute byte position
     * in data of the next one.
     */
    public int readCount;
    public int readOffset;
    /**
     * keyStart and keyEnd, with their texts, hold the row id and operation text of the last
     * non-end record and the last end record read. -1 and empty mean none has been seen.
     */
    public String keyEndText;
    public int keyEnd;
    public String keyStartText;
    public int keyStart;
    /**
     * When set, record content goes through Base642 in both toBytes and readNextRecord, so the
     * writer and the reader must agree on it.
     */
    public boolean encoded;

    public RecordTable(int version, String name, AppDescriptor appDescriptor) {

        this.charset = appDescriptor;
        this.header = new RecordHeader();
        this.records = new ArrayList();
        this.data = null;
        this.index = 0;
        this.readCount = 0;
        this.readOffset = 0;
        this.version = version;
        this.name = name;
        this.rowIdEnabled = true;
        this.keyStartText = "";
        this.keyEndText = "";
        this.keyStart = -1;
        this.keyEnd = -1;
    }

    public void addRecord(Record record) {

        this.records.add(record);
        // Header size holds the record count, not a byte length.
        this.header.setSize(this.records.size());
    }

    public final byte[] deflate(byte[] data) {

        byte[] compressed = null;
        ByteArrayOutputStream outputStream = null;
        DeflaterOutputStream deflaterOutputStream = null;

        try {
            outputStream = new ByteArrayOutputStream();
            // Default Deflater output, which the InflaterInputStream in inflate reads back.
            deflaterOutputStream = new DeflaterOutputStream(outputStream);
            deflaterOutputStream.write(data, 0, data.length);

            deflaterOutputStream.flush();
            // finish writes the remaining compressed data and the trailer, so the byte array is
            // complete only after this call.
            deflaterOutputStream.finish();

            compressed = outputStream.toByteArray();

        } catch (IOException ex) {
            throw rethrowUnchecked(ex);
        } finally {
            Utils.closeAllQuietly(outputStream, deflaterOutputStream);
        }

        return compressed;
    }

    /**
     * Type -1 returns the input unchanged. Only type 0 is inflated; other types throw code 280. A
     * failure inside the read loop is thrown with code 280.
     */
    public final byte[] inflate(byte[] compressed) {

        byte[] decompressedData = null;

        try {

            if (this.header.getType() == -1) {
                return compressed;
            }

            if (this.header.getType() != 0) {
                throw new DbOperationException(280, "Error command 161.", "Error command 083.");
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(compressed);
            InflaterInputStream inflaterInputStream = new InflaterInputStream(inputStream);
            byte[] buffer = new byte[1024];

            try {
                // Reads until the inflater returns -1 at the end of the compressed stream. A
                // corrupt stream throws, and the outer catch wraps it.
                for (; ; ) {

                    Math.min(inflaterInputStream.available(), buffer.length);
                    Arrays.fill(buffer, (byte) 0);

                    int bytesRead = inflaterInputStream.read(buffer, 0, buffer.length);
                    if (bytesRead <= 0) {
                        break;
                    }

                    outputStream.write(buffer, 0, bytesRead);
                }

                decompressedData = outputStream.toByteArray();
            } catch (Exception ex) {
                throw rethrowUnchecked(ex);
            } finally {
                Utils.closeAllQuietly(inflaterInputStream, inputStream, outputStream);
            }

        } catch (Exception ex) {
            throw new DbOperationException(ex, 280, "Error command 162.");
        }

        return decompressedData;
    }

    public Record readNextRecord() {

        // Returns null once header size records have been read, which ends a reading loop.
        if (this.readCount >= this.header.getSize()) {
            return null;
        }

        try {
            // The stream starts at readOffset and is read in step with it. readOffset is advanced
            // separately, only to check each field against the end of data.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.data, this.readOffset, this.data.length - this.readOffset);
            LittleEndianInputStream input = new LittleEndianInputStream(byteArrayInputStream);
            // Record layout: 4-byte row id, 20-byte timestamp plus a zero, 4-byte length, value
            // plus a zero, 4-byte length, properties plus one byte, 4-byte length, operation text
            // plus a zero, one type byte, and from version 2 an end value int and an end flags
            // int.
            int rowId = input.readInt();
            this.readOffset += 4;

            // 20 more bytes must follow the row id
            int requiredBytes = this.readOffset + 20;
            if (requiredBytes > this.data.length) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 168.");
            }

            byte[] buffer = new byte[21];
            input.read(buffer, 0, buffer.length);

            if (buffer[20] != 0) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 169.");
            }

            Record record = new Record("ROWID");
            record.setTimestamp(StringUtils.bytesToString(buffer));
            this.readOffset += 21;

            if (this.rowIdEnabled) {
                record.setRowId(rowId);
            }

            requiredBytes = this.readOffset + 4;
            if (requiredBytes > this.data.length) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 170.");
            }

            int length = input.readInt();
            this.readOffset += 4;

            requiredBytes = this.readOffset + length;
            // length is checked before length + 1 bytes are allocated, so a negative or oversized
            // field fails with code 300 rather than allocating from a bad count.
            if (length < 0 || length > this.data.length - this.readOffset) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 171.");
            }

            byte[] data = new byte[length + 1];
            input.read(data, 0, data.length);

            if (data[length] != 0) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 172.");
            }

            // The value bytes are decoded with the descriptor's charset, the same one toBytes
            // encodes them with.
            String value = new String(data, 0, length, this.getCharset().getCharset());
            if (this.encoded) {
                record.getRecordData().setContent(Base642.decode(value));
            } else {
                record.setValue(value);
            }

            // A status of -1 after the value is set rejects the record with code 240.
            if (-1 == record.getStatus()) {
                throw new DbOperationException(240, "Error getting next operation.", "Error command 173.");
            }

            this.readOffset += data.length;
            requiredBytes = this.readOffset + 4;
            if (requiredBytes > this.data.length) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 174.");
            }

            int dataLength = input.readInt();
            this.readOffset += 4;

            requiredBytes = this.readOffset + dataLength;
            if (dataLength < 0 || dataLength > this.data.length - this.readOffset) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 175.");
            }

            // Reads one byte past the map, matching the zero that toBytes writes after it.
            // parseMap reads only as much as its count covers.
            byte[] dataBuffer = new byte[dataLength + 1];
            input.read(dataBuffer, 0, dataBuffer.length);

            Map map = MapCodec.parseMap(dataBuffer);
            record.setProperties(map);
            this.readOffset += dataBuffer.length;

            requiredBytes = this.readOffset + 4;
            if (requiredBytes > this.data.length) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 177.");
            }

            int nameLength = input.readInt();
            this.readOffset += 4;

            requiredBytes = this.readOffset + nameLength;
            if (nameLength < 0 || nameLength > this.data.length - this.readOffset) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 178.");
            }

            byte[] nameBuffer = new byte[nameLength + 1];
            input.read(nameBuffer, 0, nameBuffer.length);

            if (nameBuffer[nameLength] != 0) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 179.");
            }

            record.setOperationText(StringUtils.bytesToString(nameBuffer));
            this.readOffset += nameBuffer.length;

            requiredBytes = this.readOffset + 1;
            if (requiredBytes > this.data.length) {
                throw new DbOperationException(300, "Error getting next operation.", "Error command 180.");
            }

            // Version 1 stores the type plus 10, so a stored 13 reads back as 3.
            record.setOperationType(this.version < 2 ? (byte) (input.readByte() - 10) : input.readByte());
            ++this.readOffset;

            if (this.version > 1) {

                // Eight more bytes must follow the operation type byte
                requiredBytes = this.readOffset + 8;
                if (requiredBytes > this.data.length) {
                    throw new DbOperationException(300, "Error getting next operation.", "Error command 181.");
                }

                int end = input.readInt();
                int opFlags = input.readInt();

                // Bit 0 of the flags int marks an end record; toBytes writes 1 or 0 there.
                if ((opFlags & 1) != 0) {
                    record.setEnd(true);
                    record.setEndValue(end);
                    this.keyEnd = record.getRowId();
                    this.keyEndText = record.getOperationText();
                } else {
                    this.keyStart = record.getRowId();
                    this.keyStartText = record.getOperationText();
                }

                this.readOffset += 8;
            }

            ++this.readCount;
            return record;
        } catch (DbOperationException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DbOperationException(ex, 280, "Error command 165.");
        }
    }

    public boolean readFrom(LittleEndianInputStream input) {

        try {

            if (!this.header.read(input)) {
                input.close();
                return false;
            }

            // Header offset is the stored body length. Type -1 bodies are used as read, and all
            // others go through inflate.
            if (this.header.getType() == -1) {
                this.data = readBlock(input, this.header.getOffset());
            } else {
                this.data = readBlock(input, this.header.getOffset());
                this.data = this.inflate(this.data);
            }

            input.close();
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new DbOperationException(ex, 280, "Error command 160.");
        }
    }

    public byte[] toBytes() {

        byte[] data = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        LittleEndianOutputStream output = new LittleEndianOutputStream(outputStream);

        try {

            String recordData;
            int count = this.records.size();

            for (int i = 0; i < count; ++i) {

                Record record = (Record) this.records.get(i);
                recordData = this.encoded ? Base642.encode(record.getRecordData().getContent()) : record.getValue();
                String timestamp;

                output.writeInt(record.getRowId());
                timestamp = record.getTimestamp();
                // A missing timestamp is replaced by the current time, formatted with
                // ReplicaDbUtils.timestampFormat.
                if (StringUtils.isEmpty(timestamp)) {
                    timestamp = ReplicaDbUtils.timestampFormat.format(Calendar.getInstance().getTime());
                }

                output.write(timestamp.getBytes());

                // The timestamp is padded with spaces to 20 bytes
                int length = timestamp.getBytes().length;
                // The timestamp must fit in 20 bytes. A 19-byte one gets one space, and the zero
                // then makes the 21 bytes readNextRecord reads; a longer one gets no padding.
                int paddingLength = 20 - length;

                for (int j = 0; j < paddingLength; ++j) {
                    output.write(32);
                }

                output.writeByte(0);
                data = recordData.getBytes(this.charset.getCharset());
                output.writeInt(data.length);
                output.write(data);
                output.writeByte(0);

                Map map = record.getProperties();
                data = MapCodec.toBytes(map);
                output.writeInt(data.length);
                output.write(data);
                // Extra zero after the map, consumed by the dataLength + 1 read in readNextRecord.
                output.write(0);

                String operationText = record.getOperationText();
                // The timestamp and the operation text use the platform default charset, unlike
                // the value.
                data = operationText.getBytes();
                output.writeInt(data.length);
                output.write(data);
                output.write(0);

                if (this.version < 2) {
                    output.write((byte) (record.getOperationType() + 10));
                } else {
                    output.write((byte) record.getOperationType());
                }

                if (this.version >= 2) {
                    output.writeInt(record.getEndValue());
                    output.writeInt(record.isEnd() ? 1 : 0);
                }
            }

            data = outputStream.toByteArray();

            // The checksum is taken over the uncompressed body and stored in the header count
            // field.
            this.header.setCount(Checksum.compute(data));
            if (this.header.getType() != -1) {
                data = this.deflate(data);
            }

            // Offset records the body length after compression, which is exactly how many bytes
            // readFrom reads back.
            this.header.setOffset(data.length);
            this.header.updateFlags();
            outputStream = new ByteArrayOutputStream();
            output = new LittleEndianOutputStream(outputStream);
            this.header.write(output);
            output.write(data);
            data = outputStream.toByteArray();

        } catch (DbOperationException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DbOperationException(ex, 280, "Error command 182.");
        }

        return data;
    }

    public final AppDescriptor getCharset() {
        return this.charset;
    }

    public int getIndex() {
        return this.index;
    }

    public RecordHeader getHeader() {
        return this.header;
    }

    public int getKeyEnd() {
        return this.keyEnd;
    }

    public int getKeyStart() {
        return this.keyStart;
    }

    public String getKeyEndText() {
        return this.keyEndText;
    }

    public String getKeyStartText() {
        return this.keyStartText;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }

    // Reads up to size bytes, growing the buffer only as data actually arrives
    private static byte[] readBlock(LittleEndianInputStream input, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid block size: " + size);
        }
        // The initial capacity is capped at 8192, so a large size from a header allocates nothing
        // up front. A stream that ends early yields a shorter array without an error.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] buffer = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            int bytesRead = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (bytesRead <= 0) {
                break;
            }
            outputStream.write(buffer, 0, bytesRead);
            remaining -= bytesRead;
        }
        return outputStream.toByteArray();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException where this is called, so the IOException from deflate
        // passes without being declared.
        throw (T) thrown;
    }
}
