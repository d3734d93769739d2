/*
 * Finds and decodes an Aztec symbol in a binarized image and returns its text, raw bytes, corner
 * points and metadata. The one-argument decode passes null hints to the two-argument one. That
 * method builds one Detector over the black matrix and runs a detect-and-decode pass, then a
 * second pass if the first gives no result. It then reports the points to an optional callback
 * taken from the hints and copies the decoder's output into a Result. No state is kept between
 * calls, so reset has nothing to clear.
 */
package app.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.ResultPoint;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements Reader {

    /**
     * Locates and decodes an Aztec code in an image.
     *
     * @return a Result representing the content encoded by the Aztec code
     */
    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        // With null hints, the result-point callback is skipped; detection and decoding are
        // otherwise unchanged.
        return decode(image, null);
    }

    @Override
    public Result decode(
            BinaryBitmap image,
            Map<DecodeHintType, ?> hints) throws NotFoundException, FormatException {
        // These nulls record what the first pass produced, so the code can tell whether a second
        // pass is needed and which failure to report.
        DecoderResult decoderResultInfo = null;
        AztecDetectorResult aztecResult;
        FormatException formatException = null;
        NotFoundException notFoundException = null;
        Detector detector = new Detector(image.getBlackMatrix());
        ResultPoint[] points = null;
        try {
            // The detect(false) pass is tried first. The detect(true) pass below runs only if this
            // one throws FormatException or NotFoundException and leaves no decoder result.
            aztecResult = detector.detect(false);
            points = aztecResult.getPoints();
            decoderResultInfo = new Decoder().decode(aztecResult);
        } catch (FormatException fe) {
            formatException = fe;
        } catch (NotFoundException fe) {
            notFoundException = fe;
        }

        if (decoderResultInfo == null) {
            try {
                aztecResult = detector.detect(true);
                points = aztecResult.getPoints();
                decoderResultInfo = new Decoder().decode(aztecResult);
            } catch (FormatException | NotFoundException e) {
                // If the retry also fails, an exception saved from the first pass is rethrown in
                // place of the new one. The retry's own exception e surfaces only when the first
                // pass recorded none.
                if (formatException != null) {
                    throw formatException;
                }
                if (notFoundException != null) {
                    throw notFoundException;
                }
                throw e;
            }
        }

        if (hints != null) {
            ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                // The points always belong to the pass whose decode succeeded, because each pass
                // reassigns them before calling the Decoder.
                for (ResultPoint point : points) {
                    rpcb.foundPossibleResultPoint(point);
                }
            }
        }

        Result result = new Result(
                decoderResultInfo.getText(),
                decoderResultInfo.getRawBytes(),
                decoderResultInfo.getNumBits(),
                points,
                BarcodeFormat.AZTEC,
                System.currentTimeMillis());

        // Byte segments and the error-correction level are added as metadata only when the decoder
        // supplied them.
        List<byte[]> byteSegments = decoderResultInfo.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }

        String ecLevel = decoderResultInfo.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        // The symbology identifier is always set; for example, a modifier of 0 gives "]z0".
        result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]z" + decoderResultInfo.getSymbologyModifier());

        return result;

    }

    @Override
    public void reset() {
        // do nothing
    }

}
