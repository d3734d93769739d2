/*
 * Holds a mutable pair of float width and height; the fields are public, and the no-argument
 * constructor gives a 1 by 1 size.
 */
package app.anim;

public final class FloatSize {

    public float width;
    public float height;

    public FloatSize() {
        this(1f, 1f);
    }

    public FloatSize(float newWidth, float newHeight) {
        this.width = newWidth;
        this.height = newHeight;
    }

    public boolean matches(float width, float height) {
        // Uses exact float equality, so a NaN side never matches, not even against NaN.
        return this.width == width && this.height == height;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        // Prints both sides joined by an x, for example 2.0x3.5.
        return getWidth() + "x" + getHeight();
    }
}
