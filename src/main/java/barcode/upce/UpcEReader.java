/*
 * Decodes UPC-E barcodes from a row of bits and expands them to the twelve-digit UPC-A form.
 * decodeDigits reads six digits after the start guard and records, as parity bits, which digit
 * pattern set each one matched. appendFrameDigits then turns those bits into the leading and
 * trailing digits through parityTable. matchesFormat expands the text with expandUpcE before the
 * superclass check.
 */
package barcode.upce;

import com.google.zxing.BarcodeFormat;
import geometry.FormatException2;

import com.google.zxing.common.BitArray;

/**
 * Implements decoding of the UPC-E format.
 */
public final class UpcEReader extends OneDimensionalReader {

  /**
   * Scratch widths filled by decodeDigit; they are reset at the start of each decodeDigits call on
   * this reader.
   */
  public final int[] counters = new int[4];

  public static final int[] unitWidths = { 1, 1, 1, 1, 1, 1 };

  /**
   * Parity patterns of the six decoded digits. The row and the column of a
   * matching entry give the leading and the trailing digit.
   */
  public static final int[][] parityTable =
  { { 0x38, 0x34, 0x32, 0x31, 0x2c, 0x26, 0x23, 0x2a, 0x29, 0x25 },
    { 0x07, 0x0b, 0x0d, 0x0e, 0x13, 0x19, 0x1c, 0x15, 0x16, 0x1a }
  };

  /**
   * Expects at least seven characters. The last of the six middle digits decides where the zeros
   * go. For 04252614 the six digits are 425261, ending in 1, so the result is 0, 42, 1, 0000, 526
   * and the eighth character 4, which gives 042100005264.
   */
  public static String expandUpcE(final String upce) {
	  final char[] upcs = new char[6];
	  upce.getChars(1, 7, upcs, 0);
	  final StringBuilder upc = new StringBuilder(12);
	  upc.append(upce.charAt(0));
	  final char last = upcs[5];
	  switch (last) {
	  case '0':
	  case '1':
	  case '2':
		  upc.append(upcs, 0, 2);
		  upc.append(last);
		  upc.append("0000");
		  upc.append(upcs, 2, 3);
		  break;
	  case '3':
		  upc.append(upcs, 0, 3);
		  upc.append("00000");
		  upc.append(upcs, 3, 2);
		  break;
	  case '4':
		  upc.append(upcs, 0, 4);
		  upc.append("00000");
		  upc.append(upcs[4]);
		  break;
	  default:
		  upc.append(upcs, 0, 5);
		  upc.append("0000");
		  upc.append(last);
		  break;
	  }

	  // keep the eighth character, if there is one
	  if (upce.length() >= 8) {
		  upc.append(upce.charAt(7));
	  }

	  return upc.toString();
  }

  /**
   * Prepends the table row and appends the table column whose entry matches the parity bits.
   */
  public static void appendFrameDigits(final StringBuilder result, final int checkdigits) {
    for (int i = 0; i <= 1; i++) {
      for (int j = 0; j < 10; j++) {
        if (checkdigits == parityTable[i][j]) {
          result.insert(0, (char) (i + '0'));
          result.append((char) (j + '0'));
          return;
        }
      } // for j
    }
    // Parity bits that match no entry reject the row.
    throw new FormatException2();
  }
  
  
  @Override
  public boolean matchesFormat(final String contents) {
	  final String upca = expandUpcE(contents);

	  return super.matchesFormat(upca);
  }

  @Override
  public int[] findGuardPattern(final BitArray row, final int rowOffset) {
	  return OneDimensionalReader.locateGuardPattern(row, rowOffset, true, unitWidths);
  }
  
  @Override
  public int decodeDigits(final BitArray row, final int startGuard[], final StringBuilder result) {
    final int[] counters = this.counters;
    counters[0] = 0;
    counters[1] = 0;
    counters[2] = 0;
    counters[3] = 0;
    final int end = row.getSize();
    int rowOffset = startGuard[1];
    int parity = 0;
    // Stops early when the row ends, which leaves fewer digits and fewer parity bits.
    for (int x = 0; x < 6 && rowOffset < end; x++) {
      final int bestMatch = OneDimensionalReader.decodeDigit(row, counters, rowOffset, OneDimensionalReader.DIGIT_PATTERNS);
      result.append((char) ('0' + bestMatch % 10));
      for (final int counter : counters) {
        rowOffset += counter;
      }
      // A match at index 10 or above sets a bit, with the first digit as the highest bit. Such
      // matches at the first and second digits give 0x20 | 0x10 = 0x30.
      if (bestMatch >= 10) {
        parity |= 1 << (5 - x);
      }
    }

    appendFrameDigits(result, parity);

    return rowOffset;
  }

  @Override
  public BarcodeFormat getBarcodeFormat() {
    return BarcodeFormat.UPC_E;
  }

}
