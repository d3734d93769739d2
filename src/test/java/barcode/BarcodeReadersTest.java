/*
 * Draws a UPC-E barcode and an Aztec symbol with ZXing's writers, then decodes them with the
 * project's UpcEReader and AztecReader. The helper bitmap turns the writer's BitMatrix into a
 * BinaryBitmap for the Aztec reader. The UPC-E reader works on one pixel row instead.
 */
package barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.UPCEWriter;

import org.junit.Test;

import app.aztec.AztecReader;
import barcode.upce.UpcEReader;

/** The project's own UPC-E and Aztec readers decode what a standard encoder draws. */
public class BarcodeReadersTest {

    private static BinaryBitmap bitmap(BitMatrix matrix) {
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Set modules become opaque black and clear ones opaque white, stored row by row
                // at y*w+x, so the luminance source sees the picture the writer drew.
                pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }

    @Test
    public void upcEReaderDecodesARowAndExpandsToUpcA() throws Exception {
        BitMatrix matrix = new UPCEWriter().encode("01234565", BarcodeFormat.UPC_E, 200, 40);
        // Row 20 is the middle of the 40-pixel-high symbol. UPC-E bars run its full height, so
        // this row crosses every bar.
        BitArray row = matrix.getRow(20, null);

        Result result = new UpcEReader().decodeRow(20, row, null);

        assertEquals("01234565", result.getText());
        assertEquals(BarcodeFormat.UPC_E, result.getBarcodeFormat());
        // For 01234565, the sixth payload digit is 6. The first five digits 12345 are kept and
        // 0000 goes before the 6, with number system 0 in front and check digit 5 at the end:
        // 012345000065.
        assertEquals("012345000065", UpcEReader.expandUpcE("01234565"));
    }

    @Test(expected = NotFoundException.class)
    public void upcEReaderFindsNothingInABlankRow() throws Exception {
        // A row of 200 clear bits has no bars, so decodeRow throws NotFoundException.
        new UpcEReader().decodeRow(0, new BitArray(200), null);
    }

    @Test
    public void aztecReaderDecodesAnAztecSymbol() throws Exception {
        // The 120x120 size gives the writer room for the symbol plus its margin.
        BitMatrix matrix = new AztecWriter().encode("ORDER 4711", BarcodeFormat.AZTEC, 120, 120);

        Result result = new AztecReader().decode(bitmap(matrix));

        assertEquals("ORDER 4711", result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
    }
}
