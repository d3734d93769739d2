package app.aztec;

import geometry.BarcodeFormat;
import geometry.BinaryBitmap;
import geometry.DecodeHintType;
import geometry.Reader;
import geometry.Result;
import geometry.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

import geometry.f_2;
import geometry.i_2;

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
    public Result decode(BinaryBitmap image) {
        return decode(image, null);
    }

    @Override
    public Result decode(
            BinaryBitmap image,
            Map hints) {
        DecoderResult decoderResultInfo = null;
        AztecDetectorResult aztecResult;
        i_2 formatException = null;
        f_2 notFoundException = null;
        Detector detector = new Detector(image.a());
        ResultPoint[] points = null;
        try {
            // The detect(false) pass is tried first. The detect(true) pass below runs only if this
            // one throws i_2 or f_2 and leaves no decoder result.
            aztecResult = detector.detect(false);
            points = aztecResult.b();
            decoderResultInfo = new Decoder().decode(aztecResult);
        } catch (i_2 fe) {
            formatException = fe;
        } catch (f_2 fe) {
            notFoundException = fe;
        }

        // A null result here means the first pass failed, so a second detection is attempted on
        // the same image.
        if (decoderResultInfo == null) {
            try {
                aztecResult = detector.detect(true);
                // The points are overwritten, so the result always carries the points from the
                // pass that produced the decoder result.
                points = aztecResult.b();
                decoderResultInfo = new Decoder().decode(aztecResult);
            } catch (i_2 | f_2 e) {
                // If the retry also fails, the first pass's exception is rethrown instead of the
                // retry's. The retry's own exception is thrown only when the first pass recorded
                // neither.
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
            android.support.v4.media.session.b_2.a(hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK));
        }

        // The timestamp is the wall-clock time of this decode, not of the image capture.
        Result result = new Result(
                decoderResultInfo.i(),
                decoderResultInfo.e(),
                decoderResultInfo.c(),
                points,
                BarcodeFormat.AZTEC,
                System.currentTimeMillis());

        List byteSegments = decoderResultInfo.a();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }

        String ecLevel = decoderResultInfo.b();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        // The symbology identifier is always added, unlike the optional byte segment and error
        // correction metadata above.
        result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]z" + decoderResultInfo.h());

        return result;

    }

}
