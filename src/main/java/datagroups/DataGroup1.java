/*
 * Holds the 90-character TD1 machine readable zone as one unbroken string and reads each field
 * from fixed offsets. The first 30 characters give the type, issuer, number and optional data,
 * characters 30 to 60 give the dates, sex and nationality, and the last 30 give the names. Text
 * fields turn the '<' filler into spaces and trim. The two dates are YYMMDD digits turned into a
 * Date with a century rule.
 */
package datagroups;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import tlv.BerTlv;

/**
 * DG1 of an ICAO travel document: the machine readable zone of an ID card (three lines of 30
 * characters, TD1), and the fields read from it.
 */
public final class DataGroup1 {
    private final String mrz;

    public DataGroup1(String mrz) {
        // Dropping line breaks lets a three-line MRZ split by \n or \r\n count as 90 characters,
        // and every offset below relies on that; any other length throws.
        final String clean = mrz.replace("\n", "").replace("\r", "");
        if (clean.length() != 90) {
            throw new IllegalArgumentException("TD1 MRZ must have 90 characters, has " + clean.length());
        }
        this.mrz = clean;
    }

    /** From the encoded data group: tag 61 holding the MRZ under tag 5F1F. */
    public static DataGroup1 fromEncoded(byte[] encoded) {
        // The outer value is parsed again, and the first element inside it supplies the MRZ bytes.
        final byte[] content = (byte[]) BerTlv.parse(encoded, 0).getValue();
        final byte[] mrz = (byte[]) BerTlv.parse(content, 0).getValue();
        return new DataGroup1(new String(mrz, StandardCharsets.US_ASCII));
    }

    private String field(int start, int end) {
        // "GARCIA<<<" becomes "GARCIA".
        return mrz.substring(start, end).replace('<', ' ').trim();
    }

    public String getMrz() {
        return mrz.substring(0, 30) + "\n" + mrz.substring(30, 60) + "\n" + mrz.substring(60, 90);
    }

    public String getDocumentType() {
        return field(0, 2);
    }

    public String getIssuer() {
        return field(2, 5);
    }

    public String getDocumentNumber() {
        // The character at offset 14 is left out of every field, as are those at 36 and 44.
        return field(5, 14);
    }

    public String getOptionalData() {
        return field(15, 30);
    }

    public String getDateOfBirthAsString() {
        return mrz.substring(30, 36);
    }

    public String getSex() {
        return field(37, 38);
    }

    public String getDateOfExpiryAsString() {
        return mrz.substring(38, 44);
    }

    public String getNationality() {
        return field(45, 48);
    }

    public String getSurname() {
        final String names = mrz.substring(60, 90);
        // Surname and given names are split at the first "<<": "SMITH<<JOHN<PAUL<<<" gives surname
        // "SMITH" and name "JOHN PAUL". With no "<<", the whole line is the surname and the name
        // is empty.
        final int separator = names.indexOf("<<");
        return (separator < 0 ? names : names.substring(0, separator)).replace('<', ' ').trim();
    }

    public String getName() {
        final String names = mrz.substring(60, 90);
        final int separator = names.indexOf("<<");
        return separator < 0 ? "" : names.substring(separator + 2).replace('<', ' ').trim();
    }

    /** Birth years after the current one belong to the previous century. */
    public Date getDateOfBirth() {
        return toDate(getDateOfBirthAsString(), false);
    }

    /** Expiry years are in this century. */
    public Date getDateOfExpiry() {
        return toDate(getDateOfExpiryAsString(), true);
    }

    private static Date toDate(String yymmdd, boolean future) {
        final int yy = Integer.parseInt(yymmdd.substring(0, 2));
        final int month = Integer.parseInt(yymmdd.substring(2, 4));
        final int day = Integer.parseInt(yymmdd.substring(4, 6));
        final int currentYy = Calendar.getInstance().get(Calendar.YEAR) % 100;
        // If the current year ends in 24, a birth yy of 25 gives 1925 and a yy of 24 gives 2024;
        // an expiry year is always 2000 + yy.
        final int year = (future || yy <= currentYy) ? 2000 + yy : 1900 + yy;
        // Calendar months count from zero, so MRZ month 01 becomes 0. The time is midnight in the
        // default time zone.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
