/*
 * Holds the 20-byte header in front of a record table's body, as five ints that are read and
 * written in the same order. Bit 0 of flags marks a typed header, and bits 1-2 carry a type from 0
 * to 3. parseType decodes them after read, and updateFlags encodes type again before write, so
 * type and flags stay in step across a round trip.
 */
package app.table;

public final class RecordHeader {

    public int type;
    public int size;
    public int offset;
    public int flags;
    public int count;
    public int extra;

    /**
     * Type -1 means untyped; count and extra start at the int default of 0.
     */
    public RecordHeader() {
        this.type = -1;
        this.size = 0;
        this.offset = 0;
        this.flags = 0;
    }

    /**
     * Types 0 to 3 set bit 0 and store the type in bits 1-2, and type -1 clears bit 0.
     */
    public void updateFlags() {

        if (this.type != -1) {
            if (this.type >= 0 && this.type <= 3) {
                // Type 2 on flags 0 gives 0 | 1 | 4 = 5. Types outside -1 to 3 leave flags as they
                // are.
                this.flags = (this.flags & ~6) | 1 | (this.type << 1);
            }
        } else {
            // -2 has every bit set except bit 0, so the other flag bits survive.
            this.flags &= -2;
        }
    }

    public boolean read(LittleEndianInputStream pInput) {

        // readInt throws an undeclared IOException on short input, so this method never returns
        // false.
        this.size = pInput.readInt(); // BITS 0-3*8
        this.offset = pInput.readInt(); // BITS 4-7*8
        this.flags = pInput.readInt(); // BITS 8-11*8
        this.count = pInput.readInt(); // BITS *12-15*8
        this.extra = pInput.readInt(); // BITS *16-19*8
        this.parseType();
        return true;
    }

    public final void parseType() {

        int encodedFlag = this.flags >> 1 & 3;
        if ((this.flags & 1) == 0) {
            this.type = -1;
        } else if (encodedFlag != 0 && encodedFlag != 1 && encodedFlag != 2 && encodedFlag != 3) {
            this.type = -1;
        } else {
            this.type = encodedFlag;
        }
    }

    public void write(LittleEndianOutputStream pOutput) {

        this.updateFlags();
        pOutput.writeInt(this.size); // BITS 0-3*8
        pOutput.writeInt(this.offset); // BITS 4-7*8
        pOutput.writeInt(this.flags); // BITS 8-11*8
        pOutput.writeInt(this.count); // BITS *12-15*8
        pOutput.writeInt(this.extra); // BITS *16-19*8
    }

    public int getType() {
        return this.type;
    }

    public int getSize() {
        return this.size;
    }

    public int getOffset() {
        return this.offset;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
