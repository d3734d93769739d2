package apdu.secure;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import app.dnie.errors.DnieException;
import crypto.padding.BlockCipher;
import util.CryptoUtils;
import apdu.CommandApdu;
import apdu.ErrorDetail;
import tlv.BerTlv;

/**
 * Handles a Secure Messaging conversation
 *
 */
public final class SecureMessaging {

    /**
     * Cipher used to encrypt or decrypt the APDUs
     */
    public final BlockCipher cipher;

    /**
     * Key used to encrypt or decrypt the APDU data fields
     */
    public final byte[] encKey;

    /**
     * Key used to compute the Message Authentication Code (MAC)
     */
    public final byte[] macKey;

    /**
     * Send Sequence Counter (SSC)
     */
    public final byte[] ssc;

    /**
     * Constructor
     *
     * @param cipher Cipher used to encrypt or decrypt the messages
     * @param encKey Encryption key
     * @param macKey MAC key
     * @param ssc    Send Sequence Counter
     */
    public SecureMessaging(BlockCipher cipher, byte[] encKey, byte[] macKey, byte[] ssc) {
        this.cipher = cipher;
        this.encKey = CryptoUtils.cloneArray(encKey);
        this.macKey = CryptoUtils.cloneArray(macKey);
        // ssc is incremented in place before every command and every response, so this instance
        // carries the running counter state of the conversation.
        this.ssc = CryptoUtils.cloneArray(ssc);
    }

    /**
     * Prepends the padding indicator byte 0x01
     */
    public static byte[] addPadding(byte[] source) {
        // The result is one byte longer than source, with the indicator first. For example, {0xAA,
        // 0xBB} becomes {0x01, 0xAA, 0xBB}.
        byte[] padding = new byte[source.length + 1];

        System.arraycopy(source, 0, padding, 1, source.length);
        padding[0] = (byte) 0x01;

        return padding;
    }

    /**
     * Strips the leading padding indicator byte from data
     */
    public static byte[] stripPadding(byte[] source) {

        // Source must hold at least one byte, because an empty array gives a negative size here.
        // The first byte is dropped without checking its value.
        byte[] decryptedResponse = new byte[source.length - 1];
        System.arraycopy(source, 1, decryptedResponse, 0, decryptedResponse.length);

        return decryptedResponse;
    }

    /**
     * Computes the Message Authentication Code of the given message
     *
     * @param header the APDU header, following ISO 7816-4
     * @param DO85   data object 85, if present. Null otherwise
     * @param DO97   data object 97, if present. Null otherwise
     * @return the encoded DO8E
     */
    public final byte[] computeMac(byte[] header, byte[] DO85, byte[] DO97) {
        // Concatenate M = header | (DO85 | DO97)
        ByteArrayOutputStream bocM = new ByteArrayOutputStream();
        if (DO85 == null && DO97 == null) {
            // If both DO85 and DO97 are null, header is written as it is
            bocM.write(header, 0, header.length);
        } else {
            // If some of DO85 or DO97 is not null, header must be block-encrypted
            byte[] paddedHeader = this.cipher.encryptBlocks(header);
            bocM.write(paddedHeader, 0, paddedHeader.length);
        }

        // Write DO85 if present
        if (DO85 != null) {
            bocM.write(DO85, 0, DO85.length);
        }

        // Write DO97 if present
        if (DO97 != null) {
            bocM.write(DO97, 0, DO97.length);
        }

        // Compute Y2 = MAC_ENCRYPT(MK, SSC || M)
        cipher.decryptWithIvInPlace(macKey, ssc);//MAC_ENCRYPT (MK, SSC)

        // This runs after the MK/SSC step above. Callers increment the SSC first, so each command
        // and each response is MACed with a different counter value.
        byte[] y2 =
                cipher.decryptBlocks(bocM.toByteArray());

        // Return DO8E built with DO8E tag
        return new BerTlv(14, y2).getEncoded();
    }

    /**
     * Encodes the le integer as DO97
     *
     * @param le the expected response length
     * @return the encoded DO97
     */
    public final byte[] encodeLe(int le) {

        // Only the low 8 bits of le are kept, so 256 encodes as 0x00 and 300 as 0x2C.
        return new BerTlv(23, new byte[]{(byte) le}).getEncoded();
    }

