package datagroups;

/**
 * An image read from the ID card (DG2 face or DG7 signature), as its encoded image bytes.
 */
public final class UserImage {
    private final byte[] imageBytes;

    public UserImage(byte[] imageBytes) {
        this.imageBytes = imageBytes.clone();
    }

    public byte[] getImageBytes() {
        return imageBytes.clone();
    }
}
