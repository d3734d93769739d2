package app.aztec;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

/**
 * <p>Encapsulates the result of detecting an Aztec code in an image: the matrix and points
 * kept by the base result, plus whether the code is compact and its data block and layer
 * counts.</p>
 */
final public class AztecDetectorResult extends DetectorResult {

    /**
     * The fields are public and final, so the getters below only mirror values fixed at
     * construction. Nothing here checks that the data block or layer counts are positive.
     */
    public final boolean compact;
    public final int nbDatablocks;
    public final int nbLayers;

    public AztecDetectorResult(BitMatrix bits,
                               ResultPoint[] points,
                               boolean compact,
                               int nbDatablocks,
                               int nbLayers) {
        super(bits, points);

        this.compact = compact;
        this.nbDatablocks = nbDatablocks;
        this.nbLayers = nbLayers;
    }

    public int getNbDatablocks() {
        return nbDatablocks;
    }

    public int getNbLayers() {
        return nbLayers;
    }

    public boolean isCompact() {
        return compact;
    }
}
