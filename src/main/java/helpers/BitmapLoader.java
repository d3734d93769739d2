package helpers;

public final class BitmapLoader {
}
