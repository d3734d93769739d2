package app.render;

/**
 * A wavelet synthesis filter: joins a low-pass and a high-pass sequence into one output sequence.
 * getCode gives the type of the data it works on (JsUtils.TYPE_INT or JsUtils.TYPE_FLOAT).
 */
public abstract class TileFilter {

    public abstract int getCode();

    /**
     * Synthesis for a sequence whose first sample has an even index: the low-pass sequence gives
     * the first output sample.
     */
    public abstract void synthesizeEven(Object lowSig, int lowOff, int lowLen, int lowStep,
                                        Object highSig, int highOff, int highLen, int highStep,
                                        Object outSig, int outOff, int outStep);

    /**
     * Synthesis for a sequence whose first sample has an odd index: the high-pass sequence gives
     * the first output sample.
     */
    public abstract void synthesizeOdd(Object lowSig, int lowOff, int lowLen, int lowStep,
                                       Object highSig, int highOff, int highLen, int highStep,
                                       Object outSig, int outOff, int outStep);
}
