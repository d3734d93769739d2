package input;

import android.text.method.DigitsKeyListener;

/**
 * Lets only digits be typed, with a sign and a decimal point where allowed.
 */
public final class NumericKeyListener extends DigitsKeyListener {
    @SuppressWarnings("deprecation")
    public NumericKeyListener(boolean sign, boolean decimal) {
        super(sign, decimal);
    }
}
