package app.license;

/**
 * Static, non-final copies of drawable resource ids, reassignable at runtime.
 */
public abstract class ImageResourceIds {
    public static int firstImageId = R.drawable.amazing;
    public static int secondImageId = R.drawable.bang;
    public static int thirdImageId = R.drawable.boom;
    public static int fourthImageId = R.drawable.wow;
}
