/*
 * Parses the outer TLV and walks its content one element at a time, storing each element that has
 * a two-byte tag as UTF-8 text keyed by the tag read as an int. Each getter reads one fixed tag
 * and returns "" when the card did not include it. The street, locality and province getters split
 * the address text on '<'.
 */
package datagroups;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import tlv.BerTlv;

/**
 * DG11 of an ICAO travel document, the additional personal details: the text fields under tag
 * 6B, by their tags. The address holds street, locality and province separated by '<'.
 */
public final class PersonalDetails {
    private final Map<Integer, String> fields = new HashMap<>();

    public PersonalDetails(byte[] encoded) {
        final byte[] content = (byte[]) BerTlv.parse(encoded, 0).getValue();
        int offset = 0;
        while (offset < content.length) {
            final BerTlv tlv = BerTlv.parse(content, offset);
            // Stepping by the element's whole encoding (tag, length and value) puts the next parse
            // at the following element. Elements with one-byte tags are stepped over but never
            // stored.
            offset += tlv.getEncoded().length;
            final byte[] tag = tlv.getTag();
            if (tag.length == 2) {
                // Bytes 5F 0E become the key 0x5F0E; masking with 0xFF keeps a high byte from
                // sign-extending into a negative int.
                fields.put(((tag[0] & 0xFF) << 8) | (tag[1] & 0xFF),
                        new String((byte[]) tlv.getValue(), StandardCharsets.UTF_8));
            }
        }
    }

    private String get(int tag) {
        final String value = fields.get(tag);
        return value == null ? "" : value;
    }

    private String addressPart(int index) {
        // split drops trailing empty strings, so "A<B" gives street "A", locality "B" and province
        // "", and an absent address gives "" for all three.
        final String[] parts = get(0x5F42).split("<");
        return index < parts.length ? parts[index].trim() : "";
    }

    public String getIcaoName() {
        return get(0x5F0E);
    }

    public String getOtherInfo() {
        return get(0x5F0F);
    }

    public String getDniNumber() {
        return get(0x5F10);
    }

    public String getBirthPlace() {
        return get(0x5F11).replace('<', ' ').trim();
    }

    public String getAddress() {
        return get(0x5F42).replace('<', ' ').trim();
    }

    public String getStreet() {
        return addressPart(0);
    }

    public String getLocality() {
        return addressPart(1);
    }

    public String getProvince() {
        return addressPart(2);
    }

    public String getPhone() {
        return get(0x5F12);
    }

    public String getProfession() {
        return get(0x5F13);
    }

    public String getTitle() {
        return get(0x5F14);
    }

    public String getSummary() {
        return get(0x5F15);
    }

    public String getCustodyInfo() {
        return get(0x5F18);
    }
}
