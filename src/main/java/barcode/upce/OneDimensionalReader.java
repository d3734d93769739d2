package barcode.upce;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.OneDReader;

import java.util.Map;

import geometry.FormatException2;

/**
 * Decodes one row of a UPC/EAN family barcode: start guard with its quiet zone, the digits (which
 * a subclass reads in decodeDigits), end guard with its quiet zone, then the check digit. Guard
 * and digit matching failures come out of the helpers as FormatException2 and leave decodeRow as
 * NotFoundException.
 */
public abstract class OneDimensionalReader extends OneDReader {

    private static final float MAX_AVG_VARIANCE = 0.48f;
    private static final float MAX_INDIVIDUAL_VARIANCE = 0.7f;

    /** Start and end guard: bar, space, bar of one module each. */
    public static final int[] START_END_PATTERN = {1, 1, 1};

    /** Module widths of the odd parity ("L") encodings of the digits 0-9. */
    public static final int[][] L_PATTERNS = {
            {3, 2, 1, 1},
            {2, 2, 2, 1},
            {2, 1, 2, 2},
            {1, 4, 1, 1},
            {1, 1, 3, 2},
            {1, 2, 3, 1},
            {1, 1, 1, 4},
            {1, 3, 1, 2},
            {1, 2, 1, 3},
            {3, 1, 1, 2}
    };

    /**
     * The "L" encodings at 0-9 followed by the even parity ("G") encodings, their mirror images, at
     * 10-19.
     */
    public static final int[][] DIGIT_PATTERNS = new int[20][];

    static {
        System.arraycopy(L_PATTERNS, 0, DIGIT_PATTERNS, 0, 10);
        for (int i = 10; i < 20; i++) {
            final int[] widths = L_PATTERNS[i - 10];
            final int[] reversed = new int[widths.length];
            for (int j = 0; j < widths.length; j++) {
                reversed[j] = widths[widths.length - j - 1];
            }
            DIGIT_PATTERNS[i] = reversed;
        }
    }

    /** Reads the digits after the start guard into result; returns the offset after them. */
    public abstract int decodeDigits(BitArray row, int[] startGuard, StringBuilder result);

    public abstract BarcodeFormat getBarcodeFormat();

    /** The end guard that starts at rowOffset, as {start, end}. */
    public int[] findGuardPattern(final BitArray row, final int rowOffset) {
        return locateGuardPattern(row, rowOffset, false, START_END_PATTERN);
    }

    /** Whether the last digit is the standard UPC/EAN check digit of the others. */
    public boolean matchesFormat(final String contents) {
        final int length = contents.length();
        if (length == 0) {
            return false;
        }
        final int check = Character.digit(contents.charAt(length - 1), 10);
        return standardChecksum(contents.substring(0, length - 1)) == check;
    }

    public static int standardChecksum(final CharSequence s) {
        final int length = s.length();
        int sum = 0;
        for (int i = length - 1; i >= 0; i -= 2) {
            sum += digitAt(s, i);
        }
        sum *= 3;
        for (int i = length - 2; i >= 0; i -= 2) {
            sum += digitAt(s, i);
        }
        return (1000 - sum) % 10;
    }

    private static int digitAt(final CharSequence s, final int i) {
        final int digit = s.charAt(i) - '0';
        if (digit < 0 || digit > 9) {
            throw new FormatException2();
        }
        return digit;
    }

    /**
     * Finds pattern from rowOffset (white first or bar first) and returns its {start, end}.
     */
    public static int[] locateGuardPattern(final BitArray row, int rowOffset, final boolean whiteFirst, final int[] pattern) {
        final int[] counters = new int[pattern.length];
        final int width = row.getSize();
        rowOffset = whiteFirst ? row.getNextUnset(rowOffset) : row.getNextSet(rowOffset);
        int counterPosition = 0;
        int patternStart = rowOffset;
        final int patternLength = pattern.length;
        boolean isWhite = whiteFirst;
        for (int x = rowOffset; x < width; x++) {
            if (row.get(x) != isWhite) {
                counters[counterPosition]++;
            } else {
                if (counterPosition == patternLength - 1) {
                    if (patternMatchVariance(counters, pattern, MAX_INDIVIDUAL_VARIANCE) < MAX_AVG_VARIANCE) {
                        return new int[]{patternStart, x};
                    }
                    patternStart += counters[0] + counters[1];
                    System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhite = !isWhite;
            }
        }
        throw new FormatException2("Guard pattern not found");
    }

    /**
     * Measures the four elements of a digit at rowOffset into counters and returns the index of
     * the closest pattern.
     */
    public static int decodeDigit(final BitArray row, final int[] counters, final int rowOffset, final int[][] patterns) {
        try {
            recordPattern(row, rowOffset, counters);
        } catch (NotFoundException e) {
            throw new FormatException2("Digit not found");
        }
        float bestVariance = MAX_AVG_VARIANCE;
        int bestMatch = -1;
        for (int i = 0; i < patterns.length; i++) {
            final float variance = patternMatchVariance(counters, patterns[i], MAX_INDIVIDUAL_VARIANCE);
            if (variance < bestVariance) {
                bestVariance = variance;
                bestMatch = i;
            }
        }
        if (bestMatch < 0) {
            throw new FormatException2("Digit not recognised");
        }
        return bestMatch;
    }

    private static int[] findStartGuardPattern(final BitArray row) {
        int nextStart = 0;
        while (true) {
            final int[] startRange = locateGuardPattern(row, nextStart, false, START_END_PATTERN);
            final int start = startRange[0];
            nextStart = startRange[1];
            // The quiet zone before the guard must be as wide as the guard.
            final int quietStart = start - (nextStart - start);
            if (quietStart >= 0 && row.isRange(quietStart, start, false)) {
                return startRange;
            }
        }
    }

    @Override
    public Result decodeRow(final int rowNumber, final BitArray row, final Map<DecodeHintType, ?> hints)
            throws NotFoundException, ChecksumException, FormatException {
        final int[] startRange;
        final int[] endRange;
        final StringBuilder result = new StringBuilder(20);
        final String resultString;
        try {
            startRange = findStartGuardPattern(row);
            final int endStart = decodeDigits(row, startRange, result);
            endRange = findGuardPattern(row, endStart);
            final int end = endRange[1];
            final int quietEnd = end + (end - endRange[0]);
            if (quietEnd >= row.getSize() || !row.isRange(end, quietEnd, false)) {
                throw NotFoundException.getNotFoundInstance();
            }
            resultString = result.toString();
            if (resultString.length() < 8) {
                throw FormatException.getFormatInstance();
            }
            if (!matchesFormat(resultString)) {
                throw ChecksumException.getChecksumInstance();
            }
        } catch (FormatException2 | StringIndexOutOfBoundsException e) {
            throw NotFoundException.getNotFoundInstance();
        }

        final float left = (startRange[1] + startRange[0]) / 2.0f;
        final float right = (endRange[1] + endRange[0]) / 2.0f;
        final ResultPoint[] points = {new ResultPoint(left, rowNumber), new ResultPoint(right, rowNumber)};
        final ResultPointCallback callback = hints == null ? null
                : (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
        if (callback != null) {
            for (ResultPoint point : points) {
                callback.foundPossibleResultPoint(point);
            }
        }

        final Result decodeResult = new Result(resultString, null, points, getBarcodeFormat());
        decodeResult.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]E0");
        return decodeResult;
    }
}
