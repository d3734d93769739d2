package app.render;

/**
 * A rectangle of samples: its place (x, y) and size, and the array that holds it, read from offset
 * with scanWidth samples per row. progressive tells whether the data may still be refined.
 */
public abstract class JsUtils {
    /** Type code of int data. */
    public static final int TYPE_INT = 3;
    /** Type code of float data. */
    public static final int TYPE_FLOAT = 4;

    public int x;
    public int y;
    public int width;
    public int height;
    public int offset;
    public int scanWidth;
    public boolean progressive;

    public abstract int getDataType();

    public abstract Object getData();

    public abstract void setData(Object data);

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": x=" + x + ", y=" + y + ", w=" + width + ", h=" + height
                + ", offset=" + offset + ", scanw=" + scanWidth;
    }
}