    /**
     * Determines the APDU case of a given APDU
     *
     * Case 1: bytes == 4
     * Case 2: bytes == 5
     * Case 3: bytes > 5
     * Case 4: bytes > 5
     *
     * @param rawbytes APDU bytes, starting with the header
     * @return the APDU case, or 0 if none matches
     */
    public final byte determineApduCase(byte[] rawbytes) {
        //Case 1: bytes == 4
        if (rawbytes.length == 4)
            return 1;

        //case 2: bytes == 5
        if (rawbytes.length == 5)
            return 2;

        //case 3: bytes > 5
        if (rawbytes.length == 5 + (rawbytes[4] & 0xff) && rawbytes[4] != 0x00)
            return 3;

        //case 4: bytes > 5
        if (rawbytes.length == 6 + (rawbytes[4] & 0xff) && rawbytes[4] != 0x00)
            return 4;

        //extended length form with Ne
        if (rawbytes.length == 7 && rawbytes[4] == 0x00)
            return 5;

        // Cases 5 to 7 are the extended forms: byte 4 is 0x00 and bytes 5 and 6 hold a 16-bit
        // length. For example, 00 01 00 followed by 256 data bytes gives 7 + 256 = 263 bytes,
        // which is case 6. Case 7 allows two more trailing bytes. A 7-byte APDU with byte 4 equal
        // to 0x00 has already returned 5 above.
        if (rawbytes.length == 7 + ((rawbytes[5] & 0xff) * 256) + (rawbytes[6] & 0xff) && rawbytes[4] == 0x00 &&
                (rawbytes[5] != 0x00 || rawbytes[6] != 0x00))
            return 6;

        if (rawbytes.length == 9 + ((rawbytes[5] & 0xff) * 256) + (rawbytes[6] & 0xff) && rawbytes[4] == 0x00 &&
                (rawbytes[5] != 0x00 || rawbytes[6] != 0x00))
            return 7;

        // Any other layout returns 0. For example, 8 bytes with byte 4 = 0x01 match neither 6 nor
        // 7 bytes.
        return 0;
    }


    /**
     * Increments the byte pointed by pos in the given counter. If this byte overflows, the previous one is incremented and so on.
     * @param counter the counter bytes
     * @param pos     index of the byte to increment
     */
    public final void incrementCounter(byte[] counter, int pos) {

        // The carry moves toward index 0 (big-endian). For example, {0x00, 0xFF} becomes {0x01,
        // 0x00}. An all-0xFF counter wraps to all zeros, because recursion stops at pos 0.
        if(counter[pos] == (byte)0xff) {
            counter[pos] = (byte) 0x00;
            if(pos > 0) {
                incrementCounter(counter, pos - 1);
            }
        }
        else {
            counter[pos] += 1;
        }

    }

    /**
     * Decrypts a response apdu
     *
     * @param rApdu the received response APDU
     * @return the decrypted APDU, as response APDU
     * @throws DnieException
     */
    public ErrorDetail decryptResponse(ErrorDetail rApdu) {

        //Increment transmitting SSC
        incrementCounter(ssc, ssc.length - 1);

        byte[] rapdu = rApdu.getBytes();
        // Each pass copies the unread rest of the response to the start of data, so extractTlv
        // sees the next object at offset 0.
        byte[] data = new byte[rapdu.length];

        byte[] DO99 = null, DO8E = null;
        byte[] statusBytes = null;
        byte[] DO87 = null;
        byte[] preUnpadData = null;

        //Parse the data objects of the response APDU
        int pos = 0;
        while (pos < rapdu.length) {

            System.arraycopy(rapdu, pos, data, 0, rapdu.length - pos);
            byte[] do86=CryptoUtils.extractTlv(data);
            byte[] decData=CryptoUtils.extractTlv(do86);

            // Tags other than 0x99, 0x8E and 0x87 are ignored but still advance pos. If a tag
            // repeats, its later occurrence overwrites the earlier one.
            switch (do86[0]) {
                case (byte) 0x99:
                    //Data object contains status bytes
                    BerTlv DO86to99 = (BerTlv) CryptoUtils.parseTlv(decData);
                    if (DO86to99 == null)
                        throw new IllegalArgumentException("Empty to argument");
                    // The encoded form is kept because it is part of the MAC input below.
                    // statusBytes holds only the value.
                    DO99 = DO86to99.getEncoded();
                    statusBytes = (byte[]) DO86to99.getValue();
                    break;
                case (byte) 0x8E:
                    //Data object contains checksum
                    BerTlv DO86to8e = (BerTlv) CryptoUtils.parseTlv(decData);
                    if (DO86to8e == null)
                        throw new IllegalArgumentException("Empty to argument");
                    DO8E = (byte[]) DO86to8e.getValue();
                    break;
                case (byte) 0x87:
                    //Data object contains padded encrypted data
                    BerTlv DO86to87 = (BerTlv) CryptoUtils.parseTlv(decData);
                    if (DO86to87 == null)
                        throw new IllegalArgumentException("Empty to argument");
                    byte[] tmpData = (byte[]) DO86to87.getValue();
                    // The encoded object, including the padding indicator, goes into the MAC
                    // input. Only the stripped value is decrypted.
                    preUnpadData = DO86to87.getEncoded();
                    DO87 = stripPadding(tmpData);
                    break;
            }

            pos += do86.length;
        }

        if (DO99 == null)
            throw new DnieException("Secure messaging error, mandatory DO99 not found");

        if (DO8E == null)
            throw new DnieException("Secure messaging error, mandatory DO8E not found");

        //Verify checksum
        ByteArrayOutputStream bocY=new ByteArrayOutputStream();
        // The MAC input is DO87 (if present) followed by DO99, computed under the same SSC value
        // that was incremented at the start.
        if(preUnpadData!=null)
            bocY.write(preUnpadData,0,preUnpadData.length);
        bocY.write(DO99,0,DO99.length);
        cipher.decryptWithIvInPlace(macKey,ssc);//MAC_ENCRYPT (MK, SSC)

        byte[] y=
                cipher.decryptBlocks(bocY.toByteArray());

        // A mismatch throws before any DO87 content is decrypted.
        if (!Arrays.equals(y, DO8E))
            throw new DnieException("Checksum is incorrect!");

      
        // statusBytes is non-null here because it is set together with DO99, which was checked
        // above.
        if(DO87==null) {
            //No data object 87, just data object 99 is present
            return new ErrorDetail(statusBytes.clone());
        }
       
        //data object 87 is present
        cipher.decryptWithIvInPlace(encKey,ssc);//ENC key with SSC
     
        byte[] y2 =
                cipher.decrypt(DO87);

        // The result is the decrypted data followed by the status bytes. The array is sized for
        // exactly two status bytes, so a longer DO99 value makes the copy below throw.
        byte[] tmpRes = new byte[y2.length + 2];
        System.arraycopy(y2, 0, tmpRes, 0, y2.length);
        System.arraycopy(statusBytes, 0, tmpRes, y2.length, statusBytes.length);

        return new ErrorDetail(tmpRes);
    }

