/*
 * Holds a rectangle of int samples. The sized constructor packs them in a new width-by-height
 * array, so offset is 0 and scanWidth equals width; the empty constructor leaves data null.
 */
package app.render;

/**
 * Samples held as ints, row by row.
 */
public class IntTile extends JsUtils {
    public int[] data;

    public IntTile() {
    }

    public IntTile(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.offset = 0;
        this.scanWidth = width;
        this.data = new int[width * height];
    }

    @Override
    public int getDataType() {
        return TYPE_INT;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public void setData(Object data) {
        // The cast throws ClassCastException for anything but an int array.
        this.data = (int[]) data;
    }
}
