package app.views;

import android.content.Context;
import android.widget.VideoView;

/**
 * A video view that either keeps the proportions of the video (as VideoView does) or stretches it
 * over all the space it is given.
 */
public class AspectRatioVideoView extends VideoView {
    public boolean keepAspectRatio = true;

    public AspectRatioVideoView(Context context) {
        super(context);
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
        requestLayout();
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keepAspectRatio) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }
    }
}