    /**
     * Secures a command apdu
     *
     * @param command The command APDU to secure
     * @return the secured command APDU, as a raw bytes array
     */
    public byte[] encryptCommand(CommandApdu command) {

        //Increment transmitting SSC
        incrementCounter(this.ssc, this.ssc.length - 1);

        //Discard le
        byte[] encHeader = new byte[4];
        // Only the first 4 header bytes are reused. Lc and Le are rebuilt further down.
        byte[] rawheader = command.getBytes();
        System.arraycopy(rawheader, 0, encHeader, 0, encHeader.length);
        //Header must be masked with 0x0C
        encHeader[0] |= 0x0C;

        //Determine the APDU case
        byte apduCase = determineApduCase(rawheader);

        byte[] DO87 = null;
        byte DO87Length = 0;
      
        // Only cases 3 and 4 produce DO87, and only cases 2 and 4 produce DO97. Extended cases 5
        // to 7 send a MAC over the header alone.
        if ((apduCase == 3 || apduCase == 4)) {
            //case 3 and case 4: cmd APDU has data
            cipher.decryptWithIvInPlace(encKey,ssc);//ENC key with SSC

            byte[] cmdData = command.getData();
            if (cmdData == null)
                throw new IllegalArgumentException("Error while securing message, data is null");

            // The data is encrypted first and the 0x01 indicator is prepended afterwards, so the
            // indicator stays outside the ciphertext.
            byte[] y0 = this.cipher.encrypt(cmdData);
            byte[] paddedCargo = addPadding(y0);
            DO87 = new BerTlv(7,paddedCargo).getEncoded();
            // Lengths are kept as single bytes. The Lc computed below is their sum modulo 256.
            DO87Length = (byte) DO87.length;
        }

        byte[] DO97 = null;
        byte LeFieldLength = 0;
        if (apduCase == 2 || apduCase == 4) {
            //case 2 and case 4: cmd APDU has le

            Integer le = command.getLe();
            if(le==null)
                throw new IllegalArgumentException("nLe == null");

            DO97 = encodeLe(le);
            LeFieldLength = (byte) DO97.length;
        }

        // The MAC covers the masked header, so the 0x0C bits must be set before this call.
        byte[] DO8E = computeMac(encHeader, DO87, DO97);
        byte DO8ELength = (byte) DO8E.length;

        //Compute Lc field
        byte Lc = (byte) (DO87Length + LeFieldLength + DO8ELength);

        //Build APDU
        // CLA | INS | P1 | P2 | Lc | Data | Le = header | DO87 | DO97 | DO8E | 0x00
        ByteArrayOutputStream bocApdu = new ByteArrayOutputStream();
        
        bocApdu.write(encHeader, 0, 4);
        bocApdu.write(Lc);
        if (DO87 != null) {
            bocApdu.write(DO87, 0, DO87.length);
        }

        if (DO97 != null) {
            bocApdu.write(DO97, 0, DO97.length);
        }

        bocApdu.write(DO8E, 0, DO8E.length);
        // This trailing 0x00 is the Le byte of the secured APDU.
        bocApdu.write(0x00);

        return bocApdu.toByteArray();
    }
}
