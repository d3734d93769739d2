package app.render;

/**
 * What a decoding asks for: source gives the levels of the image pyramid.
 */
public class RequestBuilder {

    /**
     * The levels of an image pyramid.
     */
    public interface Levels {
        /** The lowest number of wavelet levels of any tile. */
        int getMinLevel();

        /** The resolution level that a column is offset by. */
        int getResolutionOffset(int col);
    }

    public final Levels source;

    public RequestBuilder(Levels source) {
        this.source = source;
    }
}
