package app.imaging;

/** The zoom of a ScaleImageView: its scale (view pixels per image pixel) and the image point at the view's centre. */
public final class ViewState {
    private final float scale;
    private final float centerX;
    private final float centerY;

    public ViewState(float scale, float centerX, float centerY) {
        this.scale = scale;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public float getScale() {
        return scale;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }
}
