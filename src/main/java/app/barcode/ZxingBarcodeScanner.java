/*
 * Decodes a barcode from a camera frame's luminance plane with zxing's MultiFormatReader, running
 * each decode as a Play Services Task on an executor. The constructor turns the options' bit flags
 * into zxing formats through the parallel FLAGS and FORMATS arrays, and toFlag maps a decoded
 * format back the same way. Every call shares the one reader, so decode is synchronized and resets
 * the reader afterwards. close shuts down an executor only when the scanner created it.
 */
package app.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import barcodes.Barcode;
import images.InputImage;

/**
 * A barcode scanner that decodes the frame's luminance with zxing, limited to the formats that
 * the options ask for (all when none). The task gives the barcodes found: none or one.
 */
final class ZxingBarcodeScanner implements BarcodeScanner {
    /**
     * FLAGS and FORMATS are parallel: entry i of one matches entry i of the other, so both must be
     * changed and reordered together.
     */
    private static final int[] FLAGS = {
            Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODABAR,
            Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF,
            Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E, Barcode.FORMAT_PDF417,
            Barcode.FORMAT_AZTEC
    };
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC
    };

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Executor executor;
    private ExecutorService ownExecutor;

    ZxingBarcodeScanner(BarcodeScannerOptions options) {
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        final EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int i = 0; i < FLAGS.length; i++) {
            // Each table flag whose bit is set in the options adds its zxing format. If no bit
            // matches, no POSSIBLE_FORMATS hint is given and zxing tries every format it supports.
            if ((options.getFormats() & FLAGS[i]) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        if (!formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        // TRY_HARDER makes zxing search each frame more thoroughly, at the cost of speed.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        if (options.getExecutor() != null) {
            executor = options.getExecutor();
        } else {
            // When the options give no executor, a single thread is created and owned here.
            // Decodes then run one at a time, and close can shut that thread down.
            ownExecutor = Executors.newSingleThreadExecutor();
            executor = ownExecutor;
        }
    }

    /**
     * A zxing format that is missing from FORMATS, such as MAXICODE, returns FORMAT_UNKNOWN.
     */
    static int toFlag(BarcodeFormat format) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i] == format) {
                return FLAGS[i];
            }
        }
        return Barcode.FORMAT_UNKNOWN;
    }

    private synchronized List<Barcode> decode(InputImage image) {
        // The luminance bytes are read as one width-by-height plane with no crop (offset 0,0, full
        // size) and no horizontal flip.
        final LuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            final Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            final List<Barcode> barcodes = new ArrayList<>();
            barcodes.add(new Barcode(toFlag(result.getBarcodeFormat()), result.getText(), result.getRawBytes()));
            return barcodes;
        } catch (NotFoundException e) {
            // A frame with no barcode gives an empty list, so the task succeeds instead of
            // failing.
            return Collections.emptyList();
        } finally {
            // The reset sits in finally, so the shared reader's state is cleared whether or not a
            // barcode was found.
            reader.reset();
        }
    }

    @Override
    public Task process(final InputImage image) {
        // Tasks.call runs decode on the executor, and an exception thrown by decode fails the
        // returned task.
        return Tasks.call(executor, () -> decode(image));
    }

    @Override
    public void close() {
        // A caller-supplied executor is left running because the scanner does not own it.
        if (ownExecutor != null) {
            ownExecutor.shutdown();
        }
    }
}
