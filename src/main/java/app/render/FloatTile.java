/*
 * Holds a rectangle of float samples. The sized constructor packs them in a new width-by-height
 * array, so offset is 0 and scanWidth equals width; the empty constructor leaves data null.
 */
package app.render;

/**
 * Samples held as floats, row by row.
 */
public class FloatTile extends JsUtils {
    public float[] data;

    public FloatTile() {
    }

    public FloatTile(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.offset = 0;
        this.scanWidth = width;
        this.data = new float[width * height];
    }

    @Override
    public int getDataType() {
        return TYPE_FLOAT;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public void setData(Object data) {
        // The cast throws ClassCastException for anything but a float array.
        this.data = (float[]) data;
    }
}
