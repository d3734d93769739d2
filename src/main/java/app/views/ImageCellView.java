package app.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.task.ViewUtils;
import app.task.AsyncMediaTask;

/**
 * The image cell of a collection grid: an image view, sized from the cell's width and height
 * values, that shows the file of the cell once it is loaded.
 */
public final class ImageCellView extends FrameLayout implements AsyncMediaTask.MediaTarget {
    public final ImageView imageView;

    public ImageCellView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return imageView;
    }

    /** The cell's size: width and height values ("50%", "120px", "80") of the space given. */
    public void setImageSize(String width, String height, int maxWidth, int maxHeight) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null)
            params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.width = ViewUtils.toPixels(getContext(), width, maxWidth, LayoutParams.WRAP_CONTENT);
        params.height = ViewUtils.toPixels(getContext(), height, maxHeight, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
    }

    public void resetImage() {
        imageView.setImageDrawable(null);
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    @Override
    public void onMediaLoaded(String path) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
