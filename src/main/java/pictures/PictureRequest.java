package pictures;

/**
 * A request to LegacyCamera for one still picture; the JPEG comes back through
 * LegacyCamera.Listener.onPictureTaken.
 */
public final class PictureRequest {

    public PictureRequest() {
    }
}
