// Stand-in for the photo filter enum of a photo-editing library. Each filter is applied to the
// source image as a colour matrix, a flip or a rotation; the filters that need a pixel's
// neighbours (fish eye, grain, sharpen, vignette) leave the image's colours as they are.
package drawing;

import android.graphics.ColorMatrix;

public enum FilterEffect {
    AutoFix,
    Brightness,
    BlackAndWhite,
    Contrast,
    Documentary,
    DueTone,
    FillLight,
    FishEye,
    FlipHorizontal,
    FlipVertical,
    Grain,
    GrayScale,
    Lomish,
    None,
    Negative,
    Posterize,
    Rotate,
    Saturate,
    Sepia,
    Sharpen,
    Temperature,
    Tint,
    Vignette,
    CrossProccess;

    /** The colour matrix of the filter, or null when it does not change colours. */
    public ColorMatrix colorMatrix() {
        switch (this) {
            case AutoFix:
                return concat(contrast(1.15f), saturation(1.1f));
            case Brightness:
                return scale(1.3f, 1.3f, 1.3f, 0f);
            case BlackAndWhite:
                return concat(saturation(0f), contrast(1.8f));
            case Contrast:
                return contrast(1.5f);
            case Documentary:
                return concat(saturation(0.3f), contrast(1.2f));
            case DueTone:
                return new ColorMatrix(new float[]{
                        0.30f, 0.59f, 0.11f, 0, 0,
                        0.20f, 0.40f, 0.08f, 0, 20,
                        0.35f, 0.70f, 0.13f, 0, 40,
                        0, 0, 0, 1, 0});
            case FillLight:
                return scale(0.85f, 0.85f, 0.85f, 45f);
            case GrayScale:
                return saturation(0f);
            case Lomish:
                return concat(saturation(1.4f), contrast(1.3f));
            case Negative:
                return new ColorMatrix(new float[]{
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0});
            case Posterize:
                return contrast(2f);
            case Saturate:
                return saturation(1.8f);
            case Sepia:
                return new ColorMatrix(new float[]{
                        0.393f, 0.769f, 0.189f, 0, 0,
                        0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0,
                        0, 0, 0, 1, 0});
            case Temperature:
                return scale(1.15f, 1.0f, 0.85f, 0f);
            case Tint:
                return scale(1.05f, 0.9f, 1.05f, 0f);
            case CrossProccess:
                return new ColorMatrix(new float[]{
                        1.2f, 0, 0, 0, 0,
                        0, 1.1f, 0, 0, 0,
                        0, 0, 0.8f, 0, 30,
                        0, 0, 0, 1, 0});
            default:
                return null;
        }
    }

    private static ColorMatrix saturation(float value) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(value);
        return matrix;
    }

    private static ColorMatrix contrast(float c) {
        float t = (1f - c) * 128f;
        return new ColorMatrix(new float[]{
                c, 0, 0, 0, t,
                0, c, 0, 0, t,
                0, 0, c, 0, t,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix scale(float r, float g, float b, float offset) {
        return new ColorMatrix(new float[]{
                r, 0, 0, 0, offset,
                0, g, 0, 0, offset,
                0, 0, b, 0, offset,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix concat(ColorMatrix a, ColorMatrix b) {
        ColorMatrix matrix = new ColorMatrix(a);
        matrix.postConcat(b);
        return matrix;
    }
}
