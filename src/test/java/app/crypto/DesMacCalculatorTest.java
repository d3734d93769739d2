package app.crypto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The DNIe channel's retail MAC (ISO 9797-1 algorithm 3, padding method 2). */
public class DesMacCalculatorTest {
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void macOfTheIcaoMutualAuthenticationExample() {
        // ICAO 9303 part 11, appendix D: MAC of E.IFD under K.MAC.
        DesMacCalculator mac = new DesMacCalculator();
        mac.init(hex("7962D9ECE03D1ACD4C76089DCE131543"), new byte[8]);
        byte[] data = hex("72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F2");
        // Fed in uneven pieces: the calculator buffers partial blocks.
        mac.update(java.util.Arrays.copyOfRange(data, 0, 5));
        mac.update(java.util.Arrays.copyOfRange(data, 5, 32));
        byte[] out = new byte[10];
        mac.writeMac(out, 2);
        assertArrayEquals(hex("5F1448EEA8AD90A7"), java.util.Arrays.copyOfRange(out, 2, 10));
    }
}
